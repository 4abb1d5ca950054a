/*
 * Contract for a report element that renders itself as HTML text.
 */
package com.norsavia.components.report;

public interface IHaveReportHTMLRenderer {
    String renderHTML();
}
