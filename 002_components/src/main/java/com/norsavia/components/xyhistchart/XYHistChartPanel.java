/*
 * Shows the chart for an XYHistChart inside the runtime view, using a JFreeChart ChartPanel built
 * by XYHistChartRenderer from the component's historical data, live data and axis lines. It
 * listens to the runtime data model. On each "RealtimeData" change whose completed threads include
 * the component's update thread, it adds the current X/Y pair to the live data set and refreshes
 * the axis line values. A "Clear Live Data" popup item clears the stored rows remotely and then
 * resets the renderer. close removes the listener.
 */
package com.norsavia.components.xyhistchart;

import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.ValueMarker;

/**
 * Live historical chart panel for the XYHistChart component
 * 
 * 
 */
public class XYHistChartPanel extends RuntimeViewPanel implements PropertyChangeListener {

    transient XYHistChartRenderer chartRenderer;
    ChartPanel chartPanel;
    XYHistChart chartInfo;
    transient IAppRuntimeData liveDataModel;
    LiveChartDataSet liveChartDataSet;

    /**
     * Creates a new XYHistChartPanel for the specified datamodel
     *
     * @param  chartInfo
     * @param  data
     * @param  liveData
     */
    public XYHistChartPanel(XYHistChart chartInfo, IAppRuntimeData data, LiveChartDataSet liveData) {
        initComponents();

        this.chartInfo = chartInfo;
        liveDataModel = data;

        liveChartDataSet = liveData;

        // Set up our chart renderer
        chartRenderer = new XYHistChartRenderer(chartInfo, chartInfo.getHistDataSet(), liveChartDataSet, chartInfo.getAxisLines());
        chartPanel = new ChartPanel(chartRenderer.getJFreeChart());

        // Set up reset option
        JMenuItem clearMenu = new JMenuItem("Clear Live Data");
        chartPanel.getPopupMenu().add(clearMenu);
        clearMenu.addActionListener(e -> resetRuntimeViewData());
        this.add(chartPanel, BorderLayout.CENTER);

        // The listener is registered only when both live variables are set, so a chart without
        // them never receives updates.
        if (!chartInfo.getXLiveVariable().equals("") && !chartInfo.getYLiveVariable().equals("")) {
            liveDataModel.addPropertyChangeListener(this);
        }
    }

    private void initComponents() {
        this.setLayout(new BorderLayout());
    }

    @Override
    public void close() {
        liveDataModel.removePropertyChangeListener(this);
    }
    
    HashMap<AxisLine, ValueMarker> axisMarkers = new HashMap<>();

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        if (evt.getPropertyName().equals("RealtimeData")) {
            updateLiveData();
        }
    }

    private void updateLiveData() {
        // Skips events from threads other than the configured update thread. With no update thread
        // set, every event passes.
        if (!chartInfo.isUpdateThread(liveDataModel.getCompletedThreadNames())) {
            return;
        }

        if (liveDataModel.hasDoubleValue(chartInfo.getXLiveVariable()) && liveDataModel.hasDoubleValue(chartInfo.getYLiveVariable())) {
            Double xval = liveDataModel.getDoubleValue(chartInfo.getXLiveVariable());
            Double yval = liveDataModel.getDoubleValue(chartInfo.getYLiveVariable());
            liveChartDataSet.updateLiveData(xval, yval);
        }

        AxisLine[] axisLines = chartInfo.getAxisLines();
        if (axisLines == null) {
            return;
        }
        for (AxisLine line : axisLines) {
            // A line takes the live value when its variable has one; otherwise its text is parsed
            // as a constant, so "42.5" gives 42.5. Text that is neither a live value nor a number
            // gives null.
            if (liveDataModel.hasDoubleValue(line.getVariable())) {
                line.setValue(liveDataModel.getDoubleValue(line.getVariable()));
            } else {
                try {
                    line.setValue(Double.parseDouble(line.getVariable()));
                }
                catch (NumberFormatException ex) {
                    line.setValue(null);
                }
            }
        }
    }

    @Override
    public void resetRuntimeViewData() {
        super.resetRuntimeViewData();

        try {
            // The stored rows are cleared in the running application first, and the renderer is
            // reset only if that call succeeds. Any error is shown in a dialog, and the displayed
            // data is left unchanged.
            IAppRemoteInterface gappInterface = RuntimeApp.getRemoteInterface(chartInfo.getDesign().getSaveFile());
            gappInterface.remoteFunctionCall(chartInfo.getName(), "clearLiveData", new Object[0]);
            chartRenderer.resetRuntimeViewData();
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error clearing live data: " + ex.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

    }
}
