package com.norsavia.components.xychart;

import com.norsavia.components.linechart.SeriesInfo;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.utils.DoubleMath;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.jfree.chart.ChartPanel;

/**
 * The runtime view of an XYChart. It pulls array values from the data model on each "RealtimeData"
 * change.
 */
public class XYChartPanel extends RuntimeViewPanel implements PropertyChangeListener {

    XYChart chartInfo;
    transient IAppRuntimeData dataModel;
    transient XYChartRenderer chartRenderer;

    public XYChartPanel(XYChart chartInfo, IAppRuntimeData data, XYChartData dataset) {

        initComponents();
        this.chartInfo = chartInfo;
        this.dataModel = data;
        this.chartRenderer = new XYChartRenderer(chartInfo, dataset);

        ChartPanel chartPanel = new ChartPanel(chartRenderer.getChart()) {
            public void restoreAutoRangeBounds() {
                //when auto range button is clicked only the range axes should be restored not domain
                //This overrides the default ChartPanel implementation.
                chartRenderer.resetRangeAxes();
            }

        };
        add(chartPanel, BorderLayout.CENTER);
        // The panel stays registered until close() is called.
        dataModel.addPropertyChangeListener(this);

    }

    private void initComponents() {
        this.setLayout(new BorderLayout());
    }

    @Override
    public void close() {
        dataModel.removePropertyChangeListener(this);

    }

    /**
     * Update the data set with the new x and y array data provided through the data model.
     */
    private void updateChartData() {
        // Updates from other threads are skipped. If no update thread is configured, every
        // completion is accepted.
        if (!chartInfo.isUpdateThread(dataModel.getCompletedThreadNames()))
            return; //  not the same thread name

        // This may be null, in which case the dataset keeps its previous values.
        double[] xValues = dataModel.getDoubleArrayValue(chartInfo.getxArrayVariable());
        if (xValues != null) {
            // Bad values are replaced in place, on the array the data model returned.
            badToNaN(xValues);
        }
        ArrayList<String> varList = new ArrayList<>();
        for (SeriesInfo si : chartInfo.getLineSeries()) {
            varList.add(si.getVariable());
        }
        String[] vars = varList.toArray(new String[0]);
        double[][] vals = new double[vars.length][];
        for (int i = 0; i < vars.length; i++) {
            double[] varValue = dataModel.getDoubleArrayValue(vars[i]);
            if (varValue != null) {
                badToNaN(varValue);
            }
            // A null entry is passed on and plots as NaN for that series.
            vals[i] = varValue;
        }

        //get the values and call setValues
        chartRenderer.setVariableValues(xValues, vars, vals);
    }

    /**
     * Replaces bad values with NaN in place.
     *
     * @param vals the values to check
     */
    public void badToNaN(double[] vals) {
        for (int i = 0; i < vals.length; i++) {
            if (DoubleMath.IsBad(vals[i])) {
                vals[i] = Double.NaN;
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only "RealtimeData" events refresh the chart. All other property changes are ignored.
        if (evt.getPropertyName().equals("RealtimeData")) {
            updateChartData();
        }
    }


}
