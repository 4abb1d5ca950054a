/*
 * Configures a bar chart component from bars, markers, axes, title, series label, rotation and
 * legend options, and readResolve upgrades older serialized forms to the bar list. At runtime
 * threadCycleCompleted reads the current values of the bar, marker and series-label variables
 * through a lazily created ResolvedVariables. It pushes them into a lazily built transient
 * BarChartData, and the runtime panel and the report renderer are both given that same data set.
 * Updates are taken only from the configured update thread, or from any thread when none is set.
 * The validity check, referenced variables, search keywords and component rename handling all walk
 * the same bar and marker arrays.
 */
package com.norsavia.components.barchart;

import com.norsavia.common.Data;
import com.norsavia.components.report.IHaveReportImageRenderer;
import com.norsavia.components.report.IReportImageRenderer;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.IGAppThreadCycleListener;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.ILinkListener;
import com.norsavia.design.runtime.ui.IRuntimeView;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.design.utils.ResolvedVariables;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ChartColorPalette;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class BarChart extends AbstractGAppBean implements Serializable, Cloneable, IRuntimeView, IHaveReportImageRenderer, IGAppThreadCycleListener {
    private static final long serialVersionUID=1L;

    /**
     * Starts with one auto-ranged axis and an empty bar array, so code that iterates bars or looks
     * up axis 0 works before any configuration.
     */
    public BarChart() {
        this.axes=new AxisInfo[1];
        this.axes[0]=new AxisInfo();
        this.axes[0].setAutoRange(true);
        bars=new BarInfo[0];
    }


    /* Read old object model */
    private Object readResolve() {
        // Runs after deserialization. An old configuration with only variableNames gets one bar
        // per name, built from that name passed twice, on axis 0, with the palette color for its
        // position; e.g. names {a, b} give two bars colored with palette entries 0 and 1.
        if (bars==null&&variableNames!=null) {
            bars=new BarInfo[variableNames.length];
            for (int i=0; i<variableNames.length; i++) {
                bars[i]=new BarInfo(variableNames[i],variableNames[i]);
                bars[i].setAxisIndex(0);
                bars[i].setColor(ChartColorPalette.getColor(i));
            }
        }
        // Guarantees non-null bars and at least one axis even for stored data that held neither.
        if (bars==null) {
            bars=new BarInfo[0];
        }
        if (axes==null) {
            axes=new AxisInfo[1];
            axes[0]=new AxisInfo();
            axes[0].setAutoRange(true);
        }
        return this;
    }

    protected String title = "";             // Chart title.
    @Deprecated
    protected String[] variableNames;        /* Deprecated. Used when reading old configurations to build the bar info list */
    private BarInfo[] bars;               /* Array of bar configurations */
    protected MarkerInfo[] markers;          /* Markers on chart */

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title=title; }

    public BarInfo[] getBars() { return bars; }
    /**
     * Replaces the array reference only; a BarChartData built earlier keeps the array it captured
     * at construction.
     */
    public void setBarCategories(BarInfo[] barCategories) { this.bars=barCategories; }

    public MarkerInfo[] getMarkers() { return markers; }
    public void setMarkers(MarkerInfo[] markers) { this.markers=markers; }

    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        // Adjust plotted variables
        if (bars!=null) {
            // Passes each bar's variable with the old and new component names to VariableUtilities
            // and stores the result; markers get the same treatment below.
            for (BarInfo bc : bars) {
                bc.setVariable(VariableUtilities.updateVariableComponentName(bc.getVariable(), oldName, newName));
            }
        }
        // Adjust markers
        if (markers!=null) {
            for (MarkerInfo m : markers) {
                m.setVariable(VariableUtilities.updateVariableComponentName(m.getVariable(), oldName, newName));
            }
        }
    }


    private boolean disableView = false;
    public boolean isDisableView() { return disableView; }
    public void setDisableView(boolean disableView) { this.disableView=disableView; }

    /**
     * When null, isUpdateThread accepts every thread; getListeningThreadNames returns no thread
     * for both a null and a blank value.
     */
    private String updateThreadName=null;
    public String getUpdateThreadName() {
        return updateThreadName;
    }
    public void setUpdateThreadName(String updateThreadName) {
        this.updateThreadName = updateThreadName;
    }

    private Color chartBackgroundColor=null;
    public Color getChartBackgroundColor() { return chartBackgroundColor; }
    public void setChartBackgroundColor(Color chartBackgroundColor) { this.chartBackgroundColor=chartBackgroundColor; }

    /**
     * Values for seriesLabelType; BarChartData uses them to decide how the column keys of each
     * update are labelled.
     */
    public static final int CURRENT_TIMESTAMP_LABEL_TYPE=0;             // Series labels are current time
    public static final int NUMBER_LABEL_TYPE=1;                        // Series labels are numbers 1,2,3
    public static final int TIMESTAMP_ARRAY_LABEL_TYPE=2;               // Condition variable is double array containing timestamp values
    public static final int STRING_ARRAY_LABEL_TYPE=3;                  // Condition variable is string array containing labels
    private int seriesLabelType=CURRENT_TIMESTAMP_LABEL_TYPE;           // Series labels source
    public int getSeriesLabelType() { return seriesLabelType; }
    public void setSeriesLabelType(int seriesLabelType) { this.seriesLabelType=seriesLabelType; }

    /**
     * Only read by threadCycleCompleted for the timestamp-array and string-array label types.
     */
    private String seriesLabelsArrayVariable="";                        // Labels array producing variable (used when seriesLabelType = ARRAY...)
    /**
     * Bars refer to these by index; BarChartData puts a bar whose axis index is past the end of
     * this array on axis 0.
     */
    private AxisInfo[] axes;                                              /* Chart axes */
    private boolean rotateXAxisTickLabels;
    public String getSeriesLabelsArrayVariable() { return seriesLabelsArrayVariable; }
    public void setSeriesLabelsArrayVariable(String seriesLabelsArrayVariable) { this.seriesLabelsArrayVariable=seriesLabelsArrayVariable; }

    public AxisInfo[] getAxes() { return axes; }
    public void setAxes(AxisInfo[] axes) { this.axes=axes; }

    public boolean isRotateXAxisTickLabels() { return rotateXAxisTickLabels; }
    public void setRotateXAxisTickLabels(boolean rotateXAxisTickLabels) { this.rotateXAxisTickLabels=rotateXAxisTickLabels; }

    private int rotateXAxisTickLabelsAngle=45;
    public int getRotateXAxisTickLabelsAngle() { return rotateXAxisTickLabelsAngle; }
    public void setRotateXAxisTickLabelsAngle(int rotateXAxisTickLabelsAngle) { this.rotateXAxisTickLabelsAngle=rotateXAxisTickLabelsAngle; }

    private boolean rotateXAxisRickLabelsDown=false;
    public boolean isRotateXAxisRickLabelsDown() { return rotateXAxisRickLabelsDown; }
    public void setRotateXAxisRickLabelsDown(boolean rotateXAxisRickLabelsDown) { this.rotateXAxisRickLabelsDown=rotateXAxisRickLabelsDown; }

    private String xAxisLabel="";
    public String getxAxisLabel() { return xAxisLabel; }
    public void setxAxisLabel(String xAxisLabel) { this.xAxisLabel = xAxisLabel; }


    /* Legend position */
    public static final int POSITION_BOTTOM=0;
    public static final int POSITION_TOP=1;
    public static final int POSITION_RIGHT=2;
    public static final int POSITION_LEFT=3;
    private int legendPosition=POSITION_BOTTOM;
    public int getLegendPosition() { return legendPosition; }
    public void setLegendPosition(int legendPosition) { this.legendPosition=legendPosition; }


    /* Configuration */
    public boolean isConfigured() {
        // Valid only with at least one bar, each bound to a number or number-array variable, and
        // every marker bound to a plain number variable; a null marker array counts as no markers.
        boolean configValid;
        if (bars==null||bars.length==0) {
            configValid=false;
        } else {
            configValid=true;
            for (BarInfo barVar : bars) {
                if (!getDesign().isValidNumberVariable(barVar.getVariable())&&!getDesign().isValidNumberArrayVariable(barVar.getVariable())) {
                    configValid=false;
                    break;
                }
            }
        }
        if (configValid&&markers!=null) {
            for (MarkerInfo m: markers) {
                if (!getDesign().isValidNumberVariable(m.getVariable())) {
                    configValid=false;
                    break;
                }
            }
        }
        return configValid;
    }

    public String[] getReferencedVariables() {
        // With no bars the result is empty, so marker variables are not reported either.
        if (bars==null||bars.length==0) return new String[0];
        ArrayList<String> retlist=new ArrayList<>();
        for (BarInfo barVar : bars) {
            retlist.add(barVar.getVariable());
        }
        if (markers!=null) {
            for (MarkerInfo m: markers) {
                retlist.add(m.getVariable());
            }
        }
        return retlist.toArray(new String[retlist.size()]);
    }



    /* Date format used for date labels */
    protected String dateFormat;
    public String getDateFormat() { return dateFormat; }
    public void setDateFormat(String dateFormat) { this.dateFormat=dateFormat; }


    @Override
    public String[] getSearchKeywords() {
        // Adds inherited keywords, then the title, then name and variable of each bar and marker,
        // as stored and without removing duplicates.
        ArrayList<String> words=new ArrayList<>();
        words.addAll(Arrays.asList(super.getSearchKeywords()));
        words.add(this.title);
        if (bars!=null) {
            for (BarInfo c : bars) {
                words.add(c.getName());
                words.add(c.getVariable());
            }
        }
        if (markers!=null) {
            for (MarkerInfo m : markers) {
                words.add(m.getName());
                words.add(m.getVariable());
            }
        }
        return words.toArray(new String[words.size()]);
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        // Casts without a type check, so other must be a BarChart. Only date format, title, bars
        // and markers are compared here before deferring to the superclass.
        BarChart oth=(BarChart) other;
        if (!TextUtils.equals(this.dateFormat, oth.dateFormat)) return false;
        if (!TextUtils.equals(this.title, oth.title)) return false;
        if (!TextUtils.deepEquals(bars, oth.bars)) return false;
        if (!TextUtils.deepEquals(markers, oth.markers)) return false;
        return super.hasSameConfiguration(other);
    }

    public boolean isRuntimeViewEnabled() {
        return !disableView;
    }


    /* Bar chart data set */
    transient BarChartData uiDataSet;
    /**
     * Built on first use and then reused; it captures the bars, markers, axes and label settings
     * present at that moment.
     */
    private BarChartData getUIDataSet() {
        if (uiDataSet==null) {
            uiDataSet=new BarChartData(this);
        }
        return uiDataSet;
    }

    @Override
    public void copyTransientProperties(GAppBean bean) throws Exception {
        super.copyTransientProperties(bean);

        // Copy reference to chart data set
        if (bean.getLastModifiedTime()==this.getLastModifiedTime()) {
            this.uiDataSet=((BarChart)bean).uiDataSet;
        }
    }


    /* Gather various variables used by this bar chart */
    private transient ResolvedVariables resolvedVariables;
    /**
     * Returns the trimmed update thread name, or an empty array when it is null or blank.
     */
    public String[] getListeningThreadNames() {
        if (this.updateThreadName==null||this.updateThreadName.trim().isEmpty()) {
            return new String[0];
        }
        return new String[]{this.updateThreadName.trim()};
    }
    public void threadCycleCompleted(String threadName) throws Exception {
        // Ignores cycles of other threads; with no update thread set, every cycle refreshes the
        // chart.
        if (!this.isUpdateThread(new String[]{threadName})) return;

        // Get chart bar variable values
        String[] vars=this.getUIDataSet().getBarVariables();
        // Bars accept scalar or array variables, while markers below take scalars only, since
        // BarChartData casts each marker value to Double.
        Object[] barVals=getVariableValues(vars, true);

        // Get chart marker variable values
        vars=this.getUIDataSet().getMarkerVariables();
        Object[] markerVals=getVariableValues(vars, false);

        // Get labels values (dates or series names depending on configuration)
        String labelsArrayVar=this.getUIDataSet().getSeriesLabelVariable();
        Object[] seriesLbls=null;
        // The timestamp array arrives as double[] and is boxed into Double[] because BarChartData
        // applies timestamp labels only when given a Double[]. Any other value leaves seriesLbls
        // null, and the column keys from the bar update stay in place.
        if (this.seriesLabelType==TIMESTAMP_ARRAY_LABEL_TYPE&&labelsArrayVar!=null) {     // Timestamp array label type
            Object[] labelVals=getVariableValues(new String[]{labelsArrayVar}, true);
            if (labelVals[0] instanceof double[]) {
                double[] timestamps=(double[])labelVals[0];
                Double[] boxedTimestamps=new Double[timestamps.length];
                for (int i=0; i<timestamps.length; i++) boxedTimestamps[i]=timestamps[i];
                seriesLbls=boxedTimestamps;
            }
        } else if (this.seriesLabelType==STRING_ARRAY_LABEL_TYPE&&labelsArrayVar!=null) {     // String array label type
            // A failure reading the string array is swallowed and leaves seriesLbls null, so the
            // numbered column keys remain.
            if (this.resolvedVariables==null) this.resolvedVariables=new com.norsavia.design.utils.ResolvedVariables(this.getDesign());
            if (this.resolvedVariables.isValidStringArrayVariable(labelsArrayVar)) {
                try {
                    seriesLbls=this.resolvedVariables.getStringArrayVariableValue(labelsArrayVar);
                } catch (Exception ex) {
                }
            }
        }

        // Update chart data set
        this.getUIDataSet().setValues(barVals, markerVals, seriesLbls);
    }

    /**
     * Produces one entry per variable: a Double for a number variable, which is NaN when the value
     * is bad or cannot be read, a double[] for a number-array variable when allowArray is set, and
     * NaN otherwise. E.g. an array of three values whose second one is bad gives {v0, 0.0, v2},
     * since bad array elements keep the default 0.0 rather than NaN.
     */
    private Object[] getVariableValues(String[] dsVariables, boolean allowArray) {
        // Created once from the design and reused for later cycles; being transient, it is rebuilt
        // after deserialization.
        if (this.resolvedVariables==null) this.resolvedVariables=new com.norsavia.design.utils.ResolvedVariables(this.getDesign());

        Object[] yValues=new Object[dsVariables.length];
        for (int i=0; i<dsVariables.length; i++) {
            if (this.resolvedVariables.isValidNumberVariable(dsVariables[i])) {
                Double varValue=Double.NaN;
                try {
                    Data val=this.resolvedVariables.getNumberVariableValue(dsVariables[i]);
                    if (!val.isBad()) varValue=val.getDoubleValue();
                } catch (Exception ex) {
                }
                yValues[i]=varValue;
            } else if (allowArray&&this.resolvedVariables.isValidNumberArrayVariable(dsVariables[i])) {
                try {
                    Data[] val=this.resolvedVariables.getNumberArrayVariableValue(dsVariables[i]);
                    // A null array is reported as NaN, the same as an unresolvable variable.
                    if (val!=null) {
                        double[] arrVal=new double[val.length];
                        for (int j=0; j<arrVal.length; j++) {
                            if (!val[j].isBad()) arrVal[j]=val[j].getDoubleValue();
                        }
                        yValues[i]=arrVal;
                    } else {
                        // Marks a null array value with the same NaN used for a missing scalar.
                        yValues[i]=Double.NaN;
                    }
                } catch (Exception ex) {
                    yValues[i]=Double.NaN;
                }
            } else {
                yValues[i]=Double.NaN;
            }
        }

        return yValues;
    }

    @Override
    public IReportImageRenderer getChartImageRenderer() {
        // The renderer gets the same data set as the runtime panel, so both show the values of the
        // latest accepted thread cycle.
        return new ReporttImageRenderer(this, this.getUIDataSet());
    }

    public RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData data, ILinkListener linkListener) {
        return new BarChartPanel(this, data, this.getUIDataSet());
    }

    /**
     * Checks if this thread is marked as update threads
     */
    public boolean isUpdateThread(String[] threadNames) {
        // Null accepts every thread. Otherwise names are compared trimmed and without regard to
        // case, e.g. " Main " matches "main".
        if (this.updateThreadName==null) return true;       // No update thread  - all threads are update thread
        for (String thName: threadNames) {
            if (thName.trim().equalsIgnoreCase(this.updateThreadName.trim())) return true;
        }
        return false;
    }

}
