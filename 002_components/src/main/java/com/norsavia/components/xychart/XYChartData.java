/*
 * Groups the chart's series by value axis and builds one XYChartDataset per group, so the renderer
 * can give each group its own renderer and range axis. A value update is passed to every dataset,
 * and each one picks out its own series by variable name.
 */
package com.norsavia.components.xychart;

import com.norsavia.components.barchart.AxisInfo;
import com.norsavia.components.linechart.SeriesInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

public class XYChartData implements Serializable {

    private static final long serialVersionUID = 1;
    SeriesInfo[] lines;
    AxisInfo[] axes;
    boolean xAxisIsTime;
    String xAxisName;
    XYChartDataset[] chartDatasets;

    public XYChartData(String xAxisName, SeriesInfo[] lines, AxisInfo[] axes, boolean xIsTime) {
        this.lines = lines;
        this.axes = axes;
        this.xAxisIsTime = xIsTime;
        this.xAxisName = xAxisName;
        //group all the series by the corresponding axis
        TreeMap<Integer, ArrayList<SeriesInfo>> axisToSeriesMap = new TreeMap<>();
        for (SeriesInfo si : lines) {
            int axisIdx = si.getAxisIndex();
            // An index past the last axis falls back to axis 0; with two axes, a series with index
            // 3 joins axis 0's group.
            if (axisIdx >= axes.length) {
                axisIdx = 0;
            }
            if (!axisToSeriesMap.containsKey(axisIdx)) {
                axisToSeriesMap.put(axisIdx, new ArrayList<>());
            }
            axisToSeriesMap.get(axisIdx).add(si);
        }
        //create an xyDataset for each group
        XYChartDataset[] newDatasets = new XYChartDataset[axisToSeriesMap.size()];
        int idx = 0;
        // TreeMap keys iterate in ascending order, so datasets follow axis order: series with axis
        // indexes 1, 0, 1 give dataset 0 for axis 0 with the second series, and dataset 1 for axis
        // 1 with the first and third series.
        for (Integer axisIdx : axisToSeriesMap.keySet()) {
            SeriesInfo[] series = axisToSeriesMap.get(axisIdx).toArray(new SeriesInfo[0]);
            XYChartDataset ds = new XYChartDataset(series, axisIdx);
            newDatasets[idx++] = ds;
        }
        chartDatasets = newDatasets;
    }

    public XYChartDataset[] getLineDataset() {
        return chartDatasets;
    }

    public void setVariableValues(double[] xVals, String[] variables, double[][] varVals) {
        // Every dataset receives the full variable list and keeps only the series it owns.
        for (XYChartDataset ds : chartDatasets) {
            ds.setVariableValues(xVals, variables, varVals);
        }
    }
}
