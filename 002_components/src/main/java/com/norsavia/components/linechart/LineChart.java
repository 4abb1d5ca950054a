package com.norsavia.components.linechart;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.components.barchart.AxisInfo;
import com.norsavia.components.report.IHaveReportImageRenderer;
import com.norsavia.components.report.IReportImageRenderer;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IGAppThreadCycleListener;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.ILinkListener;
import com.norsavia.design.runtime.ui.IRuntimeView;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.memdb.server.HistoricalTableDataSet;
import com.norsavia.utils.BackgroundTaskExecutor;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ChartColorPalette;

import java.awt.Color;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A line chart. Supports multiple series of data.
 *
 */

public class LineChart extends AbstractGAppBean implements Serializable, Cloneable , IRuntimeView, IHaveReportImageRenderer, IGAppThreadCycleListener {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Value to set for legend position to be bottom
	 */
	public static final int POSITION_BOTTOM = 0;
	/**
	 * Value to set for legend position to be top
	 */
	public static final int POSITION_TOP = 1;
	/**
	 * Value to set for legend position to be right
	 */
	public static final int POSITION_RIGHT = 2;
	/**
	 * Value to set for legend position to be left
	 */
	public static final int POSITION_LEFT = 3;
	
	/**
	 * Creates a Line Chart instance
	 */
	public LineChart() {
		axes = new AxisInfo[1];
		axes[0] = new AxisInfo();
		axes[0].setLabel("");
		axes[0].setAutoRange(true);
		lineSeries = new SeriesInfo[0];
		useTimePeriodForHistory = true;
		historyTimePeriodMins = 720;
	}

	/**
	 * Converts old instances to new data structures
	 * 
	 * @return this instance
	 */
	@SuppressWarnings("unused") //called using reflection
	private Object readResolve() {
		// Java serialization calls this after reading an instance. Fields missing from an older
		// stream stay null or zero, so the deprecated single y-axis settings are moved into one
		// AxisInfo.
		if(axes == null) {
			axes = new AxisInfo[1];
			axes[0] = new AxisInfo();
			axes[0].setLabel("");
			axes[0].setAutoRange(autoRangeYAxis);
			axes[0].setMin(yAxisMin);
			axes[0].setMax(yAxisMax);
		}
		
		// Older instances held only variable names. Each one becomes a series coloured by its
		// index in the chart palette.
		if(lineSeries == null && variableNames != null) {
			lineSeries = new SeriesInfo[variableNames.length];
			for(int i=0;i<variableNames.length;i++) {
				lineSeries[i] = new SeriesInfo(variableNames[i]);
				lineSeries[i].setColor(ChartColorPalette.getColor(i));
			}
		}
		// Keeps lineSeries non-null, so an old instance without variables loads as an empty chart.
		if(lineSeries == null) {
			lineSeries = new SeriesInfo[0];
		}
		return this;
	}
	
	protected String title = "";
	
	/**
	 * Gets the chart title
	 * 
	 * @return the chart title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the chart title
	 * 
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	protected int maxNumberOfValues = 1000;
	
	/**
	 * The maximum number of values to display
	 * @return the maximum number of values
	 */
	public int getMaxNumberOfValues() {
		return maxNumberOfValues;
	}
	
	/**
	 * Sets the maximum number of values.
	 * @param maxNumberOfValues the number of values
	 */
	public void setMaxNumberOfValues(int maxNumberOfValues) {
		this.maxNumberOfValues = maxNumberOfValues;
	}
	
	@Deprecated
	private boolean autoRangeYAxis = false;
	@Deprecated
	private double yAxisMin = 0;
	@Deprecated
	private double yAxisMax = 100;
	
	@Deprecated
	protected String[] variableNames;
	
	private AxisInfo[] axes;
	private SeriesInfo[] lineSeries;
	private boolean useTimePeriodForHistory;
	
	/**
	 * Gets the axis information for the chart
	 * @return the AxisInfo array
	 */
	public AxisInfo[] getAxes() {
		return axes;
	}

	/**
	 * Sets the axis information for the chart
	 * @param axes the AxisInfo array to set
	 */
	public void setAxes(AxisInfo[] axes) {
		this.axes = axes;
	}

	/**
	 * Gets the set of lines for this chart (line series)
	 * 
	 * @return the SeriesInfo array
	 */
	public SeriesInfo[] getLineSeries() {
		return lineSeries;
	}

	/**
	 * Sets the set of lines for this chart (line series)
	 * 
	 * @param lineSeries the SeriesInfo array
	 */
	public void setLineSeries(SeriesInfo[] lineSeries) {
		this.lineSeries = lineSeries;
	}
	

	/**
	 * Should the history be loaded for this chart be based on a period of time
	 * 
	 * @return true if we should load history based on a time period
	 */
	public boolean isUseTimePeriodForHistory() {
		return useTimePeriodForHistory;
	}
	
	/**
	 * Sets whether to load history based on a time period
	 * 
	 * @param useTimePeriodForHistory true if history should be using a time period
	 */
	public void setUseTimePeriodForHistory(boolean useTimePeriodForHistory) {
		this.useTimePeriodForHistory = useTimePeriodForHistory;
	}

	private int historyTimePeriodMins = 720;

	/**
	 * Gets the number of minutes of history to load for this chart
	 * 
	 * @return the history time period
	 */
	public int getHistoryTimePeriodMins() {
		return historyTimePeriodMins;
	}
	
	/**
	 * Sets the number of minutes of history to load for this chart
	 * @param historyTimePeriodMins the history time period 
	 */
	public void setHistoryTimePeriodMins(int historyTimePeriodMins) {
		this.historyTimePeriodMins = historyTimePeriodMins;
	}
	
	private int legendPosition = POSITION_BOTTOM;
	
	/**
	 * Gets the position for the series legend
	 * 
	 * @return the position. One of POSITION_LEFT, POSITION_RIGHT, POSITION_TOP, POSITION_BOTTOM
	 */
	public int getLegendPosition() {
		return legendPosition;
	}
	
	/**
	 * Sets the position of the series legend
	 * 
	 * @param legendPosition the position: One of POSITION_LEFT, POSITION_RIGHT, POSITION_TOP, POSITION_BOTTOM
	 */
	public void setLegendPosition(int legendPosition) {
		this.legendPosition = legendPosition;
	}
	
	private boolean verticalXAxisTickLabels = false;
	
	/**
	 * Gets whether the X-Axis labels should be vertical rotated
	 * 
	 * @return true if rotation is vertical
	 */
	public boolean isVerticalXAxisTickLabels() {
		return verticalXAxisTickLabels;
	}
	
	/**
	 * Sets the rotation of the x-axis labels
	 * @param verticalXAxisTickLabels the rotation value 
	 */
	public void setVerticalXAxisTickLabels(boolean verticalXAxisTickLabels) {
		this.verticalXAxisTickLabels = verticalXAxisTickLabels;
	}
	
	/**
	 * Rewrites each series variable reference so the series keeps pointing at the renamed
	 * component. Every element of lineSeries must be non-null.
	 */
	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		if(lineSeries != null) {
			for(SeriesInfo line : lineSeries) {
				line.setVariable(VariableUtilities.updateVariableComponentName(line.getVariable(), oldName, newName));
			}
		}		
	}
	
	private boolean disableView = false;
	
	/**
	 * Gets the value for disabling the runtime view for this panel
	 * @return true if the runtime view should not be shown
	 */
	public boolean isDisableView() {
		return disableView;
	}
	/**
	 * Sets the value for disabling the runtime view for this panel
	 * @param disableView the disable value to set
	 */
	public void setDisableView(boolean disableView) {
		this.disableView = disableView;
	}
	
	
	private String updateThreadName = null;


	/**
	 * Gets the Thread Name that will make the chart update
	 * 
	 * @return the update thread name 
	 */
	public String getUpdateThreadName() {
		return updateThreadName;
	}

	/**
	 * Sets the Thread Name that will make the chart update
	 * 
	 * @param updateThreadName the thread name to set 
	 */
	public void setUpdateThreadName(String updateThreadName) {
		this.updateThreadName = updateThreadName;
	}
	
	private Color chartBackgroundColor = null;
	protected String dateFormat;
	
	/**
	 * Get the color for the background of the chart
	 * @return the color
	 */
	public Color getChartBackgroundColor() {
		return chartBackgroundColor;
	}

	/**
	 * Sets the color to use for the chart background
	 * @param chartBackgroundColor the color to set
	 */
	public void setChartBackgroundColor(Color chartBackgroundColor) {
		this.chartBackgroundColor = chartBackgroundColor;
	}
	
	
	/**
	 * Determines whether the line chart has all the variables configured correctly?
	 * 
	 * @return true if all are correct
	 */
	@Override
	public boolean isConfigured() {
		// A chart with no series counts as unconfigured.
		if(lineSeries == null || lineSeries.length == 0) {
			return false;
		}
		
		for(SeriesInfo line : lineSeries) {
			if(!getDesign().isValidNumberVariable(line.getVariable())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gets the variables referenced by this chart component
	 * 
	 * @return the variable list
	 */
	@Override
	public String[] getReferencedVariables() {
		if(lineSeries == null || lineSeries.length == 0) {
			return new String[0];
		}
		
		String[] retval = new String[lineSeries.length];
		for(int i=0;i<retval.length;i++) {
			retval[i] = lineSeries[i].getVariable();
		}
		return retval;
	}
	
	/**
	 * @return the dateFormat
	 */
	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * @param dateFormat the dateFormat to set
	 */
	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	
	/**
	 * Gets the search keywords for this chart
	 * 
	 * @return the keywords, including the title and the series variables
	 */
	@Override 
	public String[] getSearchKeywords() {
		
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		
		// The title is added as is, even when null.
		words.add(title);
		if(lineSeries != null) {
			for(SeriesInfo si : lineSeries) {
				words.add(si.getVariable());
			}
		}
		return words.toArray(new String[words.size()]);
	}

	
	/* *
	 * Gets the runtime view panel
	 */
	@Override
	public RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData data, ILinkListener listener) {
		return new LiveChartPanel(this,data,getUIDataSet(true));
	}

	/**
	 * Throws ClassCastException unless other is a LineChart. Only the date format, title, series
	 * and maximum value count are compared here. Axes, history settings, legend and colours are
	 * not.
	 */
	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		LineChart oth = (LineChart)other;
		if(	!TextUtils.equals(dateFormat, oth.dateFormat) ||
			!TextUtils.equals(title, oth.title) || 
			!TextUtils.deepEquals(lineSeries, oth.lineSeries) ||
			maxNumberOfValues != oth.maxNumberOfValues) {
			return false;
		}
		return super.hasSameConfiguration(other);
	}

	@Override
	public boolean isRuntimeViewEnabled() {
		return !disableView;
	}
	
	/*
	 * Gets the name of the application associated with this chart
	 */
	private transient String appName;
	/**
	 * Cached on first use and never recomputed while this instance lives. The field is transient,
	 * so it is rebuilt after deserialization.
	 */
	private String getAppName() {
		if(appName == null) {
			appName = PlatformSettings.GetApplicationNameFromFile(getDesign().getSaveFile());
		}
		return appName;
	}
	
	/*
	 * Gets the name of the historical database table that contains the historical data for this chart
	 */
	private transient String histTableName;
	private String getHistTableName() {
		if(histTableName == null) {
			// The table name comes from the component name at first use. A rename after that point
			// does not change it on this instance.
			histTableName = TextUtils.ToAlphaNumericAndUnderscore(getName()).toUpperCase();
		}
		return histTableName;
	}
	
	
	
	/**
	 * Gets the data set for use in the actual chart
	 * 
	 * @param doLoadHistory should the DB historical data be loaded in the background?
	 * @return the data set to use
	 */
	public LineChartData getUIDataSet(boolean doLoadHistory) {
		LineChartData uiDataSet = new LineChartData(
				lineSeries,
				axes,
				maxNumberOfValues,
				useTimePeriodForHistory,
				historyTimePeriodMins);
		
		// With background loading, the data set is returned before any history is in it. Rows
		// arrive later through loadHistory. Failures are swallowed either way.
		if(doLoadHistory) {
			BackgroundTaskExecutor.getInstance().execute(
				() -> { 
					try {
						loadHistIntoDataSet(uiDataSet); 
					} catch(Exception e){/*Supress*/} } );
		} else {
			try {loadHistIntoDataSet(uiDataSet);} catch(Exception e){/*Supress*/} 
		}

		return uiDataSet;
	}
	
	/*
	 * Loads the historical DB records into the LineChartData instance
	 */
	private void loadHistIntoDataSet(LineChartData uiDataSet) {
		try {
			HistoricalTableDataSet ds;
			// The connection is closed before the rows are processed. Only the fetched data set is
			// used afterwards.
			try(GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
				if(useTimePeriodForHistory) {
					long endTime = System.currentTimeMillis();
					// The multiplier is a long, so the product cannot overflow int. For example,
					// 720 minutes gives 43,200,000 ms, which is 12 hours.
					long startTime = endTime - historyTimePeriodMins*60000L;
					ds = conn.getHistoricalTableValuesByTime(getAppName(), getHistTableName(), startTime, endTime);
				} else {
					ds = conn.getHistoricalTableValuesByNumRows(getAppName(), getHistTableName(), maxNumberOfValues);
				}
			}
			if(ds != null && ds.rows.length > 0) {
				// History is used only if the newest row (rows come newest first) is less than 30 days old (2,592,000,000
				// ms). Otherwise the chart starts empty.
				if(ds.rows[0].timestamp > System.currentTimeMillis() - 30L * 24L * 60L * 60L * 1000L)
				{
					// Maps each stored column back to the series variable whose normalised name
					// matches it. If two variables normalise to the same column, the first series
					// wins. Columns with no matching series keep the column name.
					String[] varNames = new String[ds.tags.length];
					for(int i=0;i<ds.tags.length;i++) {
						for(SeriesInfo ser : lineSeries) {
							if(variableToHistColumnName(ser.getVariable()).equals(ds.tags[i])) {
								varNames[i] = ser.getVariable();
								break;
							}
						}
						if(varNames[i] == null) {
							varNames[i] = ds.tags[i];
						}
					}
					
					uiDataSet.loadHistory(varNames, ds.rows);
				}
			}
		} catch(Exception ex) {
			GriffinLogger.error("Error loading historical data from DB", ex);
		}
	}
	
	/**
	 * Upper-cased, with only letters, digits and underscores kept. This is the form used for both
	 * table and column names, so lookups must go through it.
	 */
	private static String variableToHistColumnName(String variable) {
		return TextUtils.ToAlphaNumericAndUnderscore(variable).toUpperCase();
	}

	
	private transient  HashMap<String, IResolvedNumberVariable> tagToVariableMap;
	private transient String[] histTableTags;
	
	private void updateHistoricalDBTable() throws Exception {
		// The map is assigned before anything can fail. threadCycleCompleted therefore runs this
		// setup at most once per instance, even if the attempt throws.
		tagToVariableMap = new HashMap<String, IResolvedNumberVariable>();
		ArrayList<String> tagList = new ArrayList<String>();
		for(SeriesInfo ser : lineSeries) {
			String histColName = variableToHistColumnName(ser.getVariable());
			// Variables that normalise to an existing column are added only once. Variables that
			// fail to resolve get no column.
			if(!tagList.contains(histColName)) {
				try {
					IResolvedNumberVariable resolvedVar = getDesign().resolveNumberVariable(ser.getVariable());
					tagToVariableMap.put(histColName, resolvedVar);
					tagList.add(histColName);
				} catch (Exception ex) {
					//suppress
				}
			}
		}
		String[] tags = tagList.toArray(new String[tagList.size()]);
		if(tags.length > 0) {
			try(GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
				conn.createOrUpdateHistoricalTable(getAppName(), getHistTableName(), tags);
				// The tags are read back from the database. Values are later written in this
				// order, not in series order.
				histTableTags = conn.getHistoricalTableTags(getAppName(), getHistTableName());
			}
		}
	}

	@Override
	public String[] getListeningThreadNames() {
		// A blank name means the chart listens to no thread.
		if(updateThreadName ==  null || updateThreadName.trim().isEmpty()) {
			return new String[0];
		} else {
			return new String[] { updateThreadName.trim() };
		}
	}

	@Override
	public void threadCycleCompleted(String threadName) throws Exception {
		// Table setup runs on the first cycle of any thread, before the thread filter is checked.
		if(tagToVariableMap == null) {
			updateHistoricalDBTable();
		}
		if(!isUpdateThread(new String[]{threadName}) || histTableTags == null || histTableTags.length == 0) {
			return;
		}
		try {
			double[] yValues = new double[histTableTags.length];
			for(int i=0;i<histTableTags.length;i++) {
				// -99999.0 is written for bad values, for failed reads, and for stored tags with
				// no resolved variable (the lookup throws and is suppressed). This keeps one value
				// per column.
				yValues[i] = -99999.0;
				try {
					Data val = tagToVariableMap.get(histTableTags[i]).getNumberValue();
					if(!val.isBad()) {
						yValues[i] = val.getDoubleValue();
					} else {
						yValues[i] = -99999.0;
					}
				} catch (Exception ex) {
					//suppress
				}
			}
			// Only one limit is non-zero. With time-based history, maxRows is 0. With row-based
			// history, the oldest timestamp is 0.
			final int maxRows = useTimePeriodForHistory ? 0 : maxNumberOfValues;
			final long oldestRecordTimestamp = useTimePeriodForHistory ? System.currentTimeMillis() - historyTimePeriodMins*60000L : 0;
			// Values and timestamp are captured on the calling thread. The database write runs
			// later in the background.
			final long valueTimestamp = System.currentTimeMillis();
			BackgroundTaskExecutor.getInstance().execute(
				() -> {
					try(GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
						conn.appendHistoricalTable(getAppName(), getHistTableName(), valueTimestamp, yValues, maxRows, oldestRecordTimestamp);
					} catch(Exception ex2) {
						GriffinLogger.error(super.name + ": Error saving values to historical database", ex2);

					}
				} );
		} catch (Exception ex) {
			GriffinLogger.error(super.name + ": Error saving values to historical database", ex);
		}
	}
	
	public void clearHistoricalData() throws IOException, DBCallException {
		// Computes the same names as getAppName and getHistTableName, but fresh instead of from
		// the cache.
		String applicationName = PlatformSettings.GetApplicationNameFromFile(getDesign().getSaveFile());
		String historicalTableName = TextUtils.ToAlphaNumericAndUnderscore(getName()).toUpperCase();
		try(GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			conn.clearHistoricalTable(applicationName, historicalTableName);
		} 
	}
	
	@Override
	public IReportImageRenderer getChartImageRenderer() {
		return new ReporttImageRenderer(this);
	}
	
	/**
	 * Determines whether one of the given threads is the thread that updates this chart
	 * 
	 * @param threadNames the thread names to check
	 * @return true if no update thread is set or one of the names matches it
	 */
	public boolean isUpdateThread(String[] threadNames) {
		// A null update thread name matches every thread. Names are compared trimmed and
		// case-insensitively.
		if(updateThreadName == null) {
			return true;
		}
		for(String thName : threadNames) {
			if(thName != null && thName.trim().equalsIgnoreCase(updateThreadName.trim())) {
				return true;
			}
		}
		return false;
	}

}
