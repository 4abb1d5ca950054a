/*
 * Runtime Swing panel that shows a live line chart and feeds it values from the app's runtime data
 * model. The constructor registers the panel as a property listener, and close removes it. On each
 * "RealtimeData" event, if the chart definition accepts the completed thread names, the panel
 * reads the current double for every charted variable and passes the array to the renderer, which
 * timestamps it. The chart's popup menu gets two entries: one adds a series from a dialog, the
 * other clears history on the remote app and then in the local data.
 */
package com.norsavia.components.linechart;

import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.ui.ChartColorPalette;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;

/**
 * This panel displays the line chart during run-time. Gets live data from the app model.
 * 
 */
public class LiveChartPanel extends RuntimeViewPanel implements PropertyChangeListener {
    LineChart chartInfo;
    /**
     * Both fields are transient, so they are not serialized with the panel; a deserialized panel
     * has them null.
     */
    transient IAppRuntimeData dataModel;
    transient LineChartRenderer chartRenderer;
    

    public LiveChartPanel(LineChart chartInfo, IAppRuntimeData data, LineChartData dataset) {
        initComponents();
        this.chartInfo = chartInfo;
        dataModel = data;
        chartRenderer = new LineChartRenderer(chartInfo, dataset);
        
        // Routes the panel's restore-auto-range action to resetRangeAxes, so configured fixed
        // ranges return instead of a pure auto range.
        ChartPanel chartPanel = new ChartPanel(chartRenderer.getChart()) {
            @Override
            public void restoreAutoRangeBounds() {
                chartRenderer.resetRangeAxes();
            }
        };
        JMenuItem variablesMenu = new JMenuItem("Add Variable to Chart");
        chartPanel.getPopupMenu().add(variablesMenu);
        variablesMenu.addActionListener(e -> addVariableToChart());
        JMenuItem clearMenu = new JMenuItem("Clear History");
        chartPanel.getPopupMenu().add(clearMenu);
        clearMenu.addActionListener(e -> resetRuntimeViewData());
        add(chartPanel, BorderLayout.CENTER);
        
        // Registration comes last, after chartRenderer is set, so updateChartData never finds the
        // renderer missing.
        dataModel.addPropertyChangeListener(this);
    }

    private void initComponents() {
        setLayout(new java.awt.BorderLayout());
    }

    @Override
    public void close() {
        // Until close runs, the data model keeps this panel as a listener and keeps pushing values
        // into the chart.
        dataModel.removePropertyChangeListener(this);
    }
    
    public String[] getVariables() {
        return chartRenderer.getVariables();
        
    }
    
    /**
     * The new line's color comes from the palette, indexed by the current line count; with two
     * existing lines it gets palette color 2. A dialog result of 1 returns without adding
     * anything. Any exception is shown in an error dialog rather than passed on.
     */
    private void addVariableToChart() {
        try {
            SeriesInfo si = new SeriesInfo();
            SeriesInfo[] currentLines = chartRenderer.getLines();
            si.setColor(ChartColorPalette.getColor(currentLines.length));
            EditSeriesDialog dialog = new EditSeriesDialog(SwingUtilities.getWindowAncestor(this), chartInfo.getDesign(), chartInfo.getAxes(), si);
            if (dialog.showDialog() == 1)
                return;
            chartRenderer.addLine(dialog.getSeries());
        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error adding line series: "+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
        
    }
    
    private void updateChartData() {
        String[] variables = chartRenderer.getVariables();
        // A null variable list means the chart has no lines, so there is nothing to read.
        if (variables == null)
            return; //No lines currently in chart means nothing to do
        
        //check if updated
        if (!chartInfo.isUpdateThread(dataModel.getCompletedThreadNames()))
            return;
        
        
        String[] vars = chartRenderer.getVariables();
        double[] vals = new double[vars.length];
        for (int i = 0; i < vars.length; i++) {
            Double varValue = dataModel.getDoubleValue(vars[i]);
            // A missing (null) or bad value is stored as NaN. For example, a null for one variable
            // leaves NaN in its slot while the others still update.
            if (varValue == null || DoubleMath.IsBad(varValue))
                varValue = Double.NaN;
            vals[i] = varValue;
        }
        chartRenderer.setVariableValues(vars, vals);
    }
        



    /**
     * Receives notification that data values have changed.
     * @param evt PropertyChangeEvent
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("RealtimeData")) {
            updateChartData();
        }
    }
    
    @Override
    public void resetRuntimeViewData() {
        // Order matters here: the remote history is cleared first and the local samples second. If
        // the remote call throws, the local samples are kept and an error dialog appears.
        super.resetRuntimeViewData();
        try {
            IAppRemoteInterface gappInterface = RuntimeApp.getRemoteInterface(chartInfo.getDesign().getSaveFile());
            gappInterface.remoteFunctionCall(chartInfo.getName(), "clearHistoricalData", new Object[0]);
            chartRenderer.resetRuntimeViewData();        }
        catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error clearing history: "+ex.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }

    }


    
    

}
