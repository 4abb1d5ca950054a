/*
 * Contract for drawing a chart of given pixel size into an output stream.
 */
package com.norsavia.components.report;

import java.io.OutputStream;

public interface IReportImageRenderer {
    void writeChartImage(OutputStream out, int width, int height) throws Exception; 
}
