/*
 * Holds the runtime data behind a line chart, split into one LineChartDataset for each Y axis that
 * has at least one series. The constructor, setLineSeries and addLine all rebuild that split
 * through updateChartDataset, which also refreshes the flat variables list. Live values, loaded
 * history and resets are passed on to every dataset. copySamplesTo replays the samples held here
 * into another instance, one setVariableValues call per sample.
 */
package com.norsavia.components.linechart;

import com.norsavia.components.barchart.AxisInfo;
import com.norsavia.memdb.server.HistoricalTableRow;
import com.norsavia.utils.ui.ChartColorPalette;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

public class LineChartData implements Serializable {
	
	
	private static final long serialVersionUID = 1L;
	
	SeriesInfo[] lines;
	AxisInfo[] axes;
	int maxNumberOfSamples;
	boolean useTimeForHistory;
	int historyTimeMins;
	String[] variables;
	LineChartDataset[] chartDatasets;
	
	public LineChartData(
		SeriesInfo[] lines,
		AxisInfo[] axes,
		int maxSamples,
		boolean useTimeForHistory,
		int historyMins)
	{
		this.lines = lines;
		this.axes = axes;
		this.maxNumberOfSamples = maxSamples;
		this.useTimeForHistory = useTimeForHistory;
		this.historyTimeMins = historyMins;
		// Building the datasets here means chartDatasets and variables are set before any other
		// method reads them.
		updateChartDataset();
	}
	
	/**
	 * @return the variables
	 */
	public String[] getVariables() {
		return variables;
	}

	public LineChartDataset[] getLineDataset() {
		return chartDatasets;
	}

	public void setLineSeries(SeriesInfo[] newLines) {
		lines = newLines;
		updateChartDataset();
	}
	
	public SeriesInfo[] getLines() {
		return lines;
	}


	/**
	 * @param timestamp
	 * @param vars
	 * @param vals
	 */
	public void setVariableValues(long timestamp, String[] vars, double[] vals) {
		// Every dataset receives the same full vars and vals arrays, not just the values for its
		// own series.
		for(LineChartDataset ds :chartDatasets) {
			ds.setVariableValues(timestamp, vars, vals);
		}
	}

	public void loadHistory(String[] vars, HistoricalTableRow[] rows) {
		for(LineChartDataset ds :chartDatasets) {
			ds.loadHistory(vars, rows);
		}
	}
	
	public void copySamplesTo(LineChartData toData) {
		if(chartDatasets.length < 1) {
			return;
		}
		// The smallest sample count among the datasets is used for all datasets. Values are flattened in
		// dataset order, then series order, so they line up with varArr.
		int numSamples = chartDatasets[0].getNumSamples();
		for(LineChartDataset ds : chartDatasets) {
			numSamples = Math.min(numSamples, ds.getNumSamples());
		}
		ArrayList<String> varList = new ArrayList<String>();
		for(LineChartDataset ds : chartDatasets) {
			for(SeriesInfo si : ds.getLines()) {
				varList.add(si.getVariable());
			}
		}
		String[] varArr = varList.toArray(new String[varList.size()]);
		for(int i=0;i<numSamples;i++) {
			double[] vals = new double[varArr.length];
			int idx = 0;
			long timestamp=0;
			for(LineChartDataset ds : chartDatasets) {
				DataSample sample = ds.getSample(i);
				for(double v : sample.yValues) {
					vals[idx++] = v;
				}
				// The sample time comes from the first dataset, in axis order, whose sample has a
				// nonzero timestamp.
				if(timestamp == 0) {
					timestamp = sample.timestamp;
				}
			}
			toData.setVariableValues(timestamp, varArr, vals);
		}
	}

	public void resetRuntimeViewData() {
		for(LineChartDataset ds :chartDatasets) {
			ds.resetRuntimeViewData();
		}
	}

	/**
	 * @param newSeries the series to add
	 */
	public void addLine(SeriesInfo newSeries) {
		// The new series first takes the palette colour for its position, so with three existing
		// lines it gets colour index 3.
		newSeries.setColor(ChartColorPalette.getColor(lines.length));
		
		Color[] currentColors = new Color[lines.length];
		for(int i=0;i<currentColors.length;i++) {
			currentColors[i] = lines[i].getColor();
		}
		
		// The current colours are normalized together with one added colour. The result is written
		// over the first newColors.length series of the extended list, replacing the colour set
		// above wherever it reaches.
		Color[] newColors = ChartColorPalette.addNewColorAndNormalize(currentColors);
		SeriesInfo[] newList = new SeriesInfo[lines.length + 1];
		System.arraycopy(lines, 0, newList, 0, lines.length);
		newList[lines.length] = newSeries;
		
		for(int i=0;i<newColors.length;i++) {
			newList[i].setColor(newColors[i]);
		}
		
		lines = newList;
		updateChartDataset();
	}
	
	/*
	 * Groups the lines by axis into one dataset per axis, reusing existing datasets
	 */
	private synchronized void updateChartDataset() {
		// A TreeMap keeps the axis indices in ascending order, so the datasets and the variables
		// list follow axis order rather than the order of lines.
		TreeMap<Integer,ArrayList<SeriesInfo>> axisToSeriesMap = new TreeMap<Integer, ArrayList<SeriesInfo>>();
		
		for(SeriesInfo si : lines) {
			int axisIdx = si.getAxisIndex();
			// An axis index past the end of axes falls back to axis 0. With two axes, series on
			// axes 2, 0 and 2 all end up in the dataset for axis 0.
			if(axisIdx >= axes.length) {
				axisIdx = 0;
			}
			if(!axisToSeriesMap.containsKey(axisIdx)) {
				axisToSeriesMap.put(axisIdx, new ArrayList<SeriesInfo>());
			}
			axisToSeriesMap.get(axisIdx).add(si);
		}
		
		LineChartDataset[] newDatasets = new LineChartDataset[axisToSeriesMap.size()];
		int idx = 0;
		
		ArrayList<String> varList = new ArrayList<String>();
		
		for(Integer axisIdx : axisToSeriesMap.keySet()) {
			SeriesInfo[] series = axisToSeriesMap.get(axisIdx).toArray(new SeriesInfo[0]);
			for(SeriesInfo si : series) {
				varList.add(si.getVariable());
			}
			LineChartDataset ds = null;
			// An existing dataset for the same axis is kept and only given its new lines, so that
			// object survives the rebuild. Datasets for axes that no longer have lines are dropped
			// when chartDatasets is replaced.
			if(chartDatasets != null) {
				for(LineChartDataset curDs : chartDatasets) {
					if(curDs.getAxisIndex() == axisIdx) {
						ds = curDs;
						break;
					}
				}
				if(ds != null) {
					ds.setLines(series);
				}
			}
			if(ds == null) {
				ds = new LineChartDataset(series, axisIdx, maxNumberOfSamples, useTimeForHistory, historyTimeMins);
			}
			newDatasets[idx++] = ds;
		}
		
		// The names are listed axis group by axis group, which can differ from the order of lines.
		variables = varList.toArray(new String[0]);
		
		chartDatasets  = newDatasets;
		
	}
	
}
