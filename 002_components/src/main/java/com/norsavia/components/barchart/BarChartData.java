package com.norsavia.components.barchart;

import java.awt.Color;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.ui.TextAnchor;

/**
 * Live data for one BarChart. Bars are grouped into one BarDataset per axis in use, and markers
 * become JFreeChart ValueMarkers.
 */
public class BarChartData {
    BarInfo[] bars;                 // Array of bar descriptions
    MarkerInfo[] markers;
    SimpleDateFormat dateFormat;    // Date format (used when series labels are date labels)
    Date lastUpdateTime = new Date();
    int seriesLabelType;            // Series labels type (CURRENT_TIMESTAMP_LABEL_TYPE NUMBER_LABEL_TYPE TIMESTAMP_ARRAY_LABEL_TYPE STRING_ARRAY_LABEL_TYPE)
    String serieslLabelsArrayVariable;    // Series labels array variable used to provide labels when label type is ARRAY...
    ValueMarker[] plotMarkers=null; 
    BarDataset[] barDatasets;          // Data sets used for charting. There is one data set per unique y axis range (describe by an index corresponding to y axis idx)
    HashMap<Integer,Integer> barDatasetMap=new HashMap<>();  // Bar to data set map

    String[] columnKeys;      // Column keys
    HashMap<Integer,Integer> markerDatasetMap=new HashMap<>();

    public BarChartData(BarChart chart) {

        // Get bars and markers
        this.bars=chart.getBars();
        this.markers=chart.getMarkers();

        // Series label configuration
        this.seriesLabelType=chart.getSeriesLabelType();
        // Falls back to "H:mm:ss" when no date format is configured or it is empty.
        if (chart.getDateFormat()!=null&&!chart.getDateFormat().equals("")) this.dateFormat=new SimpleDateFormat(chart.getDateFormat());
        else this.dateFormat=new SimpleDateFormat("H:mm:ss");
        this.serieslLabelsArrayVariable=chart.getSeriesLabelsArrayVariable();

        // Initialize column keys
        this.columnKeys=new String[1];
        this.columnKeys[0]="";

        AxisInfo[] axes=chart.getAxes();

        // Create data sets (by axes)
        TreeMap<Integer,ArrayList<BarInfo>> barGroups=new TreeMap<>();      // Sorted map of group of bars - group is made of all bars associated with an axis
        for (BarInfo bar: chart.getBars()) {
            int aIdx=0;
            // A bar whose axis index is past the configured axes is placed on axis 0.
            if (bar.getAxisIndex()<axes.length) aIdx=bar.getAxisIndex();
            if (!barGroups.containsKey(aIdx)) barGroups.put(aIdx, new ArrayList<>());
            barGroups.get(aIdx).add(bar);
        }

        // Create data set (created by group key). First data set is the one with smallest axis index
        barDatasets=new BarDataset[barGroups.size()];
        int idx=0;
        for (int axisIdx : barGroups.keySet()) {
            BarInfo[] dsBars=barGroups.get(axisIdx).toArray(new BarInfo[0]);
            HashSet<Integer> barIdxs=new HashSet<>();

            // Get bars belonging to this data set
            for (BarInfo dsBar: dsBars) {
                // Bars are matched by identity to find their position; barDatasetMap maps bar
                // position to data set position.
                for (int j=0; j<bars.length; j++) {
                    if (bars[j]==dsBar) {
                        barIdxs.add(j);
                        barDatasetMap.put(j, idx);
                        break;
                    }
                }
            }

            // Create data set
            BarDataset ds=new BarDataset(chart.getBars(), barIdxs);
            ds.setAxisIndex(axisIdx);
            barDatasets[idx++]=ds;
        }

        // Map markers to data set
        if (markers!=null) {
            ArrayList<ValueMarker> vmList=new ArrayList<>();
            for (MarkerInfo marker: markers) {

                // Get the entry index corresponding
                int dsIdx=-1;
                // Markers use their axis index without falling back to axis 0. A marker whose axis
                // has no bars keeps dsIdx -1.
                for (int i=0; i<barDatasets.length; i++) {
                    if (barDatasets[i].getAxisIndex()==marker.getAxisIndex()) { dsIdx=i; break; }
                }

                // Create value marker
                ValueMarker vm=new ValueMarker(Double.NaN);
                vm.setLabel(marker.getName());
                Font labelFont=new Font(marker.getLabelFontName(), marker.getLabelFontStyle(), marker.getLabelFontSize());
                vm.setLabelFont(labelFont);
                vm.setLabelPaint(marker.getLineColor());
                vm.setLabelTextAnchor(TextAnchor.BOTTOM_LEFT);
                // Alpha 0 makes the label background fully transparent.
                vm.setLabelBackgroundColor(new Color(0,0,0,0));
                vm.setStroke(marker.getLineType().getStroke(marker.getLineWidth()));
                vm.setPaint(marker.getLineColor());

                // Register marker with a data set
                markerDatasetMap.put(vmList.size(), dsIdx);
                vmList.add(vm);
            }
            plotMarkers=vmList.toArray(new ValueMarker[0]);
        }

    }

    public HashMap<Integer, Integer> getMarkerDatasetMap() {
        return markerDatasetMap;
    }


    /** Get bar variables */
    public String[] getBarVariables() {
        String[] variables=new String[bars.length];
        for (int i=0; i<bars.length; i++) {
            variables[i]=bars[i].getVariable();
        }
        return variables;
    }

    /** Get marker variables */
    public String[] getMarkerVariables() {
        int numMarkers=0;
        if (this.markers!=null) numMarkers=this.markers.length;
        String[] variables=new String[numMarkers];
        for (int i=0; i<numMarkers; i++) {
            variables[i]=this.markers[i].getVariable();
        }
        return variables;
    }

    public String getSeriesLabelVariable() {
        return this.serieslLabelsArrayVariable;
    }

    /**
     * Order matters: bar values rebuild the column keys first, then series labels overwrite them.
     * Listeners are notified later on the Swing thread.
     */
    public synchronized void setValues(Object[] barVals, Object[] markerVals, Object[] seriesLbls) {
        this.setBarVariableValues(barVals);
        this.setMarkerVariableValues(markerVals);
        this.setSeriesLabelArrayVariableValue(seriesLbls);
        SwingUtilities.invokeLater(this::notifyListeners);       // Notify data set listeners on the Swing thread
    }

    /** Defines new bar value from double array (one value per terl) */
    private void setBarVariableValues(Object[] values) {
        // The column count is the longest bar array, with a minimum of 1. For example, a scalar
        // bar plus a 4-element array give keys "1","2","3","4". With the current-timestamp label
        // type, key 0 becomes the formatted update time instead.
        int newColSize=1;
        for (int i=0; i<bars.length; i++) {
            if (values[i] instanceof double[]) {
                int arrSize=((double[])values[i]).length;
                if (arrSize>newColSize) newColSize=arrSize;
            }
            // Values are indexed by bar position, so the array must be at least as long as bars.
            // getBarVariables builds it from bars, which keeps the lengths aligned.
            barDatasets[this.barDatasetMap.get(i)].setValue(this.bars[i].getName(), values[i]);
        }

        
        // Update column keys - all bars in the series are updated with a single time stamp. Arrays are supplied as 1,2,...N
        this.lastUpdateTime=new Date();
        columnKeys=new String[newColSize];
        for (int i=0; i<newColSize; i++) columnKeys[i]=""+(i+1);
        if (this.seriesLabelType==BarChart.CURRENT_TIMESTAMP_LABEL_TYPE) columnKeys[0]=dateFormat.format(this.lastUpdateTime);
        for (BarDataset ds: barDatasets) ds.setColumnKeys(columnKeys);
    }

    /** Defines new marker values from marker array */
    private void setMarkerVariableValues(Object[] values) {
        int numMarkers=0;
        if (this.markers!=null) numMarkers=this.markers.length;
        for (int i=0; i<numMarkers; i++) {
            // Each value must be a Double. Markers are read with allowArray false, so they get a
            // Double or NaN.
            this.plotMarkers[i].setValue((Double)values[i]);
        }
        this.lastUpdateTime=new Date();
    }    
    
    private void setSeriesLabelArrayVariableValue(Object[] values) {
        if (values==null) return;
        // Labels overwrite existing keys only up to the shorter of the two lengths, and extra
        // labels are ignored. Timestamps are formatted as epoch milliseconds, with any fraction
        // dropped.
        if (this.seriesLabelType==BarChart.TIMESTAMP_ARRAY_LABEL_TYPE&&values instanceof Double[]) {      // Update labels with dates
            Double[] doubleLabels=(Double[])values;
            for (int i=0; i<doubleLabels.length&&i<this.columnKeys.length; i++) {
                this.columnKeys[i]=dateFormat.format(doubleLabels[i].longValue());
            }
        } else if (this.seriesLabelType==BarChart.STRING_ARRAY_LABEL_TYPE&&values instanceof String[]) {         // Update labels with strings
            String[] stringLabels=(String[])values;
            for (int i=0; i<stringLabels.length&&i<this.columnKeys.length; i++) {
                this.columnKeys[i]=stringLabels[i];
            }
        }
        // Pushes the relabeled keys back to every data set.
        for (BarDataset ds: barDatasets) ds.setColumnKeys(columnKeys);
    }

    /** Get the markers to be plotted on the chart */
    public ValueMarker[] getValueMarkers() {
        return this.plotMarkers;
    }


    /**
     * Returns the datasets - one dataset per axis
     */
    public BarDataset[] getBarDatasets() {
        return this.barDatasets;
    }

    private void notifyListeners() {
        // Runs on the Swing thread through invokeLater in setValues.
        for (BarDataset ds: barDatasets) ds.notifyListeners();
    }
}
