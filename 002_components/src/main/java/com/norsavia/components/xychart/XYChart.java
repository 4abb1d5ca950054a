/*
 * Holds the design-time settings of an XY chart: the title, the value axes, the name of a
 * number-array variable that gives the shared x-values, and the series that each plot another
 * array against those x-values. At runtime it lazily builds one XYChartData, and the runtime panel
 * and the report renderer both draw from it. When a listened-to thread cycle completes, it reads
 * the x and series arrays from the design, turns bad samples into NaN and pushes the result into
 * that shared data set. The data set is transient, and copyTransientProperties hands it on to a
 * copy whose modification time is unchanged.
 */
package com.norsavia.components.xychart;

import com.norsavia.common.Data;
import com.norsavia.components.barchart.AxisInfo;
import com.norsavia.components.linechart.SeriesInfo;
import com.norsavia.components.report.IHaveReportImageRenderer;
import com.norsavia.components.report.IReportImageRenderer;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IGAppThreadCycleListener;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.ILinkListener;
import com.norsavia.design.runtime.ui.IRuntimeView;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.utils.text.TextUtils;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A chart which displays a collection of series using the x-values from a common x-axis array variable. <br/>
 */
public class XYChart extends AbstractGAppBean implements Serializable, Cloneable, IRuntimeView, IHaveReportImageRenderer, IGAppThreadCycleListener {


    private static final long serialVersionUID = 1;

    /**
     * Starts with a single auto-ranged axis with an empty label and no series, so axis 0 always
     * exists; XYChartData sends any series whose axis index is past the end of the axes array to
     * that axis.
     */
    public XYChart () {
        super();
        axes = new AxisInfo[1]; //default 1 axis
        axes[0] = new AxisInfo();
        axes[0].setLabel("");
        axes[0].setAutoRange(true);
        lineSeries = new SeriesInfo[0];
    }

    protected String title = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Indexed by each series' axis index; the renderer builds one range axis per group of series
     * that share an index.
     */
    private AxisInfo[] axes;

    public AxisInfo[] getAxes() {
        return axes;
    }

    public void setAxes(AxisInfo[] axes) {
        this.axes = axes;
    }

    /**
     * Names the design number-array variable whose values are the x-coordinates for every series;
     * isConfigured fails unless the design accepts it as a valid number array.
     */
    private String xArrayVariable = "";

    public String getxArrayVariable() {
        return xArrayVariable;
    }

    public void setxArrayVariable(String xArrayVariable) {
        this.xArrayVariable = xArrayVariable;
    }

    private String xAxisName = "";

    public String getxAxisName() {
        return xAxisName;
    }

    public void setxAxisName(String xAxisName) {
        this.xAxisName = xAxisName;
    }

    /**
     * Makes the renderer build a time-series chart with a date axis formatted by dateFormat, and
     * gives the tooltips a date x-value instead of a decimal one.
     */
    private boolean xAxisIsTime = false; //default is not a time axis

    public boolean isxAxisIsTime() {
        return xAxisIsTime;
    }

    public void setxAxisIsTime(boolean xAxisIsTime) {
        this.xAxisIsTime = xAxisIsTime;
    }

    private SeriesInfo[] lineSeries;

    public SeriesInfo[] getLineSeries() {
        return lineSeries;
    }

    public void setLineSeries(SeriesInfo[] lineSeries) {
        this.lineSeries = lineSeries;
    }


    /**
     * When a component is renamed, the x array and each series variable reference are rewritten
     * from the old name to the new one.
     */
    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        // Also runs when a series' variable belongs to a component other than the renamed one; the
        // utility decides whether the reference changes.
        xArrayVariable = VariableUtilities.updateVariableComponentName(xArrayVariable, oldName, newName);
        if (lineSeries != null) {
            for (SeriesInfo line : lineSeries) {
                line.setVariable(VariableUtilities.updateVariableComponentName(line.getVariable(), oldName, newName));
            }
        }

    }

    /**
     * Read in inverted form by isRuntimeViewEnabled.
     */
    private boolean disableView = false;

    public boolean isDisableView() {
        return disableView;
    }

    public void setDisableView(boolean disableView) {
        this.disableView = disableView;
    }

    /**
     * When null, isUpdateThread accepts every thread. When null or blank, getListeningThreadNames
     * returns an empty array.
     */
    private String updateThreadName = null;

    public String getUpdateThreadName() {
        return updateThreadName;
    }

    public void setUpdateThreadName(String updateThreadName) {
        this.updateThreadName = updateThreadName;
    }

    private Color chartBackgroundColor = null;
    /**
     * SimpleDateFormat pattern for the time axis; the renderer falls back to H:mm:ss when it is
     * null or empty.
     */
    protected String dateFormat;


    public Color getChartBackgroundColor() {
        return chartBackgroundColor;
    }

    public void setChartBackgroundColor(Color chartBackgroundColor) {
        this.chartBackgroundColor = chartBackgroundColor;
    }

    /**
     * Every series must reference a valid number array, and there must be at least one series; an
     * empty series array counts as not configured.
     */
    public boolean isConfigured() {
        if (!this.getDesign().isValidNumberArrayVariable(xArrayVariable)) {
            return false;
        } else {
            if ((lineSeries == null) || (lineSeries.length == 0)) {
                return false;
            }
            for (SeriesInfo line : lineSeries) {
                if (!this.getDesign().isValidNumberArrayVariable(line.getVariable())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * With no series, only the x variable is returned. Otherwise the list holds the x variable
     * followed by the series variables, one entry per series, duplicates kept.
     */
    public String[] getReferencedVariables() {
        if ((lineSeries == null) || (lineSeries.length == 0)) {
            return new String[]{xArrayVariable};
        }
        ArrayList<String> retval = new ArrayList<>();
        retval.add(xArrayVariable);
        for (SeriesInfo line : lineSeries) {
            retval.add(line.getVariable());
        }
        return retval.toArray(new String[retval.size()]);
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * The renderer maps these to legend edges; any other value leaves the chart's default legend
     * position.
     */
    public static final int POSITION_BOTTOM = 0;
    public static final int POSITION_TOP = 1;
    public static final int POSITION_RIGHT = 2;
    public static final int POSITION_LEFT = 3;

    private int legendPosition = POSITION_BOTTOM; //default

    public int getLegendPosition() {
        return legendPosition;
    }

    public void setLegendPosition(int legendPosition) {
        this.legendPosition = legendPosition;
    }

    private boolean verticalXAxisTickLabels = false;

    /**
     * Built once from the current xAxisName, series and axes, so setter calls made after it exists
     * do not reach it until a new instance is created.
     */
    transient XYChartData uiDataSet;

    public boolean isVerticalXAxisTickLabels() {
        return verticalXAxisTickLabels;
    }

    public void setVerticalXAxisTickLabels(boolean verticalXAxisTickLabels) {
        this.verticalXAxisTickLabels = verticalXAxisTickLabels;
    }




    /**
     * Adds the title, the x variable and each series variable to the inherited keywords, so the
     * chart can be found by any variable it plots.
     */
    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> words = new ArrayList<>();
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        words.add(title);
        words.add(xArrayVariable);
        if (lineSeries != null) {
            for (SeriesInfo si : lineSeries) {
                words.add(si.getVariable());
            }
        }
        return words.toArray(new String[words.size()]);
    }

    public RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData data, ILinkListener linkListener) {
        // The panel gets the same data set that threadCycleCompleted fills, so pushed values
        // appear in the view.
        return new XYChartPanel(this, data, getUIDataSet());
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        // The cast requires the other bean to be an XYChart. This method does not compare axes,
        // legend position, colours or tick-label orientation.
        XYChart oth = (XYChart) other;
        if (TextUtils.equals(dateFormat, oth.dateFormat) && TextUtils.equals(title, oth.title) && TextUtils.equals(xArrayVariable, oth.xArrayVariable)
                && TextUtils.deepEquals(lineSeries, oth.lineSeries)) {
            return super.hasSameConfiguration(other);
        }
        return false;
    }

    public boolean isRuntimeViewEnabled() {
        return !disableView;
    }


    private XYChartData getUIDataSet() {
        if (uiDataSet == null) {
            uiDataSet = new XYChartData(xAxisName, lineSeries, axes, xAxisIsTime);
        }
        return uiDataSet;
    }


    @Override
    public void copyTransientProperties(GAppBean bean) throws Exception {
        super.copyTransientProperties(bean);
        // Keeps the live data set only when both beans carry the same modification time; after an
        // edit, the copy builds a fresh one that matches the new configuration.
        if (bean.getLastModifiedTime() == this.getLastModifiedTime())
            uiDataSet = ((XYChart) bean).uiDataSet;
    }


    public String[] getListeningThreadNames() {
        // The name is trimmed, so " Main " is listened to as "Main".
        if (updateThreadName != null && !updateThreadName.trim().isEmpty()) {
            return new String[]{updateThreadName.trim()};
        } else
            return new String[0];
    }

    /**
     * Update the XYChartData dataset with the new x and y array values of the design variables.
     */
    public void threadCycleCompleted(String threadName) {
        XYChartData uiData = getUIDataSet();
        try {

            // A variable that cannot be read comes back as null. A null x array makes every
            // dataset ignore the update, and a null series array plots as NaN.
            double[] xValues = getArrayVariableValues(xArrayVariable);
            String[] YVars = new String[lineSeries.length];
            double[][] yValues = new double[lineSeries.length][];
            for (int i = 0; i < lineSeries.length; i++) {
                YVars[i] = lineSeries[i].getVariable();
                double[] series = getArrayVariableValues(lineSeries[i].getVariable());
                yValues[i] = series;
            }
            // Locks on the shared data set, so updates from two threads are not interleaved.
            synchronized (uiData) {
                uiData.setVariableValues(xValues, YVars, yValues);
            }
        } catch (Exception ex) {
            RuntimeApp.getRunningApp().getLogger().error("Error updating chart data for {}", name, ex);
        }

    }

    private double[] getArrayVariableValues(String var) {
        try {
            Data[] val = getDesign().getNumberArrayVariableValue(var);
            double[] retval = new double[val.length];
            for (int i = 0; i < val.length; i++) {
                // Bad samples become NaN, so JFreeChart leaves a gap rather than plotting a wrong
                // number.
                if (val[i].isBad()) {
                    retval[i] = Double.NaN;
                } else {
                    retval[i] = val[i].getDoubleValue();
                }
            }
            return retval;
        } catch (Exception ex) {
            // Any failure while reading, such as an unknown variable, is reported to the caller as
            // null instead of an exception.
            return null;
        }
    }

    @Override
    public IReportImageRenderer getChartImageRenderer() {
        // The report renderer draws from the same shared data set as the runtime panel.
        return new ReporttImageRenderer(this, getUIDataSet());
    }

    public boolean isUpdateThread(String[] threadNames) {
        if (updateThreadName == null)
            return true;
        for (String thName : threadNames) {
            // The comparison trims both names and ignores case, so "main " matches "Main".
            if (thName.trim().equalsIgnoreCase(updateThreadName.trim()))
                return true;
        }
        return false;
    }


}
