package com.norsavia.components.optimizer;

import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.utils.file.CsvFileReader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * Displays Pareto optimization performance data in a GUI. The plot demonstrates
 * performance in terms of a two-dimensional cost function plot with
 * {@code target1} specifying which type of performance metric (selected from
 * the list {@link OptimizationContext#getParetoTargetNames()}) should lie along
 * the plot's X-axis and target2 specifying the metric to be plotted along the
 * Y-axis.
 * 
 * Although in most cases the {@link ParetoDisplay} will be displayed on a UI
 * panel as a plot tab, an instance may be turned into a {@link ChartPanel} for
 * non-UI use as well by using the static method {@link #GetParetoPlot}.
 */
public class ParetoDisplay extends RuntimeViewPanel {
    /**
     * Optimization results to display
     */
    transient ParetoDisplayData paretoDisplayData;

    /**
     * The location of a Pareto {@code .csv} results file that is polled for
     * new results
     */
    File dataFile;

    /**
     * Timer to perform updates
     */
    transient Timer updateTimer = new Timer();

    /**
     * Provides the date and time to be printed at the bottom of the Pareto
     * optimization display
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMMMM d 'at' HH:mm:ss");

    /**
     * The cost function to be plotted along the X-axis
     * 
     * @see OptimizationContext#getParetoTargetNames()
     */
    String target1 = "";

    /**
     * The cost function to be plotted along the Y-axis
     * 
     * @see OptimizationContext#getParetoTargetNames()
     */
    String target2 = "";

    /**
     * True if a change of the selected axes should redraw the plot; cleared
     * while the combo box models are being replaced
     * 
     * @see #updateDisplay
     */
    boolean doUpdateDisplay = true;

    /**
     * A timer task to update the display at fixed intervals while the
     * application is running to reflect new Pareto optimization results
     */
    private class UpdateDisplayTask extends TimerTask {
        /**
         * Runs on the Timer's own thread: once at construction and then every 5000 ms. The update
         * itself is handed to the Swing event thread, which owns the combo boxes, the plot and the
         * target fields. An unchanged file is still re-read and the plot rebuilt each time.
         */
        @Override
        public void run() {
            // dataFile is not final and may be cleared after scheduling. A null file then skips
            // the poll but does not cancel the timer.
            if (dataFile != null) {
                SwingUtilities.invokeLater(ParetoDisplay.this::updateFromFile);
            }
        }
    }

    /**
     * Initialize a {@link ParetoDisplay} panel to display optimization results
     * 
     * @param target1
     *            The cost function to be plotted along the X-axis. This must
     *            match one of the strings returned by a call to
     *            {@link OptimizationContext#getParetoTargetNames()}.
     * @param target2
     *            The cost function to be plotted along the Y-axis. This must
     *            match one of the strings returned by a call to
     *            {@link OptimizationContext#getParetoTargetNames()}.
     */
    public ParetoDisplay(String target1, String target2) {
        super();
        this.target1 = target1;
        this.target2 = target2;
        initComponents();
    }

    /**
     * Initialize a {@link ParetoDisplay} panel to display optimization results
     * read from a Pareto {@code .csv} file, which is re-read every five seconds
     * 
     * @param dataFile
     *            A {@code .csv} file providing performance data from an
     *            optimizer swarm.
     * @param target1
     *            The cost function to be plotted along the X-axis. This must
     *            match one of the strings returned by a call to
     *            {@link OptimizationContext#getParetoTargetNames()}.
     * @param target2
     *            The cost function to be plotted along the Y-axis. This must
     *            match one of the strings returned by a call to
     *            {@link OptimizationContext#getParetoTargetNames()}.
     */
    public ParetoDisplay(File dataFile, String target1, String target2) {
        // Delegating first builds every component, so the timer task started below finds the combo
        // boxes, plot pane and label in place.
        this(target1, target2);
        // Assigned before scheduling, because the first run has zero delay and reads this field.
        this.dataFile = dataFile;
        // With a null file no task is scheduled, but the Timer created at field initialization
        // still exists until close() cancels it.
        if (dataFile != null)
            updateTimer.scheduleAtFixedRate(new UpdateDisplayTask(), 0,
                    5000);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        paretoResultsTab = new JPanel();
        paretoPlotPane = new JPanel();
        jLabel1 = new JLabel();
        lastOptLabel = new JLabel();
        jLabel2 = new JLabel();
        target1ComboBox = new JComboBox<>();
        jLabel3 = new JLabel();
        target2ComboBox = new JComboBox<>();

        // BorderLayout lets each ChartPanel added at CENTER fill the whole pane.
        paretoPlotPane.setLayout(new BorderLayout());

        jLabel1.setText("Pareto optimization last performed on");

        lastOptLabel.setText("      ");

        jLabel2.setText("X-Axis:");

        // Placeholder entries until the first updateDisplay replaces the model with the data's
        // column names. The listener is attached afterwards, so setting the model here does not
        // run the handler.
        target1ComboBox.setModel(new DefaultComboBoxModel<>(
                new String[] { "Target 1", "Target 2" }));
        target1ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                target1ComboBoxActionPerformed(evt);
            }
        });

        jLabel3.setText("Y-Axis");

        target2ComboBox.setModel(new DefaultComboBoxModel<>(
                new String[] { "Target 1", "Target 2" }));
        // Selected before the listener is attached, so the handler does not run and the target
        // fields set by the constructor keep their values instead of the placeholder names.
        target2ComboBox.setSelectedIndex(1);
        target2ComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                target2ComboBoxActionPerformed(evt);
            }
        });

        // The 298-pixel date label and the elastic gap after the Y-axis box (0 up to
        // Short.MAX_VALUE, preferred 198) keep the controls left-aligned while the plot pane spans
        // the full width.
        GroupLayout paretoResultsTabLayout = new GroupLayout(paretoResultsTab);
        paretoResultsTab.setLayout(paretoResultsTabLayout);
        paretoResultsTabLayout
                .setHorizontalGroup(paretoResultsTabLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                paretoResultsTabLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                paretoResultsTabLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.LEADING)
                                                        .addComponent(
                                                                paretoPlotPane,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                Short.MAX_VALUE)
                                                        .addGroup(
                                                                paretoResultsTabLayout
                                                                        .createSequentialGroup()
                                                                        .addGroup(
                                                                                paretoResultsTabLayout
                                                                                        .createParallelGroup(
                                                                                                GroupLayout.Alignment.LEADING)
                                                                                        .addGroup(
                                                                                                paretoResultsTabLayout
                                                                                                        .createSequentialGroup()
                                                                                                        .addComponent(
                                                                                                                jLabel1)
                                                                                                        .addPreferredGap(
                                                                                                                LayoutStyle.ComponentPlacement.RELATED)
                                                                                                        .addComponent(
                                                                                                                lastOptLabel,
                                                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                                                298,
                                                                                                                GroupLayout.PREFERRED_SIZE))
                                                                                        .addGroup(
                                                                                                paretoResultsTabLayout
                                                                                                        .createSequentialGroup()
                                                                                                        .addComponent(
                                                                                                                jLabel2)
                                                                                                        .addPreferredGap(
                                                                                                                LayoutStyle.ComponentPlacement.UNRELATED)
                                                                                                        .addComponent(
                                                                                                                target1ComboBox,
                                                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                                                GroupLayout.PREFERRED_SIZE)
                                                                                                        .addPreferredGap(
                                                                                                                LayoutStyle.ComponentPlacement.UNRELATED)
                                                                                                        .addComponent(
                                                                                                                jLabel3)
                                                                                                        .addPreferredGap(
                                                                                                                LayoutStyle.ComponentPlacement.UNRELATED)
                                                                                                        .addComponent(
                                                                                                                target2ComboBox,
                                                                                                                GroupLayout.PREFERRED_SIZE,
                                                                                                                GroupLayout.DEFAULT_SIZE,
                                                                                                                GroupLayout.PREFERRED_SIZE)))
                                                                        .addGap(0,
                                                                                198,
                                                                                Short.MAX_VALUE)))
                                        .addContainerGap()));
        // Vertically only the plot pane absorbs extra height (preferred 653), keeping the axis
        // selectors at the top and the date line at the bottom.
        paretoResultsTabLayout
                .setVerticalGroup(paretoResultsTabLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                paretoResultsTabLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                paretoResultsTabLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel2)
                                                        .addComponent(
                                                                target1ComboBox,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(jLabel3)
                                                        .addComponent(
                                                                target2ComboBox,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                GroupLayout.PREFERRED_SIZE))
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(paretoPlotPane,
                                                GroupLayout.DEFAULT_SIZE, 653,
                                                Short.MAX_VALUE)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                paretoResultsTabLayout
                                                        .createParallelGroup(
                                                                GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel1)
                                                        .addComponent(
                                                                lastOptLabel))
                                        .addContainerGap()));

        // The 743 by 737 gaps only set a preferred size; the results tab stretches to fill this
        // panel both ways.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0,
                        743, Short.MAX_VALUE)
                .addGroup(
                        layout.createParallelGroup(
                                GroupLayout.Alignment.LEADING).addComponent(
                                paretoResultsTab, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
        layout.setVerticalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING).addGap(0,
                        737, Short.MAX_VALUE)
                .addGroup(
                        layout.createParallelGroup(
                                GroupLayout.Alignment.LEADING).addComponent(
                                paretoResultsTab, GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
    }

    /**
     * Updates the cost function plotted along the X-axis
     * 
     * @param evt
     *            Swing event
     */
    private void target1ComboBoxActionPerformed(ActionEvent evt) {
        // The previous value is kept so it can be handed to the Y-axis box if both would otherwise
        // show the same metric.
        String oldTarget = target1;
        target1 = (String) target1ComboBox.getSelectedItem();

        // Choosing for X the metric already on Y swaps them, and Y takes the old X. That selection
        // fires the Y handler, which finds no clash and stops. While doUpdateDisplay is set, both
        // handlers redraw, so a swap rebuilds the plot twice.
        if (target1.equals((String) target2ComboBox.getSelectedItem()))
            target2ComboBox.setSelectedItem(oldTarget);

        // Cleared while updateDisplay replaces the models, so reselecting items there does not
        // call updateDisplay again.
        if (doUpdateDisplay) {
            updateDisplay(paretoDisplayData);
        }
    }

    /**
     * Updates the cost function plotted along the Y-axis
     * 
     * @param evt
     *            Swing event
     */
    private void target2ComboBoxActionPerformed(ActionEvent evt) {
        String oldTarget = target2;
        target2 = (String) target2ComboBox.getSelectedItem();

        // Compares X with the new Y selection; on a clash X takes the previous Y, mirroring the X
        // handler.
        if (target1.equals((String) target2ComboBox.getSelectedItem()))
            target1ComboBox.setSelectedItem(oldTarget);

        if (doUpdateDisplay) {
            updateDisplay(paretoDisplayData);
        }
    }

    /**
     * Updates the plot with new Pareto Optimization data. This is done
     * automatically by the Timer when a data file is given, but this can also
     * be called externally. Passing {@code null} clears the plot.
     * 
     * @param data
     *            The data to update the display with
     */
    public void updateDisplay(ParetoDisplayData data) {
        // Kept so later axis changes from the combo boxes can redraw the same data.
        this.paretoDisplayData = data;

        // Null leaves the axis selectors as they are and only empties the plot pane.
        if (paretoDisplayData == null) {
            paretoPlotPane.removeAll();
            paretoPlotPane.revalidate();
            paretoPlotPane.repaint();
        } else {
            // The setSelectedItem calls below fire the action handlers. With this flag false they
            // still assign and swap target1 and target2, but do not redraw. It must be true again
            // before returning, or user selections would never redraw.
            doUpdateDisplay = false;

            // Both boxes list exactly the data's column names, so any name picked in them is one
            // getDataSet can find.
            target1ComboBox
                    .setModel(new DefaultComboBoxModel<>(data.names));
            // The plot below is drawn from the target1 and target2 fields as the handlers leave
            // them, which can differ from their values before this call.
            target1ComboBox.setSelectedItem(target1);

            target2ComboBox
                    .setModel(new DefaultComboBoxModel<>(data.names));
            target2ComboBox.setSelectedItem(target2);

            doUpdateDisplay = true;

            // Without this, the previous ChartPanel would stay a child of the pane alongside the
            // new one.
            paretoPlotPane.removeAll();
            // 16 is the marker diameter in pixels: the chosen solution becomes a 16-pixel square
            // and front points become 8-pixel circles.
            paretoPlotPane.add(
                    GetParetoPlot(paretoDisplayData, target1, target2, 16),
                    BorderLayout.CENTER);
            // The child list changed after layout, so revalidate lays it out again before repaint
            // draws it.
            paretoPlotPane.revalidate();
            paretoPlotPane.repaint();
        }
    }

    /**
     * Creates a {@link ChartPanel} for a Pareto plot of the given
     * {@link ParetoDisplayData}. The display data may be obtained either from
     * a {@link MOSwarm} using its {@link OptimizationContext} or from a Pareto
     * optimization {@code .csv} file saved to disk.
     * 
     * @param paretoDisplayData
     *            The Pareto optimization data to plot
     * @param target1
     *            The cost function to be plotted along the X-axis. This must
     *            match one of the strings returned by a call to
     *            {@link OptimizationContext#getParetoTargetNames()}.
     * @param target2
     *            The cost function to be plotted along the Y-axis. This must
     *            match one of the strings returned by a call to
     *            {@link OptimizationContext#getParetoTargetNames()}.
     * @param markerDiameter
     *            The diameter of each point's printed representation in pixels
     * @return A UI panel supplied with a JFreeChart object that provides
     *         real-time drawing functionality for the plot object
     */
    public static ChartPanel GetParetoPlot(
            ParetoDisplayData paretoDisplayData, String target1,
            String target2, int markerDiameter) {
        // Series 0 is the chosen solution and series 1 the whole front, in the order getDataSet
        // adds them. The shape indices below depend on that order.
        XYSeriesCollection dataSet = paretoDisplayData.getDataSet(target1,
                target2);
        // The axis labels are the metric names themselves, and the chart has no title.
        JFreeChart chart = ChartFactory.createScatterPlot("", target1, target2,
                dataSet);
        // Shapes are placed relative to each data point, so an offset of minus half the size
        // centres them. With 16, delta is 8: the circle is at (-4,-4) with size 8, and the square
        // at (-8,-8) with size 16. markerDiameter / 2 is integer division, so odd diameters round
        // the circle size down.
        double delta = markerDiameter / 2.0;
        // With two series the small circle goes to the front (series 1); with a single series it
        // goes to series 0.
        chart.getXYPlot()
                .getRenderer()
                .setSeriesShape(dataSet.getSeriesCount() > 1 ? 1 : 0,
                        new Ellipse2D.Double(-delta / 2.0, -delta / 2.0,
                                markerDiameter / 2, markerDiameter / 2));
        // The chosen solution gets a square twice the circle's width, so it stands out over its
        // own point in the front series.
        if (dataSet.getSeriesCount() > 1)
            chart.getXYPlot()
                    .getRenderer()
                    .setSeriesShape(0,
                            new Rectangle2D.Double(-delta, -delta,
                                    markerDiameter, markerDiameter));

        // A lone series is painted blue; with two series the renderer's default colours apply.
        if (dataSet.getSeriesCount() == 1)
            chart.getXYPlot().getRenderer().setSeriesPaint(0, Color.blue);

        return new ChartPanel(chart);
    }

    /**
     * Updates the plot with new Pareto Optimization data stored in .csv format
     * at {@link #dataFile}.
     */
    private void updateFromFile() {
        // A missing file clears the plot but leaves the last timestamp label unchanged.
        if (dataFile != null && dataFile.exists()) {
            try {
                String[] cols = null;
                // This reader only supplies the header names. It is closed before loadDataSet
                // reads the file again for those columns.
                try (CsvFileReader reader = new CsvFileReader(dataFile
                        .getAbsolutePath())) {
                    cols = reader.getColumnNames();
                }
                double[][] data = CsvFileReader.loadDataSet(dataFile, cols,
                        false);
                // A header with no rows gives an empty array. That clears the plot instead of
                // building display data, since getDataSet needs at least one row for the chosen
                // solution.
                if (data.length > 0) {
                    updateDisplay(new ParetoDisplayData(cols, data));
                    // Shows when the file was last written, not when it was polled, as full month
                    // name, day and 24-hour time.
                    lastOptLabel.setText(dateFormat.format(new Date(dataFile
                            .lastModified())));
                } else {
                    updateDisplay(null);
                }
            } catch (Exception ex) {
                // Catching every exception keeps a bad file from ending as an uncaught exception
                // on the event thread; the next poll reads the file again.
                updateDisplay(null);
                lastOptLabel.setText("");
                System.err.println("error updating Pareto results from file "
                        + dataFile.getAbsolutePath());
                ex.printStackTrace(System.err);
            }
        } else
            updateDisplay(null);
    }

    /**
     * Sets the metrics to be plotted along the X- and Y-axes for the plot as a
     * pair of {@link String}s that match elements of the
     * {@link OptimizationContext#getParetoTargetNames} string array
     * 
     * @param target1
     *            The cost function to be mapped to the plot's X-axis
     * @param target2
     *            The cost function to be mapped to the plot's Y-axis
     */
    public void setTargets(String target1, String target2) {
        // Only stores the names. The combo boxes and the plot follow on the next updateDisplay.
        this.target1 = target1;
        this.target2 = target2;
    }

    @Override
    public void close() {
        // Timer() starts a non-daemon thread for every instance, even without a data file.
        // cancel() ends it and drops pending polls, and this timer cannot be scheduled again.
        updateTimer.cancel();
    }

    private JComboBox<String> target1ComboBox;
    private JComboBox<String> target2ComboBox;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel lastOptLabel;
    private JPanel paretoResultsTab;
    private JPanel paretoPlotPane;

}
