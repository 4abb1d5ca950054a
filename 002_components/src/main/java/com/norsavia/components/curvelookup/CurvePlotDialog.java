/*
 * Shows a dialog that plots a curve together with sample points using JFreeChart. The constructor
 * builds the Swing form, wraps the curve and samples in the inner XYDataset and hands that dataset
 * to a scatter chart, whose renderer is then set to draw the second series as a line. The dataset
 * computes the curve series on demand: each y request evaluates the curve at an evenly spaced x
 * and clamps the result to the given y range, while the sample series reads the point array
 * directly. Pressing Close or closing the window disposes the dialog.
 */
package com.norsavia.components.curvelookup;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.DomainOrder;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.general.DatasetChangeListener;
import org.jfree.data.general.DatasetGroup;
import org.jfree.data.xy.XYDataset;

public class CurvePlotDialog extends JDialog {

    /** Creates new form CurvePlotDialog */
    public CurvePlotDialog(Window parent, Curve curve, Point2D.Double[] samples, double minX, double maxX, double minY, double maxY) {
        // Document modality blocks input to the other windows in the parent's document hierarchy
        // while this dialog is showing.
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);

        // Must run before the chart is added, because it creates plotPanel, which is null until
        // then.
        initComponents();

        // No values are copied here; the chart queries the curve and the sample array each time it
        // reads the dataset.
        XYDataset curveDataset = new CurveDataset(curve, samples, minX, maxX, minY, maxY);

        JFreeChart chart = ChartFactory.createScatterPlot(
            "Curve",                     // Title
            "X",                       // X-Axis label
            "Y",                       // Y-Axis label
            curveDataset,                   // Dataset
            PlotOrientation.VERTICAL,        // Plot orientation
            true,                        // Show legend
            true,                        // Use tooltips
            false                        // Configure chart to generate URLs?
        );

        XYPlot plot = (XYPlot) chart.getPlot();

        // One dataset holds both series: the scatter renderer draws the curve series as a line.
        XYLineAndShapeRenderer curveRenderer = (XYLineAndShapeRenderer) plot.getRenderer();
        // Series 1 is the "Curve" series (see getSeriesKey), so only the curve is joined by lines
        // and drawn without point markers; series 0 keeps its scatter shapes.
        curveRenderer.setSeriesLinesVisible(1, true);
        curveRenderer.setSeriesShapesVisible(1, false);

        ChartPanel chartPanel = new ChartPanel(chart);

        // plotPanel uses BorderLayout, so the chart fills whatever space the GroupLayout gives the
        // panel.
        plotPanel.add(chartPanel, BorderLayout.CENTER);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        plotPanel = new JPanel();
        closeButton = new JButton();

        // Disposing rather than hiding releases the dialog's window resources, which is the same
        // thing the Close button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        plotPanel.setLayout(new java.awt.BorderLayout());

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(plotPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(331, Short.MAX_VALUE)
                .addComponent(closeButton)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(plotPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(closeButton)
                .addContainerGap())
        );

        // Sizes the dialog to its preferred layout before the chart panel is added in the
        // constructor.
        pack();
    }

    private void closeButtonActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

    
    /**
     * Read-only dataset with two series: 0 is the given sample points and 1 is the curve, sampled
     * at 1000 points across [xMin, xMax).
     */
    class CurveDataset implements XYDataset {
        Curve curve;
        double xMin;
        double xMax;
        double yMin;
        double yMax;
        Point2D.Double[] samples;

        Number[] xValues = null;
        Number[] yValues = null;
        
        public CurveDataset(Curve curve, Point2D.Double[] samples, double xMin, double xMax, double yMin, double yMax) {
            this.curve = curve;
            this.xMin = xMin;
            this.xMax = xMax;
            this.yMin = yMin;
            this.yMax = yMax;
            this.samples = samples;
        }

        @Override
        public DomainOrder getDomainOrder() {
            return DomainOrder.NONE;
        }

        @Override
        public synchronized int getItemCount(int series) {

            // Any index other than 0 is treated as the curve series.
            if(series == 0) {
                return samples.length;
            }
            else {
                // The curve series always has 1000 points, whatever the x span is.
                return 1000;
            }
        }

        @Override
        public synchronized Number getX(int series, int item) {
            if(series == 0) {
                return samples[item].x;
            }
            else {
                // Step is the span divided by 1000, so the item index runs from xMin toward xMax;
                // e.g. xMin 0 and xMax 10 give x = 5.0 for item 500.
                return xMin + item * (xMax - xMin)/1000.0;
            }
        }


        @Override
        public synchronized Number getY(int series, int item) {
            if(series == 0) {
                return samples[item].y;
            }
            else {
                // Same x formula as getX, so each y matches its x. The curve is evaluated anew on
                // every call.
                double xVal = xMin + item * (xMax - xMin)/1000.0;
                double yVal = curve.lookup(xVal);
                // Clamps the curve to the plot's y range; e.g. with yMin 0 and yMax 100, a lookup
                // of 130 is drawn at 100 and a lookup of -5 at 0.
                if(yVal < yMin) return yMin;
                else if(yVal > yMax) return yMax;
                else return yVal;
            }
        }

        @Override
        public double getXValue(int series, int item) {
            return getX(series, item).doubleValue();
        }

        @Override
        public double getYValue(int series, int item) {
            return getY(series, item).doubleValue();
        }

        @Override
        public synchronized int getSeriesCount() {
            return 2;
        }

        @Override
        public synchronized Comparable getSeriesKey(int i) {
            return i == 0 ? "Samples" : "Curve";	
        }

        @Override
        public synchronized int indexOf(Comparable cmprbl) {
            // Any key other than "Samples", including unknown keys, maps to series 1.
            if(cmprbl.equals("Samples"))
                return 0;
            else
                return 1;
        }

        /**
         * Listeners are held in insertion order; duplicates are kept, and remove drops only the
         * first match.
         */
        ArrayList<DatasetChangeListener> listeners = new ArrayList<DatasetChangeListener>();
        @Override
        public synchronized void addChangeListener(DatasetChangeListener dl) {
            listeners.add(dl);
        }

        @Override
        public synchronized void removeChangeListener(DatasetChangeListener dl) {
            listeners.remove(dl);
        }
        
        /**
         * Gives each registered listener its own event, with this dataset as both the source and
         * the changed dataset. Unlike the other members, this method is not synchronized.
         */
        void notifyListeners() {
            for(DatasetChangeListener l : listeners) {
                l.datasetChanged(new DatasetChangeEvent(this ,this));
            }
        }

        @Override
        public synchronized DatasetGroup getGroup() {
            // The dataset keeps no group, and setGroup discards its argument.
            return null;
        }

        @Override
        public synchronized void setGroup(DatasetGroup dg) {
        }

    }

    private JButton closeButton;
    private JPanel plotPanel;
}
