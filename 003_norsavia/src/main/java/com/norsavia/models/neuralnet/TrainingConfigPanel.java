/*
 * Shows a TrainingConfig copy as a Swing form with one row per setting. The constructor builds the
 * rows with addRow, fills the fields from the copy and sets their enabled state through
 * updateEnabled, which also runs whenever the time-limit or auto-stop box is toggled.
 * commitChanges parses and range-checks every field, writes the values to the copy only when all
 * of them pass, and otherwise shows the first problem in a dialog. getTrainingConfig then hands
 * out the copy.
 */
package com.norsavia.models.neuralnet;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits a copy of a TrainingConfig: training file, test share, epochs, time limit, auto-stop,
 * learning rate and momentum; commitChanges checks and stores the fields.
 */
public class TrainingConfigPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The panel's own copy; the caller's config is untouched unless the caller takes this copy
	 * back through getTrainingConfig.
	 */
	private final TrainingConfig config;
	private final JTextField trainFileTF = new JTextField(30);
	private final JTextField testPercentTF = new JTextField(6);
	private final JTextField maxIterationsTF = new JTextField(8);
	private final JCheckBox limitTimeCB = new JCheckBox("Limit training time (minutes)");
	private final JTextField maxMinutesTF = new JTextField(6);
	private final JCheckBox autoStopCB = new JCheckBox("Stop when the error decreases less than (fraction)");
	private final JTextField autoStopDecreaseTF = new JTextField(8);
	private final JLabel autoStopIterationsLabel = new JLabel("over epochs");
	private final JTextField autoStopIterationsTF = new JTextField(6);
	private final JTextField learningRateTF = new JTextField(6);
	private final JTextField momentumTF = new JTextField(6);
	private final JCheckBox autoSaveCB = new JCheckBox("Save the model after training");
	/**
	 * The next grid row for addRow.
	 */
	private int row = 0;

	public TrainingConfigPanel(TrainingConfig trainingConfig) {
		super(new GridBagLayout());
		config = new TrainingConfig(trainingConfig);
		JButton browse = new JButton("Browse...");
		browse.addActionListener(e -> {
			// The chooser opens at the path already typed in the field.
			JFileChooser chooser = new JFileChooser(new File(trainFileTF.getText().trim()));
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				trainFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
		});
		addRow(new JLabel("Training data file"), trainFileTF, browse);
		addRow(new JLabel("Test data percent"), testPercentTF, null);
		addRow(new JLabel("Maximum epochs"), maxIterationsTF, null);
		addRow(limitTimeCB, maxMinutesTF, null);
		addRow(autoStopCB, autoStopDecreaseTF, null);
		// The auto-stop epochs row has a plain label, and its field follows the auto-stop
		// checkbox's enabled state.
		addRow(autoStopIterationsLabel, autoStopIterationsTF, null);
		addRow(new JLabel("Learning rate"), learningRateTF, null);
		addRow(new JLabel("Momentum"), momentumTF, null);
		addRow(autoSaveCB, null, null);
		limitTimeCB.addActionListener(e -> updateEnabled());
		autoStopCB.addActionListener(e -> updateEnabled());

		trainFileTF.setText(config.getTrainDataFile());
		testPercentTF.setText("" + config.getTestDataPercent());
		maxIterationsTF.setText("" + config.getMaxIterations());
		limitTimeCB.setSelected(config.isLimitTrainingTime());
		maxMinutesTF.setText("" + config.getMaxTrainingTimeInMinutes());
		autoStopCB.setSelected(config.isAutoStopIfErrorDecrease());
		autoStopDecreaseTF.setText("" + config.getAutoStopErrorDecrease());
		autoStopIterationsTF.setText("" + config.getAutoStopIterations());
		learningRateTF.setText("" + config.getLearningRate());
		momentumTF.setText("" + config.getMomentum());
		autoSaveCB.setSelected(config.isAutoSaveAfterTraining());
		// Sets the initial enabled state, since the listeners fire only on later clicks.
		updateEnabled();
	}

	/**
	 * Components left at the default gridx go into successive columns of the row; a null field or
	 * extra leaves its cell out.
	 */
	private void addRow(JComponent label, JComponent field, JComponent extra) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row++;
		c.insets = new Insets(2, 4, 2, 4);
		c.anchor = GridBagConstraints.WEST;
		add(label, c);
		if (field != null)
			add(field, c);
		if (extra != null)
			add(extra, c);
	}

	private void updateEnabled() {
		maxMinutesTF.setEnabled(limitTimeCB.isSelected());
		autoStopDecreaseTF.setEnabled(autoStopCB.isSelected());
		autoStopIterationsTF.setEnabled(autoStopCB.isSelected());
	}

	/**
	 * For the NeuralTrainer component, which saves the model itself: hides the auto-save option.
	 */
	public void setNeuralTrainer() {
		autoSaveCB.setVisible(false);
	}

	public void setTrainTimeVisible(boolean visible) {
		limitTimeCB.setVisible(visible);
		maxMinutesTF.setVisible(visible);
	}

	/**
	 * Checks the fields and stores them in the config; shows the first error and returns false
	 * when a field is wrong.
	 */
	public boolean commitChanges() {
		// Every field is parsed and checked before the first setter runs, so one bad field leaves
		// the config exactly as it was.
		try {
			int testPercent = parseInt(testPercentTF, "Test data percent", 0, 99);
			int maxIterations = parseInt(maxIterationsTF, "Maximum epochs", 1, Integer.MAX_VALUE);
			// A disabled field is not parsed and its setting keeps the stored value; for example,
			// an unchecked time limit keeps the default of 60 and commits even if the field holds
			// text.
			int maxMinutes = limitTimeCB.isSelected() ? parseInt(maxMinutesTF, "Training time", 1, Integer.MAX_VALUE)
					: config.getMaxTrainingTimeInMinutes();
			double decrease = autoStopCB.isSelected() ? parseDouble(autoStopDecreaseTF, "Error decrease")
					: config.getAutoStopErrorDecrease();
			int stopIterations = autoStopCB.isSelected()
					? parseInt(autoStopIterationsTF, "Auto-stop epochs", 1, Integer.MAX_VALUE)
					: config.getAutoStopIterations();
			double rate = parseDouble(learningRateTF, "Learning rate");
			double momentum = parseDouble(momentumTF, "Momentum");
			// For example, a rate of 0 or a momentum of 1 fails here, while a momentum of 0
			// passes.
			if (rate <= 0 || momentum < 0 || momentum >= 1)
				throw new IllegalArgumentException("The learning rate must be above 0 and the momentum from 0 to below 1");
			// The test data file and useTestDataFile are not edited here and keep their copied
			// values.
			config.setTrainDataFile(trainFileTF.getText().trim());
			config.setTestDataPercent(testPercent);
			config.setMaxIterations(maxIterations);
			config.setLimitTrainingTime(limitTimeCB.isSelected());
			config.setMaxTrainingTimeInMinutes(maxMinutes);
			config.setAutoStopIfErrorDecrease(autoStopCB.isSelected());
			config.setAutoStopErrorDecrease(decrease);
			config.setAutoStopIterations(stopIterations);
			config.setLearningRate(rate);
			config.setMomentum(momentum);
			config.setAutoSaveAfterTraining(autoSaveCB.isSelected());
			return true;
		} catch (IllegalArgumentException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid training settings", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Non-numbers and out-of-range values give the same message: for 0 to 99 it says "from 0 to
	 * 99", and with a max of Integer.MAX_VALUE just "from 1 up".
	 */
	private static int parseInt(JTextField field, String what, int min, int max) {
		try {
			int v = Integer.parseInt(field.getText().trim());
			if (v >= min && v <= max)
				return v;
		} catch (NumberFormatException ex) {
		}
		throw new IllegalArgumentException(what + " must be a whole number from " + min
				+ (max == Integer.MAX_VALUE ? " up" : " to " + max));
	}

	/**
	 * Any text that Double.parseDouble accepts passes here; the caller applies any range.
	 */
	private static double parseDouble(JTextField field, String what) {
		try {
			return Double.parseDouble(field.getText().trim());
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException(what + " must be a number");
		}
	}

	/**
	 * The edited copy.
	 */
	public TrainingConfig getTrainingConfig() {
		// Holds the committed values only after commitChanges returned true; before that it holds
		// the values loaded from the given config.
		return config;
	}
}
