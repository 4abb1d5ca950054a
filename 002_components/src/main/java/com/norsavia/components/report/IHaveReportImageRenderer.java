/*
 * Contract for a report element that supplies a renderer for its chart image.
 */
package com.norsavia.components.report;

public interface IHaveReportImageRenderer {
    IReportImageRenderer getChartImageRenderer();
}
