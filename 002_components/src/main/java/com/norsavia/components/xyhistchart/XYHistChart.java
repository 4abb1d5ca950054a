/*
 * Defines a chart component that plots live X/Y readings over a background of historical points.
 * Its design properties include the two live variables, a historical file with its two column
 * names, axis ranges, axis lines, point sizes, legend placement and an optional update thread. On
 * each completed cycle of its thread, threadCycleCompleted resolves the live variables once and
 * sets up an in-memory database table named after the component. It then appends every good X/Y
 * pair to that table in the background and refreshes the axis line values. getLiveDataSet reads
 * the newest stored rows back to seed the LiveChartDataSet that the runtime panel draws.
 * getHistDataSet loads the historical file once and caches it. Resolved variables, tag indices and
 * cached names are transient, so they are rebuilt after deserialization.
 */
package com.norsavia.components.xyhistchart;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.components.report.IHaveReportImageRenderer;
import com.norsavia.components.report.IReportImageRenderer;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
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

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Component for showing realtime data on an XY plot against historical background data
 * 
 */
public class XYHistChart extends AbstractGAppBean implements Serializable, Cloneable, IRuntimeView, IHaveReportImageRenderer, IGAppThreadCycleListener {

    private static final long serialVersionUID = 1L;

    /**
     * Restores the default point sizes when a deserialized instance has none set.
     *
     * @return this
     */
    private Object readResolve() {
        // Field initializers do not run when a Serializable object is deserialized, so a size that
        // arrives as 0 is set back to the default of 2 used by the initializers below.
        if (livePointSize == 0) {
            livePointSize = 2;
        }
        if (histPointSize == 0) {
            histPointSize = 2;
        }
        return this;
    }
    protected String title = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    /// 
    /// Live Variable Fields
    ///
    protected String xLiveVariable = "";

    public String getXLiveVariable() {
        return xLiveVariable;
    }

    public void setXLiveVariable(String val) {
        this.xLiveVariable = val;
    }
    protected String yLiveVariable = "";

    public String getYLiveVariable() {
        return yLiveVariable;
    }

    public void setYLiveVariable(String val) {
        this.yLiveVariable = val;
    }
    ///
    /// Disable View Field
    ///
    private boolean disableView = false;
    /**
     * Has no initializer, so it starts at 0.0, the same as xAxisMax; with both at 0.0,
     * isAutoRangeXAxis reports true.
     */
    private double xAxisMin;

    public boolean isDisableView() {
        return disableView;
    }

    public void setDisableView(boolean disableView) {
        this.disableView = disableView;
    }

    ///
    /// X-Axis Min/Max Fields
    ///
    public double getXAxisMin() {
        return xAxisMin;
    }

    public void setXAxisMin(double XAxisMin) {
        this.xAxisMin = XAxisMin;
    }
    private double xAxisMax = 0.0;
    /**
     * Defaults to false, unlike autoRangeYAxis, but isAutoRangeXAxis still reports auto range
     * while min equals max.
     */
    private boolean autoRangeXAxis;

    public double getXAxisMax() {
        return xAxisMax;
    }

    public void setXAxisMax(double XAxisMax) {
        this.xAxisMax = XAxisMax;
    }

    public boolean isAutoRangeXAxis() {
        // An empty range also counts as auto range. With the flag false and min = max = 0.0, this
        // returns true; with min 0 and max 100, it returns the flag.
        return autoRangeXAxis || xAxisMin == xAxisMax;
    }

    public void setAutoRangeXAxis(boolean autoRangeXAxis) {
        this.autoRangeXAxis = autoRangeXAxis;
    }

    ///
    /// Y-Axis Min/Max Fields
    ///
    private double yAxisMin = 0.0;

    public double getYAxisMin() {
        return yAxisMin;
    }

    public void setYAxisMin(double YAxisMin) {
        this.yAxisMin = YAxisMin;
    }

    private double yAxisMax = 0.0;

    public double getYAxisMax() {
        return yAxisMax;
    }

    public void setYAxisMax(double yAxisMax) {
        this.yAxisMax = yAxisMax;
    }
    private boolean autoRangeYAxis = true;

    public boolean isAutoRangeYAxis() {
        // Same rule as the X axis, but the flag starts true, so the Y axis auto-ranges unless it
        // is switched off and the min differs from the max.
        return autoRangeYAxis || yAxisMin == yAxisMax;
    }

    public void setAutoRangeYAxis(boolean autoRangeYAxis) {
        this.autoRangeYAxis = autoRangeYAxis;
    }

    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        // Update the variable fields with the new component name.
        xLiveVariable = VariableUtilities.updateVariableComponentName(xLiveVariable, oldName, newName);
        yLiveVariable = VariableUtilities.updateVariableComponentName(yLiveVariable, oldName, newName);

    }
    /// 
    /// Historical Data fields
    /// 
    private String historicalFileName = "";

    public String getHistoricalFileName() {
        return historicalFileName;
    }

    public void setHistoricalFileName(String historicalFileName) {
        this.historicalFileName = historicalFileName;
    }
    private String xColumnName = "";

    public String getXColumnName() {
        return xColumnName;
    }

    public void setXColumnName(String xColumnName) {
        this.xColumnName = xColumnName;
    }
    private String yColumnName = "";

    /**
     * May be null; hasSameConfiguration and threadCycleCompleted treat null and an empty array the
     * same way.
     */
    AxisLine[] axisLines;
    
    public String getYColumnName() {
        return yColumnName;
    }

    public void setYColumnName(String yColumnName) {
        this.yColumnName = yColumnName;
    }

    public AxisLine[] getAxisLines() {
        return axisLines;
    }

    public void setAxisLines(AxisLine[] axisLines) {
        this.axisLines = axisLines;
    }

    /// 
    /// numberOfLivePoints Field
    ///
    private int numberOfLivePoints = 10;

    public int getNumberOfLivePoints() {
        return numberOfLivePoints;
    }

    public void setNumberOfLivePoints(int numberOfLivePoints) {
        this.numberOfLivePoints = numberOfLivePoints;
        // Values above 5000 are clamped; for example, 8000 is stored as 5000. This count sizes the
        // LiveChartDataSet, limits the rows read back in loadLiveDataSet, and is passed with each
        // append to the historical table.
        if (this.numberOfLivePoints > 5000) {
            this.numberOfLivePoints = 5000;
        }
    }

    private int histPointSize = 2;  // default point size of the historical data

    public int getHistPointSize() {
        return histPointSize;
    }

    public void setHistPointSize(int histPointSize) {
        this.histPointSize = histPointSize;
    }

    private int livePointSize = 2;  // default point size of the live data

    public int getLivePointSize() {
        return livePointSize;
    }

    private boolean dynamicScalePointSize = false;

    public boolean isDynamicScalePointSize() {
        return dynamicScalePointSize;
    }

    public void setDynamicScalePointSize(boolean dynamicScalePointSize) {
        this.dynamicScalePointSize = dynamicScalePointSize;
    }

    public void setLivePointSize(int livePointSize) {
        this.livePointSize = livePointSize;
    }

    /**
     * Null means isUpdateThread accepts any thread, while getListeningThreadNames then returns no
     * names.
     */
    private String chartUpdateThread = null;

    public String getChartUpdateThread() {
        return chartUpdateThread;
    }

    public void setChartUpdateThread(String chartUpdateThread) {
        this.chartUpdateThread = chartUpdateThread;
    }

    /**
     * Holds one of the POSITION_* constants declared below.
     */
    private int legendPosition = POSITION_BOTTOM;  // default legend position

    public int getLegendPosition() {
        return legendPosition;
    }

    public void setLegendPosition(int legendPosition) {
        this.legendPosition = legendPosition;
    }

    private boolean verticalXAxisTickLabels = false;
    
    public static final int POSITION_BOTTOM = 0;
    public static final int POSITION_TOP = 1;
    public static final int POSITION_RIGHT = 2;
    public static final int POSITION_LEFT = 3;

    /**
     * Built lazily by getHistDataSet. copyTransientProperties passes it to another instance when
     * their last-modified times match.
     */
    transient HistoricalChartDataSet histDataSet;  // cached historical chart data set
    private transient IResolvedNumberVariable xLiveResolvedVariable;
    private transient IResolvedNumberVariable yLiveResolvedVariable;
    /**
     * Index of the X value within the table's tag order, read from the database in
     * threadCycleCompleted so that values are written in the order the table stores its columns.
     */
    private transient int xLiveHistTagIndex;
    private transient int yLiveHistTagIndex;
    private transient String appName;
    private transient String histTableName;
    /**
     * Keyed by the axis line's variable text, so lines that share a variable share one resolved
     * variable. Built on the first cycle that has axis lines.
     */
    private transient HashMap<String, IResolvedNumberVariable> axisLineVariables;
    
    /**
     * Gets whether vertical labels should be used for the x-axis tick labels.  If false, then the labels will be horizontal or rotated
     * depending on the available space.
     *
     * @return  verticalXAxisTickLabels
     */
    public boolean isVerticalXAxisTickLabels() {
        return verticalXAxisTickLabels;
    }

    /**
     * Sets whether vertical labels should be used for the x-axis tick labels.  If false, then the labels will be horizontal or rotated
     * depending on the available space.
     *
     * @param  verticalXAxisTickLabels
     */
    public void setVerticalXAxisTickLabels(boolean verticalXAxisTickLabels) {
        this.verticalXAxisTickLabels = verticalXAxisTickLabels;
    }

    /**
     * Checks whether or not the component is in a valid configuration to be used
     */
    public boolean isConfigured() {
        // Requires a title, and both column names when a historical file is named. Both live
        // variables must also be set and accepted by the design as number variables.
        if (title == null || title.equals("")) {
            return false;
        }
        if (historicalFileName.trim().length() > 0 && xColumnName != null && xColumnName.trim().length() == 0) {
            return false;
        }
        if (historicalFileName.trim().length() > 0 && yColumnName != null && yColumnName.trim().length() == 0) {
            return false;
        }
        if (xLiveVariable == null || xLiveVariable.equals("")) {
            return false;
        }
        if (!getDesign().isValidNumberVariable(xLiveVariable)) {
            return false;
        }
        if (yLiveVariable == null || yLiveVariable.equals("")) {
            return false;
        }
        if (!getDesign().isValidNumberVariable(yLiveVariable)) {
            return false;
        }

        return true;
    }

    /**
     * Gets an array of the fully-qualified variables used by this component
     *
     * @return  referenced variable array
     */
    public String[] getReferencedVariables() {
        // Only the two live variables are reported, X before Y, and empty ones are skipped; axis
        // line variables are not included.
        ArrayList<String> retval = new ArrayList<String>();

        if (xLiveVariable != null && !xLiveVariable.equals("")) {
            retval.add(xLiveVariable);
        }

        if (yLiveVariable != null && !yLiveVariable.equals("")) {
            retval.add(yLiveVariable);
        }

        return retval.toArray(new String[retval.size()]);
    }

    /**
     * Gets keywords used in search filter
     *
     * @return  search keywords
     */
    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> words = new ArrayList<String>();

        // Starts from the base keywords, then adds each non-empty live variable, column name and
        // file name so that the component can be found by any of them.
        words.addAll(Arrays.asList(super.getSearchKeywords()));

        if (!xLiveVariable.equals("")) {
            words.add(xLiveVariable);
        }

        if (!yLiveVariable.equals("")) {
            words.add(yLiveVariable);
        }

        if (!xColumnName.equals("")) {
            words.add(xColumnName);
        }

        if (!yColumnName.equals("")) {
            words.add(yColumnName);
        }

        if (!historicalFileName.trim().equals("")) {
            words.add(historicalFileName);
        }

        return words.toArray(new String[words.size()]);
    }

    public RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData data, ILinkListener linkListener) {
        // Passing true lets the panel be built at once, while the stored live points load on the
        // background executor and fill the data set afterwards.
        return new XYHistChartPanel(this, data, getLiveDataSet(true));
    }

    /**
     * Compares this object to another XYHistChart object to determine if the configuration is the same. Checks all properties on this component to make sure
     * that they are the same.
     *
     * @param   other
     *
     * @return  true if other equals this
     */
    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        // Assumes other is an XYHistChart. Every property is compared here before the base class
        // checks its own properties.
        XYHistChart oth = (XYHistChart) other;

        // Check each property for equalities
        if (!TextUtils.equals(title, oth.title)) {
            return false;
        }

        if (!TextUtils.equals(historicalFileName, oth.historicalFileName)) {
            return false;
        }

        if (!TextUtils.equals(xLiveVariable, oth.xLiveVariable)) {
            return false;
        }

        if (!TextUtils.equals(yLiveVariable, oth.yLiveVariable)) {
            return false;
        }

        if (!TextUtils.equals(xColumnName, oth.xColumnName)) {
            return false;
        }

        if (!TextUtils.equals(yColumnName, oth.yColumnName)) {
            return false;
        }

        // Double.compare is used rather than ==, so two NaN values count as equal and 0.0 differs
        // from -0.0.
        if (Double.compare(xAxisMin, oth.xAxisMin) != 0 || Double.compare(xAxisMax, oth.xAxisMax) != 0
                || Double.compare(yAxisMin, oth.yAxisMin) != 0 || Double.compare(yAxisMax, oth.yAxisMax) != 0
                || autoRangeXAxis != oth.autoRangeXAxis || autoRangeYAxis != oth.autoRangeYAxis) {
            return false;
        }

        // AxisLine has no equals, so the lines are compared field by field; null and empty alike.
        int lineCount = axisLines == null ? 0 : axisLines.length;
        if (lineCount != (oth.axisLines == null ? 0 : oth.axisLines.length)) {
            return false;
        }
        for (int i = 0; i < lineCount; i++) {
            AxisLine line = axisLines[i], othLine = oth.axisLines[i];
            if (!TextUtils.equals(line.getVariable(), othLine.getVariable()) || !TextUtils.equals(line.getDisplayName(), othLine.getDisplayName())
                    || line.getAxis() != othLine.getAxis() || !TextUtils.equals(line.getColor(), othLine.getColor())) {
                return false;
            }
        }

        if (histPointSize != oth.histPointSize || livePointSize != oth.livePointSize
                || numberOfLivePoints != oth.numberOfLivePoints || dynamicScalePointSize != oth.dynamicScalePointSize) {
            return false;
        }

        if (!TextUtils.equals(chartUpdateThread, oth.chartUpdateThread)) {
            return false;
        }

        if (disableView != oth.disableView || legendPosition != oth.legendPosition
                || verticalXAxisTickLabels != oth.verticalXAxisTickLabels) {
            return false;
        }

        return super.hasSameConfiguration(other);
    }

    /**
     * Returns whether or not the runtime view is enabled.
     *
     * @return  true if the runtime view is enabled
     */
    public boolean isRuntimeViewEnabled() {
        return !disableView;
    }

    /**
     * Returns whether or not one of the given thread names is the update thread for this control
     *
     * @param   threadNames
     *
     * @return  true if no update thread is set or one of the names matches it
     */
    public boolean isUpdateThread(String[] threadNames) {
        // Matching trims both sides and ignores case; for example, a completed thread " Main "
        // matches a configured "main".
        if (chartUpdateThread == null) {
            return true;
        }
        for (String tn : threadNames) {
            if (tn.trim().equalsIgnoreCase(chartUpdateThread.trim())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public IReportImageRenderer getChartImageRenderer() {
        return new ReportImageRenderer(this);
    }

    public LiveChartDataSet getLiveDataSet(boolean loadHistInBackground) {
        // The data set is created before loading, so the caller always receives it. In the
        // background case, it may still be empty when this method returns.
        LiveChartDataSet liveDataSet = new LiveChartDataSet(numberOfLivePoints);
        if (loadHistInBackground) {
            BackgroundTaskExecutor.getInstance().execute(()->{
                try {
                    loadLiveDataSet(liveDataSet);
                }
                catch (Exception ex) {
                }
            });
        } else {
            try {
                loadLiveDataSet(liveDataSet);
            }
            catch (Exception ex) {
            }
        }
        return liveDataSet;
    }
    
    /**
     * Reads up to numberOfLivePoints of the newest rows from this component's table. It loads them
     * only if the newest row is recent and both live columns appear among the table's tags. Any
     * failure is logged, and the data set is left as it was.
     */
    private void loadLiveDataSet(LiveChartDataSet liveDataSet) {
        try {
            HistoricalTableDataSet ds;
            // try-with-resources returns the connection to the pool before the rows are examined.
            try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
                ds = conn.getHistoricalTableValuesByNumRows(getAppName(), getHistTableName(), numberOfLivePoints);
            }
            // Only use stored data whose latest row (rows come newest first) is less than 30 days old
            if (ds != null && ds.rows.length > 0 && ds.rows[0].timestamp > (System.currentTimeMillis()-2592000000L)) {
                int xTagIndex = -1;
                int yTagIndex = -1;
                for (int i = 0; i < ds.tags.length; i++) {
                    // Uses the same name conversion as threadCycleCompleted, so the tags looked up
                    // here are the ones written there. If no tag matches either column, the index
                    // stays -1 and nothing is loaded.
                    if (variableToHistColumnName(xLiveVariable).equals(ds.tags[i])) {
                        xTagIndex = i;
                    }
                    if (variableToHistColumnName(yLiveVariable).equals(ds.tags[i])) {
                        yTagIndex = i;
                    }
                }
                if (xTagIndex >= 0 && yTagIndex >= 0) {
                    liveDataSet.loadLiveXYFromHist(ds.rows, xTagIndex, yTagIndex);
                }
            }
        } catch (Exception ex) {
            GriffinLogger.error("Error loading historical data from DB", ex);
        }        
    }
    
    private static String variableToHistColumnName(String variable) {
        // The live variable text is passed through TextUtils.ToAlphaNumericAndUnderscore and
        // upper-cased. Both the writing and the reading code use this helper, so the names agree.
        return TextUtils.ToAlphaNumericAndUnderscore(variable).toUpperCase();
    }

    public HistoricalChartDataSet getHistDataSet() {
        // The new data set is cached before the load, so it stays cached even if loading throws,
        // and the file is not read again while the field holds it.
        if (histDataSet == null) {
            histDataSet = new HistoricalChartDataSet();
            if (historicalFileName != null) {
                try {
                    histDataSet.loadHistoryData(historicalFileName, xColumnName, yColumnName);
                } catch (IOException ex) {
                    System.err.println("Error loading historical data" + ex.getLocalizedMessage());
                    ex.printStackTrace(System.err);
                }
            }
        }
        return histDataSet;
    }

    @Override
    public void copyTransientProperties(GAppBean bean) throws Exception {
        super.copyTransientProperties(bean);
        // Equal last-modified times mean the other bean was not changed since its data set was
        // built, so that cached data can be reused instead of reading the file again.
        if (bean.getLastModifiedTime() == getLastModifiedTime()) {
            histDataSet = ((XYHistChart) bean).histDataSet;
        }
    }
    
    private String getAppName() {
        if (appName == null) {
            // Cached after the first call, so later calls skip looking up the design's save file.
            appName = PlatformSettings.GetApplicationNameFromFile(getDesign().getSaveFile());
        }
        return appName;
    }
    
    private String getHistTableName() {
        if (histTableName == null) {
            // The table name is the component name converted like the column names, and it is
            // cached on first use.
            histTableName = TextUtils.ToAlphaNumericAndUnderscore(getName()).toUpperCase();
        }
        return histTableName;
    }

    public String[] getListeningThreadNames() {
        // A blank name is treated like null, so no thread is listened to; otherwise the trimmed
        // name is the only entry.
        if (chartUpdateThread == null || chartUpdateThread.trim().isEmpty()) {
            return new String[0];
        }
        return new String[]{chartUpdateThread.trim()};
    }

    public void threadCycleCompleted(String threadName) {
        Design dsg = getDesign();
        try {
            // Setup runs only while the X variable is unresolved and both variables are valid. The
            // database steps come before resolving, so if they throw, the variables stay
            // unresolved and setup is retried on the next cycle.
            if (xLiveResolvedVariable == null && 
                    dsg.isValidNumberVariable(getXLiveVariable()) && 
                    dsg.isValidNumberVariable(getYLiveVariable())) {
                String xLiveHistTagName = variableToHistColumnName(getXLiveVariable());
                String yLiveHistTagName = variableToHistColumnName(getYLiveVariable());
                try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
                    // Declares the two tags. The table's actual tag order is then read back,
                    // because values are written by position.
                    conn.createOrUpdateHistoricalTable(getAppName(), getHistTableName(), new String[]{xLiveHistTagName, yLiveHistTagName});
                    //Find out what indexes the tags should be in
                    String[] histTags = conn.getHistoricalTableTags(getAppName(), getHistTableName());
                    // For example, if the table reports tags [Y, X], the X tag is not first, so X
                    // goes to slot 1 and Y to slot 0, and vals is filled to match.
                    if (histTags[0].equals(xLiveHistTagName)) {
                        xLiveHistTagIndex = 0;
                        yLiveHistTagIndex = 1;
                    } else {
                        xLiveHistTagIndex = 1;
                        yLiveHistTagIndex = 0;
                    }
                }
                xLiveResolvedVariable = dsg.resolveNumberVariable(getXLiveVariable());
                yLiveResolvedVariable = dsg.resolveNumberVariable(getYLiveVariable());
            }
            if (xLiveResolvedVariable != null && yLiveResolvedVariable != null) {
                Data xval = xLiveResolvedVariable.getNumberValue();
                Data yval = yLiveResolvedVariable.getNumberValue();
                // A cycle where either value is bad writes nothing, so stored pairs always hold
                // two good values.
                if (!xval.isBad() && !yval.isBad()) {
                    final double[] vals = new double[2];
                    vals[xLiveHistTagIndex] = xval.getDoubleValue();
                    vals[yLiveHistTagIndex] = yval.getDoubleValue();
                    // The timestamp is taken on this cycle rather than when the background write
                    // runs, so queued writes keep their cycle times.
                    final long timestamp = System.currentTimeMillis();
                    // The write runs on the background executor, so the cycle thread does not wait
                    // for the database. Failures are logged inside the task.
                    BackgroundTaskExecutor.getInstance().execute(()->{
                        try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
                            conn.appendHistoricalTable(getAppName(), getHistTableName(), timestamp, vals, numberOfLivePoints, 0L);
                        } catch (Exception ex) {
                            GriffinLogger.error(name + ": Error saving values to historical database", ex);
                        }
                    });
                }
            }
        } catch (Exception ex) {
            GriffinLogger.error(name + ": Error updating historical db", ex);
        }
        
        // Axis lines are handled even when the live variable steps above failed, because their
        // catch does not return.
        if (axisLines == null || axisLines.length < 1) {
            return;
        }
        // Lines whose variable is not a valid number variable are left out of the map. Each line
        // has its own try, so one failing line does not stop the others.
        if (axisLineVariables == null) {
            axisLineVariables = new HashMap<>();
            for (AxisLine axisLine : axisLines) {
                try {
                    if (dsg.isValidNumberVariable(axisLine.getVariable())) {
                        axisLineVariables.put(axisLine.getVariable(), dsg.resolveNumberVariable(axisLine.getVariable()));
                    }
                } catch (Exception ex) {
                    GriffinLogger.error(name + ": Error resolving axis line variable " + axisLine.getVariable(), ex);
                }
            }                    
        }
        // On every cycle, a line missing from the map is tried again, so a variable that becomes
        // valid later is picked up. Each line in the map then takes its variable's current value.
        for (AxisLine axisLine : axisLines) {
            try {
                if (!axisLineVariables.containsKey(axisLine.getVariable()) && dsg.isValidNumberVariable(axisLine.getVariable())) {
                    axisLineVariables.put(axisLine.getVariable(), dsg.resolveNumberVariable(axisLine.getVariable()));
                }
                if (axisLineVariables.containsKey(axisLine.getVariable())) {
                    axisLine.setValue(axisLineVariables.get(axisLine.getVariable()).getNumberValue().getDoubleValue());
                }
            } catch (Exception ex) {
                GriffinLogger.error(name + ": Error resolving axis line variable " + axisLine.getVariable(), ex);
            }
        }                    
    }
    
    /**
     * Computes the application and table names directly instead of using the cached fields. The
     * runtime panel invokes this by name through a remote function call. Database errors reach the
     * caller.
     */
    public void clearLiveData() throws DBCallException, IOException {
        String applicationName = PlatformSettings.GetApplicationNameFromFile(getDesign().getSaveFile());
        String historicalTableName = TextUtils.ToAlphaNumericAndUnderscore(getName()).toUpperCase();

        try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
            conn.clearHistoricalTable(applicationName, historicalTableName);
        }
    }
}
