/*
 * Shows a bar chart that follows live values from a runtime data model. The constructor builds a
 * BarChartRenderer over the given BarChartData and places its chart in a ChartPanel. It then
 * registers this panel as a listener on the data model. Each "RealtimeData" property change reads
 * bar values, marker values and optional series labels from the model and hands them to the
 * BarChartData in a single setValues call. close removes the listener added in the constructor.
 */
package com.norsavia.components.barchart;

import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.utils.DoubleMath;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashSet;

import org.jfree.chart.ChartPanel;

public class BarChartPanel extends RuntimeViewPanel implements PropertyChangeListener
{
    
    /**
     * Bar chart configuration. Unlike the other fields it is not transient, and it decides both
     * whether an update runs and how series labels are read.
     */
    BarChart chartInfo;
    transient IAppRuntimeData dataModel;
    transient BarChartRenderer jfreeChart;
    transient BarChartData dataSet;
    
    /**
     * initComponents runs before anything is added, so the panel already has a BorderLayout when
     * the chart panel goes in with the CENTER constraint. The listener is registered last, once
     * every field it reads is set.
     */
    public BarChartPanel(BarChart chartInfo, IAppRuntimeData data, BarChartData ds)
    {
        super();
        
        // Initialize components
        initComponents();
        
        this.chartInfo = chartInfo;
        this.dataModel = data;
        jfreeChart = new BarChartRenderer(chartInfo, ds);
        dataSet = ds;
        
        // Overriding restoreAutoRangeBounds sends the chart panel's restore-range request to the
        // renderer. The renderer puts back each axis's configured fixed range instead of always
        // autoranging.
        ChartPanel chartPanel = new ChartPanel(jfreeChart.getChart())
        {
            @Override
            public void restoreAutoRangeBounds()
            {
                jfreeChart.resetRangeAxes();
            }
        };
        add(chartPanel, BorderLayout.CENTER);
        
        this.dataModel.addPropertyChangeListener(this);
    }

    /**
     * Initializes the layout of the panel.
     */
    private void initComponents()
    {
        setLayout(new java.awt.BorderLayout());
    }

    @Override
    public void close()
    {
        // Undoes the registration made in the constructor. Until this runs, the data model keeps a
        // reference to the panel and keeps driving updates.
        this.dataModel.removePropertyChangeListener(this);
    }
    
    /**
     * Order and repeats are ignored, so {"a","b","a"} and {"b","a"} give equal sets and the method
     * returns true.
     */
    private boolean sameVariables(String[] arr1, String[] arr2)
    {
        HashSet<String> set1 = new HashSet<>(Arrays.asList(arr1));
        HashSet<String> set2 = new HashSet<>(Arrays.asList(arr2));
        return set1.equals(set2);
    }
    
    /**
     * Update the chart data from the dataModel.
     */
    private void updateChartData()
    {
        // Nothing is read or changed unless the chart configuration accepts the names of the
        // threads that have just completed.
        if(!chartInfo.isUpdateThread(dataModel.getCompletedThreadNames()))
        {
            return;
        }
        
        // Get variable names
        String[] barVariables = this.jfreeChart.getBarVariables();
        // Without bar variables the method returns before markers and series labels are read, so
        // the dataset keeps its previous values.
        if(barVariables == null)
        {
            return;
        }
        
        // Build Y series
        Object[] yValues = new Object[barVariables.length];
        // Each entry ends up as a Double, a double[], or stays null when the variable has neither
        // kind of value. Scalars that are null or bad become NaN.
        for(int i=0; i<barVariables.length; i++)
        {
            if(dataModel.hasDoubleValue(barVariables[i]))
            {
                Double varValue = dataModel.getDoubleValue(barVariables[i]);
                if(varValue == null || DoubleMath.IsBad(varValue))
                {
                    varValue = Double.NaN;
                }
                yValues[i] = varValue;
            }
            else if(dataModel.hasDoubleArrayValue(barVariables[i]))
            {
                double[] varValue = dataModel.getDoubleArrayValue(barVariables[i]);
                if(varValue != null)
                {
                    // Bad elements are replaced by NaN in the array returned by the data model
                    // itself, not in a copy.
                    for(int j=0; j<varValue.length; j++)
                    {
                        if(DoubleMath.IsBad(varValue[j]))
                        {
                            varValue[j] = Double.NaN;
                        }
                    }
                    yValues[i] = varValue;
                }
                else
                {
                    // A variable that reports an array value but returns null is shown as a single
                    // NaN.
                    yValues[i] = Double.NaN;
                }
            }
        }
                
        // Get variable names
        String[] markerVariables = this.jfreeChart.getMarkerVariables();

        // Build marker variables
        Double[] markerValues = null;
        if(markerVariables != null)
        {
            // A marker whose variable is not a scalar gets NaN, as a bad value does.
            markerValues = new Double[markerVariables.length];
            for(int i=0; i<markerVariables.length; i++)
            {
                markerValues[i] = Double.NaN;
                if(dataModel.hasDoubleValue(markerVariables[i]))
                {
                    Double varValue = dataModel.getDoubleValue(markerVariables[i]);
                    if(varValue == null || DoubleMath.IsBad(varValue))
                    {
                        varValue = Double.NaN;
                    }
                    markerValues[i] = varValue;
                }
            }
        }
        
        // Build series labels
        Object[] seriesLbls = null;
        // Label type 2 boxes a numeric array into Double[], and type 3 takes a string array. Any
        // other type, a missing variable, a null array or a failing read leaves the labels null.
        if(chartInfo.getSeriesLabelType() == 2)
        {
            String arrVariable = chartInfo.getSeriesLabelsArrayVariable();
            if(dataModel.hasDoubleArrayValue(arrVariable))
            {
                double[] val = dataModel.getDoubleArrayValue(arrVariable);
                if(val != null)
                {
                    Double[] dateVals = new Double[val.length];
                    for(int i=0; i<dateVals.length; i++)
                    {
                        dateVals[i] = val[i];
                    }
                    seriesLbls = dateVals;
                }
            }
        }
        else if(chartInfo.getSeriesLabelType() == 3)
        {
            String arrVariable = chartInfo.getSeriesLabelsArrayVariable();
            if(dataModel.hasStringArrayValue(arrVariable))
            {
                // A failure here is dropped, so the bar and marker values are still applied, just
                // without labels.
                try
                {
                    seriesLbls = dataModel.getStringArrayValue(arrVariable);
                }
                catch(Exception ex)
                {
                }
            }
        }
        
        // Set the data values and update the graph
        dataSet.setValues(yValues, markerValues, seriesLbls);
    }
    
    /**
     * PropertyChangeListener implementation. Updates the chart on realtime data changes.
     * 
     * @param evt 
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Update the chart
        if(evt.getPropertyName().equals("RealtimeData"))
        {
            // Update the chart data
            updateChartData();
        }
    }
    
}
