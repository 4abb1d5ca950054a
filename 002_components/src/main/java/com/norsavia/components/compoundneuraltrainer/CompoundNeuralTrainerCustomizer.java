/*
 * A Swing editor for a CompoundNeuralTrainer bean. It offers the models whose files hold a
 * CompoundNeuralModel, the trainer's TrainingConfig values as text fields and check boxes, and the
 * rotation settings for the training file. initializeCustomizer fills the controls from the bean,
 * using a default TrainingConfig when the bean has none. updateEnabled greys out fields whose
 * check box is off. commitChanges checks the entries one by one, shows an error dialog and returns
 * false at the first bad one, and writes to the bean only when all of them pass.
 */
package com.norsavia.components.compoundneuraltrainer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.models.ModelFile;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.neuralnet.TrainingConfig;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExtFileChooser;

import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * CompoundNeuralTrainer customizer: the compound neural model, the training settings the trainer
 * gives the model for its run (training file, test share, epochs, auto-stop) and the rotation of
 * the training file. Nothing reaches the bean before commitChanges.
 */
public class CompoundNeuralTrainerCustomizer extends GAppBeanCustomizer {
	private JLabel modelLabel;
	private JComboBox<String> modelCombo;
	private JLabel trainFileLabel;
	private JTextField trainFileTF;
	private JButton browseButton;
	private JLabel testPercentLabel;
	private JTextField testPercentTF;
	private JLabel maxEpochsLabel;
	private JTextField maxEpochsTF;
	private JCheckBox autoStopCB;
	private JTextField autoStopDecreaseTF;
	private JLabel autoStopIterationsLabel;
	private JTextField autoStopIterationsTF;
	private JCheckBox rotateCB;
	private JLabel historyLabel;
	private JTextField historyTF;
	private JPanel infoPanel;
	private JScrollPane infoScrollPane;
	private JTextArea infoTextArea;

	public CompoundNeuralTrainerCustomizer() {
		initComponents();
	}

	/**
	 * Only builds, wires and lays out the controls; no bean values are read here.
	 */
	private void initComponents() {
		modelLabel = new JLabel("Compound Neural Model :");
		modelCombo = new JComboBox<>();
		trainFileLabel = new JLabel("Training Data File :");
		trainFileTF = new JTextField();
		browseButton = new JButton("...");
		testPercentLabel = new JLabel("Test Data Percent :");
		testPercentTF = new JTextField();
		maxEpochsLabel = new JLabel("Maximum Epochs :");
		maxEpochsTF = new JTextField();
		autoStopCB = new JCheckBox("Stop when the error decreases less than (fraction) :");
		autoStopDecreaseTF = new JTextField();
		autoStopIterationsLabel = new JLabel("over epochs :");
		autoStopIterationsTF = new JTextField();
		rotateCB = new JCheckBox("Rotate Training Data file after successful training");
		historyLabel = new JLabel("History for Training Data file rotation :");
		historyTF = new JTextField();
		infoPanel = new JPanel();
		infoScrollPane = new JScrollPane();
		infoTextArea = new JTextArea();

		// Each check box re-runs updateEnabled on every click, so its dependent fields follow it
		// at once.
		browseButton.addActionListener(evt -> browseButtonActionPerformed());
		autoStopCB.addActionListener(evt -> updateEnabled());
		rotateCB.addActionListener(evt -> updateEnabled());

		infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTextArea.setEditable(false);
		infoTextArea.setColumns(20);
		infoTextArea.setLineWrap(true);
		infoTextArea.setRows(6);
		infoTextArea.setWrapStyleWord(true);
		infoTextArea.setText("Train trains the compound neural model (a network per significant cluster of the training data and a default network on all of it) on the training data file. "
				+ "For the run, the training file, test percent, maximum epochs and auto-stop replace the model's own settings; the model keeps its learning rate, momentum and time limit.\n"
				+ "On success the model is saved (unless its file changed during the training), AverageTrainError and AverageTestError get each output's error averaged over the cluster networks and the default network, "
				+ "NumClusters the number of cluster networks, and Training Complete fires. Otherwise Training Failed fires.\n"
				+ "Rotation, after a successful training, renames data.csv to data_1.csv, data_1.csv to data_2.csv and so on; the file past the history is deleted.\n"
				+ "This is the older trainer: an app that is saved and loaded again has a Neural Trainer in its place, with the same settings.");
		// setText leaves the caret after the inserted text, so moving it to 0 makes the scroll
		// pane open at the top of the help.
		infoTextArea.setCaretPosition(0);
		infoScrollPane.setViewportView(infoTextArea);

		GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
		infoPanel.setLayout(infoPanelLayout);
		infoPanelLayout.setHorizontalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoScrollPane, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
		);
		infoPanelLayout.setVerticalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoScrollPane, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Labels form one column and their fields the next. The model combo prefers 350 pixels,
		// the file field grows beside the browse button, and the number fields are fixed at 71
		// pixels. The auto-stop, rotation and history rows run full width, and the information
		// panel spans everything below.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(modelLabel)
							.addComponent(trainFileLabel)
							.addComponent(testPercentLabel)
							.addComponent(maxEpochsLabel))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(modelCombo, 0, 350, Short.MAX_VALUE)
							.addGroup(layout.createSequentialGroup()
								.addComponent(trainFileTF, GroupLayout.DEFAULT_SIZE, 310, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(browseButton))
							.addComponent(testPercentTF, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
							.addComponent(maxEpochsTF, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)))
					.addGroup(layout.createSequentialGroup()
						.addComponent(autoStopCB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(autoStopDecreaseTF, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(autoStopIterationsLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(autoStopIterationsTF, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE))
					.addComponent(rotateCB)
					.addGroup(layout.createSequentialGroup()
						.addComponent(historyLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(historyTF, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap())
			.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		// Each labelled row is aligned on its baseline. Wider gaps separate the auto-stop row from
		// the rotation settings and those from the information panel, which takes all the extra
		// height.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(modelLabel)
					.addComponent(modelCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(trainFileLabel)
					.addComponent(trainFileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(browseButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(testPercentLabel)
					.addComponent(testPercentTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(maxEpochsLabel)
					.addComponent(maxEpochsTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(autoStopCB)
					.addComponent(autoStopDecreaseTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(autoStopIterationsLabel)
					.addComponent(autoStopIterationsTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(rotateCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(historyLabel)
					.addComponent(historyTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	/**
	 * Opens the chooser at the typed path when there is one. Only an approved choice replaces the
	 * field, with the chosen file's absolute path; cancelling leaves the field as it was.
	 */
	private void browseButtonActionPerformed() {
		ExtFileChooser chooser = new ExtFileChooser("csv", "CSV Training Data");
		if (!trainFileTF.getText().trim().isEmpty())
			chooser.setSelectedFile(new File(trainFileTF.getText().trim()));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			trainFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	/**
	 * The auto-stop fields matter only with auto-stop on, the history only with rotation on.
	 */
	private void updateEnabled() {
		autoStopDecreaseTF.setEnabled(autoStopCB.isSelected());
		autoStopIterationsLabel.setEnabled(autoStopCB.isSelected());
		autoStopIterationsTF.setEnabled(autoStopCB.isSelected());
		historyLabel.setEnabled(rotateCB.isSelected());
		historyTF.setEnabled(rotateCB.isSelected());
	}

	/**
	 * The names of the models whose file holds a CompoundNeuralModel; unreadable files are left out.
	 */
	private static String[] compoundModelNames() {
		ArrayList<String> names = new ArrayList<>();
		File[] files = PlatformSettings.GetModelFiles();
		// A null array from GetModelFiles gives an empty list instead of failing.
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				// The constant's name is compared against the file's class name, so a file whose
				// class name is null is skipped rather than throwing.
				if (CompoundNeuralModel.class.getName().equals(new ModelFile(files[i]).getModelClassName()))
					names.add(PlatformSettings.GetModelNameFromFile(files[i]));
			} catch (Exception ex) {
			}
		}
		return names.toArray(new String[names.size()]);
	}

	@Override
	protected void initializeCustomizer() {
		CompoundNeuralTrainer trainer = (CompoundNeuralTrainer) bean;
		// The bean's model stays selectable even when its file is gone.
		modelCombo.setModel(new DefaultComboBoxModel<>(
				TextUtils.AddStringToArrayCheckIgnoreCase(compoundModelNames(), trainer.getModelName())));
		// A null or blank model name selects nothing, so commitChanges will ask for a model until
		// one is picked.
		if (trainer.getModelName() != null && !trainer.getModelName().trim().isEmpty())
			modelCombo.setSelectedItem(trainer.getModelName());
		else
			modelCombo.setSelectedItem(null);
		// Shows up to 25 names before the list scrolls.
		modelCombo.setMaximumRowCount(25);

		// A bean without a config shows the TrainingConfig defaults; nothing is written to the
		// bean here.
		TrainingConfig config = trainer.getTrainingConfig() != null ? trainer.getTrainingConfig() : new TrainingConfig();
		trainFileTF.setText(config.getTrainDataFile());
		testPercentTF.setText("" + config.getTestDataPercent());
		maxEpochsTF.setText("" + config.getMaxIterations());
		// The auto-stop fields are filled even when auto-stop is off, so switching it on shows the
		// stored values.
		autoStopCB.setSelected(config.isAutoStopIfErrorDecrease());
		autoStopDecreaseTF.setText("" + config.getAutoStopErrorDecrease());
		autoStopIterationsTF.setText("" + config.getAutoStopIterations());
		rotateCB.setSelected(trainer.isRotateTrainingFile());
		historyTF.setText("" + trainer.getTrainingFileRotateHistory());
		// Runs after the check boxes are set, because setSelected fires no action event, and the
		// enabling would otherwise not match the loaded state.
		updateEnabled();
	}

	/**
	 * The whole number in the field, or null (after telling so) when it is not one from min up.
	 */
	private Integer wholeNumber(JTextField field, String what, int min, int max) {
		try {
			// Text outside the int range also throws NumberFormatException, so it is rejected like
			// any other non-number.
			int value = Integer.parseInt(field.getText().trim());
			if (value >= min && value <= max)
				return value;
		} catch (NumberFormatException ex) {
		}
		// With min 0 and max 99, an entry of "100", "12.5" or an empty field shows "Test data
		// percent must be a whole number from 0 to 99" and returns null. With max
		// Integer.MAX_VALUE, the message reads "from 1 up" instead.
		JOptionPane.showMessageDialog(this, what + " must be a whole number from " + min
				+ (max == Integer.MAX_VALUE ? " up" : " to " + max), "Invalid " + what, JOptionPane.ERROR_MESSAGE);
		return null;
	}

	/**
	 * Checks every entry before anything is written into the bean.
	 */
	@Override
	public boolean commitChanges() {
		CompoundNeuralTrainer trainer = (CompoundNeuralTrainer) bean;

		// A null selection becomes an empty name, which the next step turns into the missing-model
		// message.
		String modelName = modelCombo.getSelectedItem() == null ? "" : modelCombo.getSelectedItem().toString().trim();
		File modelFile = modelName.isEmpty() ? null : PlatformSettings.GetModelFileFromName(modelName);
		if (modelFile == null || !modelFile.exists()) {
			JOptionPane.showMessageDialog(this, "Select a valid Compound Neural Model", "Invalid Model", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		String modelClass;
		// The bean's own model name is added to the list without being checked, so the model
		// file's class is read again here; a read failure leaves modelClass null, and the check
		// below rejects it.
		try {
			modelClass = new ModelFile(modelFile).getModelClassName();
		} catch (Exception ex) {
			modelClass = null;
		}
		if (!CompoundNeuralModel.class.getName().equals(modelClass)) {
			JOptionPane.showMessageDialog(this, modelName + " is not a Compound Neural Model", "Invalid Model", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Only emptiness is checked; the training file need not exist yet.
		if (trainFileTF.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Enter the training data file", "Invalid training data file", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The checks run in this order, and the first bad entry stops the commit with its own
		// dialog, so the user fixes one field at a time.
		Integer testPercent = wholeNumber(testPercentTF, "Test data percent", 0, 99);
		if (testPercent == null)
			return false;
		Integer maxEpochs = wholeNumber(maxEpochsTF, "Maximum epochs", 1, Integer.MAX_VALUE);
		if (maxEpochs == null)
			return false;
		// Built from the bean's config, so the values the form does not show start from it. The
		// new object is given to the bean only at the end.
		TrainingConfig config = new TrainingConfig(trainer.getTrainingConfig() != null ? trainer.getTrainingConfig() : new TrainingConfig());
		// With auto-stop off, the decrease and epoch fields are neither checked nor stored, so the
		// config keeps its earlier values for them.
		if (autoStopCB.isSelected()) {
			try {
				// Any text that Double.parseDouble takes is accepted; no range is checked for the
				// decrease.
				config.setAutoStopErrorDecrease(Double.parseDouble(autoStopDecreaseTF.getText().trim()));
			} catch (NumberFormatException ex) {
				JOptionPane.showMessageDialog(this, "Error decrease must be a number", "Invalid error decrease", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			Integer stopEpochs = wholeNumber(autoStopIterationsTF, "Auto-stop epochs", 1, Integer.MAX_VALUE);
			if (stopEpochs == null)
				return false;
			config.setAutoStopIterations(stopEpochs);
		}
		// With rotation off, the greyed history field is not read and the bean's current history
		// is kept, so an entry such as "abc" there is ignored.
		Integer history = rotateCB.isSelected() ? wholeNumber(historyTF, "Rotation history", 1, Integer.MAX_VALUE)
				: Integer.valueOf(trainer.getTrainingFileRotateHistory());
		if (history == null)
			return false;

		// Everything below runs only after every check has passed, so a rejected commit never
		// leaves the bean partly updated.
		config.setTrainDataFile(trainFileTF.getText().trim());
		config.setTestDataPercent(testPercent);
		config.setMaxIterations(maxEpochs);
		config.setAutoStopIfErrorDecrease(autoStopCB.isSelected());
		// The trimmed name is stored, the same name whose file was checked above.
		trainer.setModelName(modelName);
		trainer.setTrainingConfig(config);
		trainer.setRotateTrainingFile(rotateCB.isSelected());
		trainer.setTrainingFileRotateHistory(history);
		return true;
	}
}
