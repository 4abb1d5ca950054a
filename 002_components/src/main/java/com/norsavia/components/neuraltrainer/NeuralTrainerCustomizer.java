/*
 * Provides the Swing editor panel for a NeuralTrainer bean: the user picks a model from the names
 * known on disk, edits its training settings in an embedded TrainingConfigPanel, and sets whether
 * the training data file is rotated and how many copies are kept. The constructor builds and lays
 * out the widgets. initializeCustomizer then fills them from the bean. The load button can swap in
 * the stored configuration of the chosen model, working on a background thread. commitChanges
 * validates every input before writing any of it back to the bean. The trainingPanel field is
 * shared: it is replaced by a load and read by commit, so a commit saves whichever panel is
 * currently shown.
 */
package com.norsavia.components.neuraltrainer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.models.ModelCache;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.models.neuralnet.TrainingConfigPanel;
import com.norsavia.models.ui.LoadingModelProgressBar;
import com.norsavia.models.ui.LocaleData;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * The customizer class for the Neural traner GApp component
 * 
 *
 */
public class NeuralTrainerCustomizer extends GAppBeanCustomizer {

    /**
     * Bean being edited, set by initializeCustomizer and written back by commitChanges; it is null
     * until initializeCustomizer has run.
     */
    NeuralTrainer trainer;

    /**
     * 
     * @see GAppBeanCustomizer
     */
    public NeuralTrainerCustomizer() {
        // Only the widgets are created here; they stay empty until initializeCustomizer supplies
        // the bean values.
        initComponents();
    }

    /**
     * Variable declaration
     */
    private ButtonGroup testDataButtons;
    private ButtonGroup batchSizeButtons;
    private JLabel jLabel1;
    private JTextField historyTF;
    private JComboBox modelCombo;
    private JCheckBox rotateCB;
    private JPanel trainingConfigPanel;
    private JButton loadTrainingParamsButton;
    private JLabel historyLabel;
    // End of variables declaration
    TrainingConfigPanel trainingPanel;

    /**
     * This method is called from within the constructorto initialize the form.
     */
    private void initComponents() {

        // Builds every widget and wires the two action handlers; the training settings panel is
        // added later, either from the bean or from a loaded model.
        testDataButtons = new ButtonGroup();
        batchSizeButtons = new ButtonGroup();
        jLabel1 = new JLabel();
        modelCombo = new JComboBox();
        rotateCB = new JCheckBox();
        historyLabel = new JLabel();
        historyTF = new JTextField();

        trainingConfigPanel = new JPanel();
        loadTrainingParamsButton = new JButton();

        jLabel1.setText("Neural Model :");

        rotateCB.setText(
                "Rotate Training Data file after successful training");
        // Toggling rotation enables or disables the history label and field, so the history count
        // can only be edited while rotation is on.
        rotateCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                rotateCBActionPerformed(evt);
            }
        });

        historyLabel.setText(
                "History for Training Data file rotation :");

        // The holder panel is emptied and refilled with a TrainingConfigPanel; a left-aligned
        // FlowLayout shows that child at its preferred size.
        trainingConfigPanel.setRequestFocusEnabled(false);
        trainingConfigPanel.setLayout(new FlowLayout(java.awt.FlowLayout.LEFT));

        loadTrainingParamsButton.setText("Load Training Params");
        loadTrainingParamsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadTrainingParamsButtonActionPerformed(evt);
            }
        });

        // Horizontally, the settings panel spans the full width. The combo box stretches between
        // its label and the load button, and the 0 to 378 gap soaks up spare width beside the
        // rotation rows. Vertically, the rows are the model row, the settings panel at its
        // preferred height, the checkbox, and then the history row.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(trainingConfigPanel,
                                GroupLayout.DEFAULT_SIZE,
                                GroupLayout.DEFAULT_SIZE,
                                Short.MAX_VALUE)
                        .addGroup(
                                layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(layout
                                                .createParallelGroup(
                                                        GroupLayout.Alignment.LEADING)
                                                .addGroup(
                                                        layout.createSequentialGroup()
                                                                .addComponent(jLabel1)
                                                                .addPreferredGap(
                                                                        LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(modelCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addPreferredGap(
                                                                        LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(loadTrainingParamsButton))
                                                .addGroup(layout.createSequentialGroup()
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addGroup(
                                                                        layout.createSequentialGroup()
                                                                                .addComponent(historyLabel)
                                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                                .addComponent(historyTF, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE))
                                                                .addComponent(rotateCB))
                                                        .addGap(0, 378, Short.MAX_VALUE)))
                                        .addContainerGap()));
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                layout.createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(jLabel1)
                                                        .addComponent(modelCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(loadTrainingParamsButton))
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(trainingConfigPanel,
                                                GroupLayout.PREFERRED_SIZE,
                                                GroupLayout.DEFAULT_SIZE,
                                                GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.UNRELATED)
                                        .addComponent(rotateCB)
                                        .addPreferredGap(
                                                LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                layout.createParallelGroup(
                                                        GroupLayout.Alignment.BASELINE)
                                                        .addComponent(historyLabel)
                                                        .addComponent(historyTF,
                                                                GroupLayout.PREFERRED_SIZE,
                                                                GroupLayout.DEFAULT_SIZE,
                                                                GroupLayout.PREFERRED_SIZE))
                                        .addContainerGap(GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)));
    }

    private void rotateCBActionPerformed(ActionEvent evt) {
        updateHistoryFields();
    }

    private void loadTrainingParamsButtonActionPerformed(
            ActionEvent evt) {
        // A missing or empty selection is rejected with localized messages before any loading
        // starts.
        if (modelCombo.getSelectedItem() == null
                || modelCombo.getSelectedItem().toString().equals("")) {
            JOptionPane.showMessageDialog(this, LocaleData.getMessage("nomodelselected"),
                    LocaleData.getMessage("error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
            // The progress window is shown on the calling thread before the worker starts, and the
            // worker's finally block disposes of it whether or not the load succeeds.
            final LoadingModelProgressBar pbar = new LoadingModelProgressBar(null, false,
                    "Loading Model");
            GuiUtilities.placeItAtTheCenterOfTheWindow(pbar);
            pbar.setVisible(true);

            // ModelCache.getModel runs off the event thread so the dialog stays responsive; the
            // selected name is read when the worker runs, not when the button was pressed.
            Thread loadThread = new Thread(() -> {
                try {
                    NeuralNetModel model = (NeuralNetModel) ModelCache.getModel(
                            modelCombo.getSelectedItem().toString());

                    // Widget changes are posted back to the event thread. The old panel is
                    // removed, and a new one is built from the model's stored training
                    // configuration and assigned to trainingPanel, so a later commit saves these
                    // loaded values. revalidate and repaint are needed because the children change
                    // after the panel is already on screen.
                    SwingUtilities.invokeLater(() -> {
                        trainingConfigPanel.removeAll();
                        trainingPanel = new TrainingConfigPanel(model.getTrainingConfig());
                        trainingPanel.setNeuralTrainer();
                        trainingConfigPanel.add(trainingPanel);
                        trainingPanel.setTrainTimeVisible(true);
                        trainingPanel.setVisible(true);
                        trainingConfigPanel.revalidate();
                        trainingConfigPanel.repaint();
                    });
                } catch (Exception loadEx) {
                    // Load failures are reported on the event thread, with the exception message
                    // added to the dialog text.
                    SwingUtilities.invokeLater(() -> {
                        JOptionPane.showMessageDialog(null, "Error loading model: " + loadEx.getMessage(),
                                "Error", JOptionPane.ERROR_MESSAGE);
                        loadEx.printStackTrace(System.err);
                    });
                } finally {
                    pbar.dispose();
                }
            });
            loadThread.start();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Error loading model", "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace();
        }
    }

    /**
     * Keeps the enabled state of the history widgets in step with the checkbox; it is called after
     * loading values and on every toggle.
     */
    private void updateHistoryFields() {

        boolean enable = rotateCB.isSelected();

        historyLabel.setEnabled(enable);
        historyTF.setEnabled(enable);
    }

    @Override
    protected void initializeCustomizer() {

        // The bean must be a NeuralTrainer, or this cast throws.
        trainer = (NeuralTrainer) getBean();

        String[] modelNames = PlatformSettings.GetModelNames();
        // Add the model that currently exists in the bean to the
        // list - even if there is no current model on the disk
        // (this could be a case of a model being loaded, and
        // the current model being deleted.)
        modelNames = TextUtils.AddStringToArrayCheckIgnoreCase(modelNames,
                trainer.getModelName());

        // When the bean has no model name, the combo box is left without a selection, so
        // commitChanges will refuse until the user picks one.
        modelCombo.setModel(new DefaultComboBoxModel(modelNames));
        if (trainer.getModelName() != null
                && !trainer.getModelName().equals(""))
            modelCombo.setSelectedItem(trainer.getModelName());
        else
            modelCombo.setSelectedItem(null);
        // Shows up to 25 model names before the drop-down list scrolls.
        modelCombo.setMaximumRowCount(25);

        // The settings panel starts from the bean's own training configuration; the holder panel
        // is still empty at this point.
        trainingPanel = new TrainingConfigPanel(trainer.getTrainingConfig());
        trainingPanel.setNeuralTrainer();
        trainingConfigPanel.add(trainingPanel);
        trainingPanel.setTrainTimeVisible(true);

        rotateCB.setSelected(trainer.isRotateTrainingFile());
        // The int history count is turned into text for the field.
        historyTF.setText("" + trainer.getTrainingFileRotateHistory());

        // Called after the checkbox is set, so the history widgets start in the right enabled
        // state.
        updateHistoryFields();
    }

    @Override
    public boolean commitChanges() {

        // The name must also map to a model file that exists right now. This rejects a bean model
        // that was kept in the list after its file was deleted.
        if (modelCombo.getSelectedItem() == null || !PlatformSettings.GetModelFileFromName(modelCombo.getSelectedItem().toString())
                .exists()) {
            JOptionPane.showMessageDialog(this, "Select a valid Neural Network Model", "Invalid Model", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // The embedded panel validates its own fields; if it refuses, nothing has yet been written
        // to the bean.
        if (!trainingPanel.commitChanges())
            return false;

        // The default of 10 only matters when rotation is on; if it is off, the value is never
        // used.
        int rotateHistory = 10;

        if (rotateCB.isSelected()) {
            try {
                // Surrounding spaces are trimmed first, so " 7 " gives 7, while "abc" or an empty
                // field shows an error and aborts the commit.
                rotateHistory = Integer.parseInt(historyTF.getText().trim());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(this,
                        "Enter a valid integer for training file rotation history",
                        "Invalid Train file history", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // The bean receives a new TrainingConfig built from the panel's configuration.
        trainer.setTrainingConfig(new TrainingConfig(trainingPanel.getTrainingConfig()));
        trainer.setModelName(modelCombo.getSelectedItem().toString());

        trainer.setRotateTrainingFile(rotateCB.isSelected());
        // The history count is written only when rotation is on, so turning rotation off keeps the
        // bean's previous count.
        if (rotateCB.isSelected()) {
            trainer.setTrainingFileRotateHistory(rotateHistory);
        }

        return true;
    }
}
