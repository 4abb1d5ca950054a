/*
 * Edits a PSOSettings object in a modal dialog. The constructor lays out a grid of labels and
 * fields with addRow and fills it from the settings through show. Restore Defaults refills the
 * form from a default copy, and OK runs commit, which parses and range-checks every field before
 * writing any of them back. The settings object changes only on a successful OK; Cancel, closing
 * the window or a rejected commit leaves it as it was. The target fitness field is enabled only
 * while the stop-at-target box is ticked.
 */
package com.norsavia.optimizers.pso.visualize;

import com.norsavia.optimizers.pso.PSOSettings;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A modal dialog editing particle swarm settings; OK writes them into the settings object.
 */
public class PSOSettingsDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * The caller's object; only commit writes to it.
	 */
	private final PSOSettings settings;
	private final JTextField populationTF = new JTextField(8);
	private final JTextField evaluationsTF = new JTextField(8);
	private final JTextField velocityTF = new JTextField(8);
	private final JTextField cvTF = new JTextField(8);
	private final JTextField cpTF = new JTextField(8);
	private final JTextField cgTF = new JTextField(8);
	private final JTextField resetTF = new JTextField(8);
	private final JTextField checksTF = new JTextField(8);
	private final JCheckBox stopAtTargetCB = new JCheckBox("Stop at target fitness");
	private final JTextField targetTF = new JTextField(8);
	private final JTextField timeTF = new JTextField(8);

	public PSOSettingsDialog(Window owner, PSOSettings settings) {
		super(owner, "Optimizer Settings", ModalityType.APPLICATION_MODAL);
		this.settings = settings;
		JPanel fields = new JPanel(new GridBagLayout());
		fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addRow(fields, 0, "Population size", populationTF);
		addRow(fields, 1, "Maximum evaluations", evaluationsTF);
		addRow(fields, 2, "Maximum velocity (fraction of range)", velocityTF);
		addRow(fields, 3, "Velocity coefficient (cV)", cvTF);
		addRow(fields, 4, "Own best coefficient (cP)", cpTF);
		addRow(fields, 5, "Swarm best coefficient (cG)", cgTF);
		addRow(fields, 6, "Swarm reset factor", resetTF);
		addRow(fields, 7, "Extra checks of a new best", checksTF);
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 8;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		fields.add(stopAtTargetCB, c);
		addRow(fields, 9, "Target fitness", targetTF);
		addRow(fields, 10, "Maximum time (ms, 0 = none)", timeTF);
		// Keeps the target field's enabled state in step with the box when the user clicks it;
		// show sets the same state when it fills the form.
		stopAtTargetCB.addActionListener(e -> targetTF.setEnabled(stopAtTargetCB.isSelected()));

		JButton defaultsB = new JButton("Restore Defaults");
		defaultsB.addActionListener(e -> {
			// Defaults are built on a copy of the settings, so restoring them only refills the
			// form and nothing is written until OK.
			PSOSettings defaults = new PSOSettings(settings);
			defaults.restoreDefaults(false);
			show(defaults);
		});
		JButton okB = new JButton("OK");
		okB.addActionListener(e -> {
			// The dialog stays open when commit rejects a field, so the user can correct it.
			if (commit())
				dispose();
		});
		JButton cancelB = new JButton("Cancel");
		cancelB.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(defaultsB);
		buttons.add(okB);
		buttons.add(cancelB);

		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Pressing Enter in any field acts as OK.
		getRootPane().setDefaultButton(okB);
		// The form is filled before pack and before the dialog is shown, so it opens with the
		// current values.
		show(settings);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Puts the label in column 0 and the field in column 1 of the given row, both left-aligned,
	 * with 2 pixels above and below and a 10-pixel gap after the label.
	 */
	private static void addRow(JPanel panel, int row, String label, JTextField field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 0, 2, 10);
		panel.add(new JLabel(label), c);
		c.gridx = 1;
		c.insets = new Insets(2, 0, 2, 0);
		panel.add(field, c);
	}

	private void show(PSOSettings s) {
		// Each value is shown in its default string form through concatenation, e.g. an int 20 as
		// "20" and a double 0.5 as "0.5".
		populationTF.setText("" + s.getPopulationSize());
		evaluationsTF.setText("" + s.getMaxEvaluations());
		velocityTF.setText("" + s.getMaxVelocity());
		cvTF.setText("" + s.getCV());
		cpTF.setText("" + s.getCP());
		cgTF.setText("" + s.getCG());
		resetTF.setText("" + s.getSwarmResetFactor());
		checksTF.setText("" + s.getExtraNewBestChecks());
		stopAtTargetCB.setSelected(s.isStopAtTargetFitness());
		targetTF.setText("" + s.getTargetFitness());
		targetTF.setEnabled(s.isStopAtTargetFitness());
		timeTF.setText("" + s.getMaxTimeMillis());
	}

	/**
	 * Checks the fields and writes them into the settings; false (after a message) when one is wrong.
	 */
	private boolean commit() {
		// Names the field being parsed. Each assignment moves it forward just before the next
		// parse, so the NumberFormatException handler names the failing field, e.g. "x" in the
		// evaluations field gives "Maximum evaluations is not a valid number."
		String field = "Population size";
		try {
			int population = Integer.parseInt(populationTF.getText().trim());
			field = "Maximum evaluations";
			int evaluations = Integer.parseInt(evaluationsTF.getText().trim());
			field = "Maximum velocity";
			double velocity = Double.parseDouble(velocityTF.getText().trim());
			field = "Velocity coefficient";
			double cv = Double.parseDouble(cvTF.getText().trim());
			field = "Own best coefficient";
			double cp = Double.parseDouble(cpTF.getText().trim());
			field = "Swarm best coefficient";
			double cg = Double.parseDouble(cgTF.getText().trim());
			field = "Swarm reset factor";
			double reset = Double.parseDouble(resetTF.getText().trim());
			field = "Extra checks";
			int checks = Integer.parseInt(checksTF.getText().trim());
			field = "Target fitness";
			// The target is parsed even when the box is unticked, so it must hold a number either
			// way.
			double target = Double.parseDouble(targetTF.getText().trim());
			field = "Maximum time";
			long time = Long.parseLong(timeTF.getText().trim());
			// Every value is checked before any setter runs, so a rejected form leaves the
			// settings unchanged; the three coefficients and the target have no range check.
			if (population < 1 || evaluations < 1 || velocity < 0 || reset < 0 || reset > 1 || checks < 0 || time < 0) {
				JOptionPane.showMessageDialog(this, "The population and the evaluations must be at least 1, the reset factor 0 to 1,\n"
						+ "and the velocity, the checks and the time not negative.", "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			settings.setPopulationSize(population);
			settings.setMaxEvaluations(evaluations);
			settings.setMaxVelocity(velocity);
			settings.setCV(cv);
			settings.setCP(cp);
			settings.setCG(cg);
			settings.setSwarmResetFactor(reset);
			settings.setExtraNewBestChecks(checks);
			settings.setStopAtTargetFitness(stopAtTargetCB.isSelected());
			settings.setTargetFitness(target);
			settings.setMaxTimeMillis(time);
			return true;
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, field + " is not a valid number.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
