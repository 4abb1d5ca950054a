/*
 * Provides a Swing window for trying an MPC optimization on a named model. The constructor fills
 * the form from a TestConfig. Pressing Optimize writes every field back into that same TestConfig
 * object, builds a SISOModel and an OptimizationContext from it, and runs a PSO Swarm on a
 * background thread. While the swarm runs, the same button reads Cancel and stops it. When the
 * worker finishes, it queues updateResults on the Swing event thread, which charts the best input
 * found against the model's predicted output.
 */
package com.norsavia.components.sisompc;

import com.norsavia.models.FOPDT.FOPDTModel;
import com.norsavia.models.FOPDT.SISOModel;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.optimizers.pso.PSOSettings;
import com.norsavia.optimizers.pso.Swarm;
import com.norsavia.optimizers.pso.visualize.PSOSettingsDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class SISOMpcTestDialog extends JFrame {


    /**
     * Kept from the constructor for every run: modelName is looked up again in ModelCache on each
     * Optimize press, and timeSteps go unchanged into each new OptimizationContext.
     */
    String modelName;
    int[] timeSteps;
    TestConfig testConfig;
    PSOSettings psoSettings;

    // Constructs a new frame that is initially invisible.
    public SISOMpcTestDialog(String modelName, int[] timeSteps, PSOSettings psoSettings, TestConfig testConfig) {
        setTitle("MPC Test");
        // Usable while the modal dialog of the customizer that opened it is showing.
        setModalExclusionType(java.awt.Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
        this.modelName = modelName;
        this.timeSteps = timeSteps;
        this.psoSettings = psoSettings;
        this.testConfig = testConfig;

        // initComponents must run before the setText calls below, because they use the fields it
        // creates and would otherwise throw NullPointerException.
        initComponents();


        // String concatenation shows each double in Java's default form, for example 0.5 as "0.5"
        // and zero as "0.0"; runButtonActionPerformed parses the text back with
        // Double.parseDouble.
        mvValTF.setText("" + testConfig.getMvSteadyState());
        mvDeadbandTF.setText("" + testConfig.getMvDeadband());
        mvROCTF.setText("" + testConfig.getMvMaxRateOfChange());
        mvMinTF.setText("" + testConfig.getMvControlMin());
        mvMaxTF.setText("" + testConfig.getMvControlMax());

        cvValTF.setText("" + testConfig.getCvSteadyState());
        // The stored target type is used directly as the combo index, so it must be from -1 to 4
        // for the five entries set in initComponents; any other value makes JComboBox throw
        // IllegalArgumentException.
        cvObjTypeCB.setSelectedIndex(testConfig.getCvTargetType());

        cvObjParam1TF.setText("" + testConfig.getCvObjParam1());
        cvObjParam2TF.setText("" + testConfig.getCvObjParam2());


        // The bar is visible only between starting a swarm thread in runButtonActionPerformed and
        // the updateResults call that hides it again.
        optProgressBar.setVisible(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // The left half of the split pane holds the MV and CV forms and the two buttons. The right
        // half is an empty panel that updateResults fills with a chart.
        jSplitPane1 = new JSplitPane();
        jPanel1 = new JPanel();
        jPanel3 = new JPanel();
        jLabel1 = new JLabel();
        mvValTF = new JTextField();
        jLabel2 = new JLabel();
        mvDeadbandTF = new JTextField();
        jLabel3 = new JLabel();
        mvMinTF = new JTextField();
        jLabel4 = new JLabel();
        mvMaxTF = new JTextField();
        jLabel5 = new JLabel();
        mvROCTF = new JTextField();
        jPanel4 = new JPanel();
        jLabel6 = new JLabel();
        cvObjTypeCB = new JComboBox<String>();
        jLabel7 = new JLabel();
        cvObjParam1TF = new JTextField();
        jLabel8 = new JLabel();
        cvObjParam2TF = new JTextField();
        jLabel9 = new JLabel();
        cvValTF = new JTextField();
        runButton = new JButton();
        optProgressBar = new JProgressBar();
        optSettingsB = new JButton();
        chartPanel = new JPanel();

        // DISPOSE_ON_CLOSE releases only this window when it closes, not the whole application.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new Dimension(800, 400));

        // The left form starts 300 pixels wide; the divider can still be dragged.
        jSplitPane1.setDividerLocation(300);
        jSplitPane1.setDividerSize(5);

        jPanel3.setBorder(BorderFactory.createTitledBorder("Manipulated Variable"));

        jLabel1.setText("Steady State Value :");

        jLabel2.setText("Deadband :");

        jLabel3.setText("Control Min :");

        jLabel4.setText("Control Max :");

        jLabel5.setText("Max Rate of Change :");

        // The horizontal groups place labels in one column and text fields in the next. The
        // vertical groups pair each label with its field on a shared baseline, in the same order.
        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
                jPanel3Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jLabel1)
                                        .addComponent(jLabel2)
                                        .addComponent(jLabel3)
                                        .addComponent(jLabel4)
                                        .addComponent(jLabel5))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(mvValTF)
                                        .addComponent(mvDeadbandTF)
                                        .addComponent(mvMinTF)
                                        .addComponent(mvMaxTF)
                                        .addComponent(mvROCTF)))
        );
        jPanel3Layout.setVerticalGroup(
                jPanel3Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(mvValTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(mvDeadbandTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel3)
                                        .addComponent(mvMinTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel4)
                                        .addComponent(mvMaxTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel5)
                                        .addComponent(mvROCTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );

        jPanel4.setBorder(BorderFactory.createTitledBorder("Controlled Variable"));

        jLabel6.setText("Objective Type :");

        // The index of each entry is the target type stored in TestConfig: 0 None, 1 Maximize, 2
        // Minimize, 3 Setpoint, 4 Range. Reordering these entries would change the meaning of
        // stored configs and of the checks in runButtonActionPerformed.
        cvObjTypeCB.setModel(new DefaultComboBoxModel<String>(
                new String[]{"None", "Maximize", "Minimize", "Setpoint", "Range"
                }));

        jLabel7.setText("Objective Parameter 1 :");

        jLabel8.setText("Objective Parameter 2 :");

        jLabel9.setText("Steady State Value :");

        // Unlike the MV panel, the CV steady-state row is its own sequential group across the full
        // width. It sits above the objective rows instead of sharing their label column.
        GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
        jPanel4.setLayout(jPanel4Layout);
        jPanel4Layout.setHorizontalGroup(
                jPanel4Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                                .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(jLabel6)
                                        .addComponent(jLabel7)
                                        .addComponent(jLabel8))
                                .addGap(6, 6, 6)
                                .addGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(cvObjTypeCB, 0, 171, Short.MAX_VALUE)
                                        .addComponent(cvObjParam1TF)
                                        .addComponent(cvObjParam2TF)))
                        .addGroup(jPanel4Layout.createSequentialGroup()
                                .addComponent(jLabel9)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(cvValTF))
        );
        jPanel4Layout.setVerticalGroup(
                jPanel4Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel4Layout.createSequentialGroup()
                                .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel9)
                                        .addComponent(cvValTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel6)
                                        .addComponent(cvObjTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel7)
                                        .addComponent(cvObjParam1TF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(jPanel4Layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jLabel8)
                                        .addComponent(cvObjParam2TF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        runButton.setText("Optimize");
        // One listener serves both starting and cancelling; runButtonActionPerformed tells them
        // apart by the button text.
        runButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                runButtonActionPerformed(evt);
            }
        });

        // No value is ever set on the bar in this class, so it runs in indeterminate mode and only
        // signals that a run is active.
        optProgressBar.setIndeterminate(true);

        optSettingsB.setText("Optimizer Settings");
        optSettingsB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                optSettingsBActionPerformed(evt);
            }
        });

        // The progress bar and run button share the bottom row, pushed to opposite ends by a
        // stretchable gap. The settings button sits on its own row above them.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(optProgressBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(runButton)
                                .addContainerGap())
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(optSettingsB)
                                .addGap(0, 0, Short.MAX_VALUE))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(optSettingsB)
                                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(runButton, Alignment.TRAILING)
                                        .addComponent(optProgressBar, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addContainerGap())
        );

        jSplitPane1.setLeftComponent(jPanel1);

        // BorderLayout lets the ChartPanel that updateResults adds at CENTER fill the whole right
        // side.
        chartPanel.setLayout(new BorderLayout());
        jSplitPane1.setRightComponent(chartPanel);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jSplitPane1)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 355, Short.MAX_VALUE)
        );

        // pack sizes the window to the preferred sizes of the layout, no smaller than the 800 by
        // 400 minimum set above.
        pack();
    }

    /**
     * Either cancels the run in progress or starts a new one. Fields are written into testConfig
     * one at a time, so if the third one fails to parse, the first two are already stored. Any
     * parse or model error lands in the outer catch and is shown in a dialog, and no thread is
     * started.
     */
    private void runButtonActionPerformed(ActionEvent evt) {
        // The button text is the only record of whether a run is active. It becomes Cancel after
        // the thread starts and goes back to Optimize only in updateResults.
        if (runButton.getText().equals("Cancel")) {
            try {
                // Nothing is reset here. The button and progress bar change back only when
                // updateResults runs after the worker thread ends, and the early return keeps a
                // second run from starting.
                optimizer.stop();
                swarmThread.interrupt();
            } catch (Exception ex) {
                // A failure while stopping is only printed, so the window keeps showing Cancel.
                ex.printStackTrace(System.err);
            }
            return;
        }

        try {
            // Empty or non-numeric text makes Double.parseDouble throw NumberFormatException,
            // which the outer catch reports as an optimizer error.
            testConfig.setMvSteadyState(Double.parseDouble(mvValTF.getText()));
            testConfig.setMvDeadband(Double.parseDouble(mvDeadbandTF.getText()));
            testConfig.setMvMaxRateOfChange(Double.parseDouble(mvROCTF.getText()));
            testConfig.setMvControlMin(Double.parseDouble(mvMinTF.getText()));
            testConfig.setMvControlMax(Double.parseDouble(mvMaxTF.getText()));

            testConfig.setCvSteadyState(Double.parseDouble(cvValTF.getText()));
            testConfig.setCvTargetType(cvObjTypeCB.getSelectedIndex());

            // Target types follow the combo box order: 3 = Setpoint, 4 = Range
            double cvObjVal1 = 0.0, cvObjVal2 = 0.0;
            // Parameters that the chosen type does not use are not parsed and are stored as 0.0,
            // so those fields may hold any text. For example, with Setpoint (3) only parameter 1
            // is read, and parameter 2 is saved as 0.0.
            if (testConfig.getCvTargetType() == 3 ||
                    testConfig.getCvTargetType() == 4)
                cvObjVal1 = Double.parseDouble(cvObjParam1TF.getText());
            if (testConfig.getCvTargetType() == 4)
                cvObjVal2 = Double.parseDouble(cvObjParam2TF.getText());
            testConfig.setCvObjParam1(cvObjVal1);
            testConfig.setCvObjParam2(cvObjVal2);

            // Only an FOPDTModel is accepted; a null result also fails the instanceof test and is
            // reported through the catch below.
            IModel mdl = ModelCache.getModel(modelName);
            if (!(mdl instanceof FOPDTModel))
                throw new Exception("Model " + modelName + " not a MPC model");

            // A fresh SISOModel is built from the cached model's configuration on every run, and
            // the steady state is set on this new object rather than on the cached model object.
            SISOModel sisoModel = new SISOModel(((FOPDTModel) mdl).getModelConfig());

            // The current wall-clock time in milliseconds is passed together with the MV and CV
            // steady-state values taken from the form.
            sisoModel.setSteadyState(System.currentTimeMillis(), testConfig.getMvSteadyState(), testConfig.getCvSteadyState());

            // The context takes the MV values in this order: steady state, deadband, max rate of
            // change, min, max. Then come the CV steady state, target type and the two objective
            // parameters. This differs from the order of the text fields on screen.
            optContext = new OptimizationContext(sisoModel, timeSteps, testConfig.getMvSteadyState(), testConfig.getMvDeadband(),
                    testConfig.getMvMaxRateOfChange(), testConfig.getMvControlMin(), testConfig.getMvControlMax(), testConfig.getCvSteadyState(),
                    testConfig.getCvTargetType(), testConfig.getCvObjParam1(), testConfig.getCvObjParam2());

            // optimizer and optContext are fields so that Cancel and updateResults can reach the
            // run in progress. They are replaced on each Optimize press.
            optimizer = new Swarm(optContext, null, psoSettings, null);

            // The swarm runs off the event thread so the window stays responsive. An Exception
            // from run is kept as optErrorMessage, and after run returns or throws an Exception,
            // updateResults is queued back on the event thread.
            swarmThread = new Thread(() -> {
                try {
                    // Cleared at the start of each run so an error from an earlier run is not
                    // shown again.
                    optErrorMessage = null;
                    optimizer.run();
                } catch (Exception ex) {
                    optErrorMessage = ex.getLocalizedMessage();
                    ex.printStackTrace(System.err);
                }
                SwingUtilities.invokeLater(this::updateResults);
            });
            swarmThread.start();

            // These change only after start returns; if anything above throws, the button still
            // reads Optimize and the bar stays hidden.
            optProgressBar.setVisible(true);
            runButton.setText("Cancel");

        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, "Error running optimizer: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Edits the same psoSettings object that each new Swarm receives, so changes apply from the
     * next Optimize press.
     */
    private void optSettingsBActionPerformed(ActionEvent evt) {
        PSOSettingsDialog dialog = new PSOSettingsDialog(this, psoSettings);
        dialog.setVisible(true);
    }

    /**
     * Transient so these run-time objects are left out if the frame is serialized, which JFrame
     * allows.
     */
    private transient OptimizationContext optContext;
    private transient Swarm optimizer;
    private transient Thread swarmThread;
    /**
     * Set by the worker thread and read by updateResults on the event thread. null means the last
     * run ended without an exception.
     */
    String optErrorMessage = null;

    private JPanel chartPanel;
    private JTextField cvObjParam1TF;
    private JTextField cvObjParam2TF;
    private JComboBox<String> cvObjTypeCB;
    private JTextField cvValTF;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JSplitPane jSplitPane1;
    private JTextField mvDeadbandTF;
    private JTextField mvMaxTF;
    private JTextField mvMinTF;
    private JTextField mvROCTF;
    private JTextField mvValTF;
    private JProgressBar optProgressBar;
    private JButton optSettingsB;
    private JButton runButton;
    // End of variables declaration

    private void updateResults() {
        // The button and bar are reset before anything else, so the window is ready for another
        // run even if charting below fails or an error is shown.
        runButton.setText("Optimize");
        optProgressBar.setVisible(false);

        if (optErrorMessage != null) {
            JOptionPane.showMessageDialog(this, "Error running optimizer: " + optErrorMessage, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {

            // The model and time steps come from the context built for the run that just ended.
            SISOModel model = optContext.getSISOModel();
            long[] trajTimeSteps = optContext.getTrajectorTimeSteps();

            // The swarm's best position is passed to the model as the input sequence to predict
            // the output at the same time steps. Both arrays are then charted against
            // trajTimeSteps.
            double[] optInput = optimizer.getBestPos();
            double[] optOutput = model.predict(trajTimeSteps, optInput);


            // Chart the optimized input with the predicted output on a second axis
            XYDataset inDataset = createXYDataset("Input", trajTimeSteps, optInput);
            // A step chart holds each input value flat until the next time point. The empty
            // strings leave the title blank and the axis labels to be set below, and the booleans
            // turn on the legend and tooltips but not URLs.
            JFreeChart chart = ChartFactory.createXYStepChart("", "", "", inDataset,
                    PlotOrientation.VERTICAL, true, true, false);

            XYDataset outDataset = createXYDataset("Output", trajTimeSteps, optOutput);
            XYPlot plot = (XYPlot) chart.getPlot();
            // Axis 0 is the one the step chart created for the input dataset.
            ValueAxis axis = plot.getRangeAxis(0);
            axis.setLabel("Input");

            // DateAxis treats the long x values as milliseconds since the epoch and labels them as
            // dates or times.
            DateAxis timeAxis = new DateAxis("Time");
            plot.setDomainAxis(timeAxis);

            // The output goes in dataset slot 1 with its own line renderer without point shapes.
            // mapDatasetToRangeAxis ties it to a second, auto-ranged axis so input and output keep
            // separate scales.
            plot.setDataset(1, outDataset);
            XYLineAndShapeRenderer outRenderer = new XYLineAndShapeRenderer();
            outRenderer.setSeriesShapesVisible(0, false);
            plot.setRenderer(1, outRenderer);
            ValueAxis outAxis = new NumberAxis("Output");
            outAxis.setAutoRange(true);
            plot.setRangeAxis(1, outAxis);
            plot.mapDatasetToRangeAxis(1, 1);

            ChartPanel chPanel = new ChartPanel(chart);

            // removeAll drops the previous run's chart before the new one is added, and revalidate
            // makes the layout pick up the change.
            chartPanel.removeAll();
            chartPanel.add(chPanel, BorderLayout.CENTER);
            this.revalidate();


        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(this, "Error running optimizer: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Creates an XY dataset holding a single series built from the given times and values.
     */
    private static XYDataset createXYDataset(String name, long[] timeVals, double[] values) {
        // One dataset per call, holding exactly one series.
        XYSeriesCollection dataset = new XYSeriesCollection();


        // autoSort false keeps the points in the given order, and true allows two points with the
        // same time. The loop count comes from values.length, so with 10 values and only 8 times,
        // the access at index 8 throws ArrayIndexOutOfBoundsException.
        XYSeries inSeries = new XYSeries(name, false, true);
        for (int i = 0; i < values.length; i++)
            inSeries.add(timeVals[i], values[i]);

        // add the series to the dataset...
        dataset.addSeries(inSeries);


        return dataset;
    }


}
