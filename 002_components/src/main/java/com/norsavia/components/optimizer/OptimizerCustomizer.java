/*
 * Edits an Optimizer bean in three steps. initializeCustomizer copies the bean's input
 * constraints, output targets, swarm settings, custom code and Pareto settings into two table
 * models and the form's fields. modelSelected refits the rows whenever another model is chosen and
 * rebuilds the Pareto target lists. commitChanges checks every entry and only then writes
 * everything back. The table models hold copies of the InputConstraint and OutputTarget rows,
 * while psoSettings and the two custom code strings are local state changed by their dialogs.
 * commitChanges stops at the first bad entry with a message and returns false.
 */
package com.norsavia.components.optimizer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ModelFile;
import com.norsavia.optimizers.pso.PSOSettings;
import com.norsavia.optimizers.pso.visualize.PSOSettingsDialog;

import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Optimizer customizer: the model, one input constraint per model input and one output target
 * per model output (in the model's order, as the Optimizer consults them), the distance penalty,
 * the optimizer settings, the Pareto (multi-objective) settings and the custom constraint and
 * cost code. The tables and the code edit copies, so nothing reaches the bean before
 * commitChanges.
 */
public class OptimizerCustomizer extends GAppBeanCustomizer {
	private JLabel jLabel1;
	private JComboBox<String> modelCB;
	private JPanel inputsPanel;
	private JScrollPane jScrollPane2;
	private JTable constraintsTable;
	private JPanel outputsPanel;
	private JScrollPane jScrollPane3;
	private JTable targetsTable;
	private JPanel optionsPanel;
	private JLabel jLabel2;
	private DesignVariableTextField distancePenaltyTF;
	private JLabel jLabel3;
	private JTextField maxTestErrorTF;
	private JCheckBox onlyInputChangesCB;
	private JCheckBox autoParamsCB;
	private JButton psoSettingsButton;
	private JButton customConstraintButton;
	private JLabel customConstraintLabel;
	private JButton customCostButton;
	private JLabel customCostLabel;
	private JPanel paretoPanel;
	private JCheckBox paretoCB;
	private JLabel jLabel4;
	private JComboBox<String> target1CB;
	private JLabel jLabel5;
	private JComboBox<String> target2CB;
	private JLabel jLabel6;
	private JComboBox<String> emphasisIndexCB;
	private JLabel jLabel7;
	private JTextField emphasisTF;
	private JCheckBox liveEmphasisCB;
	private JLabel jLabel8;
	private DesignVariableTextField emphasisVariableTF;
	private JLabel jLabel9;
	private DesignVariableTextField emphasisIndexVariableTF;
	private JCheckBox logFrontCB;
	private JCheckBox disableDisplayCB;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;

	/**
	 * Null until initializeCustomizer builds it; modelSelected returns early while it is null, so
	 * selection events from before then change nothing.
	 */
	private ConstraintsTableModel constraintsTableModel;
	private TargetsTableModel targetsTableModel;
	/**
	 * A copy of the bean's settings; the settings dialog is given this copy, and commitChanges
	 * hands the bean a further copy.
	 */
	private PSOSettings psoSettings;
	/**
	 * The custom code state, set from the bean and changed only when a code dialog is approved;
	 * the two labels show the flags.
	 */
	private boolean enableCustomConstraint;
	private String customConstraintCode;
	private boolean enableCustomCost;
	private String customCostCode;

	/** Names of the Pareto targets besides the model outputs. */
	static final String DISTANCE_PENALTY = "Distance Penalty";
	/**
	 * commitChanges compares the selected Pareto targets with these two names to require the
	 * options they depend on.
	 */
	static final String CUSTOM_COST = "Custom Cost";

	public OptimizerCustomizer() {
		initComponents();
		// A value typed but not confirmed with Enter still reaches the model before commitChanges.
		constraintsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		targetsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	/**
	 * Only the listeners here affect behaviour: choosing a model refits the rows, the automatic
	 * settings box toggles the settings button, and the two Pareto boxes update which Pareto
	 * fields are enabled; the rest is layout.
	 */
	private void initComponents() {
		jLabel1 = new JLabel();
		modelCB = new JComboBox<>();
		inputsPanel = new JPanel();
		jScrollPane2 = new JScrollPane();
		constraintsTable = new JTable();
		outputsPanel = new JPanel();
		jScrollPane3 = new JScrollPane();
		targetsTable = new JTable();
		optionsPanel = new JPanel();
		jLabel2 = new JLabel();
		distancePenaltyTF = new DesignVariableTextField();
		jLabel3 = new JLabel();
		maxTestErrorTF = new JTextField();
		onlyInputChangesCB = new JCheckBox();
		autoParamsCB = new JCheckBox();
		psoSettingsButton = new JButton();
		customConstraintButton = new JButton();
		customConstraintLabel = new JLabel();
		customCostButton = new JButton();
		customCostLabel = new JLabel();
		paretoPanel = new JPanel();
		paretoCB = new JCheckBox();
		jLabel4 = new JLabel();
		target1CB = new JComboBox<>();
		jLabel5 = new JLabel();
		target2CB = new JComboBox<>();
		jLabel6 = new JLabel();
		emphasisIndexCB = new JComboBox<>();
		jLabel7 = new JLabel();
		emphasisTF = new JTextField();
		liveEmphasisCB = new JCheckBox();
		jLabel8 = new JLabel();
		emphasisVariableTF = new DesignVariableTextField();
		jLabel9 = new JLabel();
		emphasisIndexVariableTF = new DesignVariableTextField();
		logFrontCB = new JCheckBox();
		disableDisplayCB = new JCheckBox();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("Model :");
		// Also fires while initializeCustomizer selects the bean's model, which is how the rows
		// first get fitted.
		modelCB.addActionListener(evt -> modelSelected());

		inputsPanel.setBorder(BorderFactory.createTitledBorder("Inputs (Constraints)"));
		jScrollPane2.setViewportView(constraintsTable);
		GroupLayout inputsPanelLayout = new GroupLayout(inputsPanel);
		inputsPanel.setLayout(inputsPanelLayout);
		inputsPanelLayout.setHorizontalGroup(
			inputsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
		);
		inputsPanelLayout.setVerticalGroup(
			inputsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
		);

		outputsPanel.setBorder(BorderFactory.createTitledBorder("Outputs (Targets)"));
		jScrollPane3.setViewportView(targetsTable);
		GroupLayout outputsPanelLayout = new GroupLayout(outputsPanel);
		outputsPanel.setLayout(outputsPanelLayout);
		outputsPanelLayout.setHorizontalGroup(
			outputsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
		);
		outputsPanelLayout.setVerticalGroup(
			outputsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
		);

		optionsPanel.setBorder(BorderFactory.createTitledBorder("Options"));
		jLabel2.setText("Distance Penalty (1 on) :");
		jLabel3.setText("Max Test Error of a Neural Model (0 off) :");
		onlyInputChangesCB.setText("Optimize only when an input changed by more than its Min % Change");
		autoParamsCB.setText("Automatic optimizer settings");
		// Hand-set swarm settings are editable only without automatic settings;
		// initializeCustomizer applies the same rule when it fills the form.
		autoParamsCB.addActionListener(evt -> psoSettingsButton.setEnabled(!autoParamsCB.isSelected()));
		psoSettingsButton.setText("Optimizer Settings...");
		// The dialog gets the local psoSettings, not the bean's, so what it edits reaches the bean
		// only through commitChanges.
		psoSettingsButton.addActionListener(evt -> new PSOSettingsDialog(SwingUtilities.getWindowAncestor(this), psoSettings).setVisible(true));
		customConstraintButton.setText("Custom Constraint...");
		customConstraintButton.addActionListener(evt -> editCustomConstraint());
		customCostButton.setText("Custom Cost...");
		customCostButton.addActionListener(evt -> editCustomCost());

		GroupLayout optionsPanelLayout = new GroupLayout(optionsPanel);
		optionsPanel.setLayout(optionsPanelLayout);
		optionsPanelLayout.setHorizontalGroup(
			optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(optionsPanelLayout.createSequentialGroup()
				.addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel2)
					.addComponent(jLabel3))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(distancePenaltyTF, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
					.addComponent(maxTestErrorTF, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)))
			.addComponent(onlyInputChangesCB)
			.addGroup(optionsPanelLayout.createSequentialGroup()
				.addComponent(autoParamsCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(psoSettingsButton))
			.addGroup(optionsPanelLayout.createSequentialGroup()
				.addComponent(customConstraintButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(customConstraintLabel)
				.addGap(18)
				.addComponent(customCostButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(customCostLabel))
		);
		optionsPanelLayout.setVerticalGroup(
			optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(optionsPanelLayout.createSequentialGroup()
				.addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(distancePenaltyTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel3)
					.addComponent(maxTestErrorTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(onlyInputChangesCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(autoParamsCB)
					.addComponent(psoSettingsButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(customConstraintButton)
					.addComponent(customConstraintLabel)
					.addComponent(customCostButton)
					.addComponent(customCostLabel)))
		);

		paretoPanel.setBorder(BorderFactory.createTitledBorder("Pareto (Multi-Objective)"));
		paretoCB.setText("Pareto optimization");
		paretoCB.addActionListener(evt -> enableParetoFields());
		jLabel4.setText("Target 1 :");
		jLabel5.setText("Target 2 :");
		jLabel6.setText("Chosen Solution :");
		// The entry order is the emphasis index that commitChanges stores: 0 balanced, 1 and 2
		// emphasize a target. initializeCustomizer clamps a stored index into this range.
		emphasisIndexCB.setModel(new DefaultComboBoxModel<>(new String[] { "Balanced", "Emphasize Target 1", "Emphasize Target 2" }));
		jLabel7.setText("Emphasis (0 to 1) :");
		liveEmphasisCB.setText("Emphasis and chosen solution from variables");
		// Both Pareto boxes call enableParetoFields, because the emphasis variable fields depend
		// on both.
		liveEmphasisCB.addActionListener(evt -> enableParetoFields());
		jLabel8.setText("Emphasis :");
		jLabel9.setText("Chosen Solution (0, 1, 2) :");
		logFrontCB.setText("Log the Pareto front");
		disableDisplayCB.setText("No Pareto runtime view");

		GroupLayout paretoPanelLayout = new GroupLayout(paretoPanel);
		paretoPanel.setLayout(paretoPanelLayout);
		paretoPanelLayout.setHorizontalGroup(
			paretoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(paretoPanelLayout.createSequentialGroup()
				.addComponent(paretoCB)
				.addGap(18)
				.addComponent(logFrontCB)
				.addGap(18)
				.addComponent(disableDisplayCB))
			.addGroup(paretoPanelLayout.createSequentialGroup()
				.addGroup(paretoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel4)
					.addComponent(jLabel6))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(paretoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(target1CB, 0, 180, Short.MAX_VALUE)
					.addComponent(emphasisIndexCB, 0, 180, Short.MAX_VALUE))
				.addGap(18)
				.addGroup(paretoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel5)
					.addComponent(jLabel7))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(paretoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(target2CB, 0, 180, Short.MAX_VALUE)
					.addComponent(emphasisTF, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)))
			.addComponent(liveEmphasisCB)
			.addGroup(paretoPanelLayout.createSequentialGroup()
				.addComponent(jLabel8)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(emphasisVariableTF, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE)
				.addGap(18)
				.addComponent(jLabel9)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(emphasisIndexVariableTF, GroupLayout.DEFAULT_SIZE, 180, Short.MAX_VALUE))
		);
		paretoPanelLayout.setVerticalGroup(
			paretoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(paretoPanelLayout.createSequentialGroup()
				.addGroup(paretoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(paretoCB)
					.addComponent(logFrontCB)
					.addComponent(disableDisplayCB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(paretoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel4)
					.addComponent(target1CB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel5)
					.addComponent(target2CB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(paretoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel6)
					.addComponent(emphasisIndexCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel7)
					.addComponent(emphasisTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(liveEmphasisCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(paretoPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel8)
					.addComponent(emphasisVariableTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(jLabel9)
					.addComponent(emphasisIndexVariableTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		);

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));
		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(5);
		// Help text only, never parsed: changing the columns, the objective type codes or the
		// Pareto targets needs a matching edit here.
		jTextArea1.setText("A particle swarm searches the free inputs of the model for the lowest cost. Each row of the tables is an input or an output of the model, in the model's order. Every cell but the name takes a number or a number variable; double click a cell to choose a variable.\n"
				+ "An input is free between Min and Max unless Fixed is above 0.5 (then it keeps its Current Value) or Max is not above Min (then it is Min). The swarm starts at the Current Value.\n"
				+ "Objective Type: 0 None, 1 Maximize, 2 Minimize, 3 Setpoint (Parameter), 4 Range (Parameter to Second Parameter). Each output's cost is its distance from the objective as a share of the output's range, times its Weight; the swarm minimizes their sum.\n"
				+ "Distance Penalty 1 adds, for each free input, its move from the Current Value as a share of the input's range times the input's Distance Penalty.\n"
				+ "Custom Constraint: Java code that changes _inputs (the model input names stand for them, initial_<name> for the starting values). Custom Cost: Java code that returns a cost added to the others (the output names stand for the outputs). Number variables \"Component.Variable\" may be used in both.\n"
				+ "The Optimizer sets a variable per input (the optimized input) and per output (the output there), OptimizedInputs and FinalCost; on an error it fires Failure.\n"
				+ "Pareto: the swarm keeps the front of solutions that no other beats on every cost, with Target 1 and Target 2 (outputs, \"Distance Penalty\" or \"Custom Cost\") first. The chosen solution is the balanced one, or the one that emphasizes a target by the Emphasis. The front is written to <runtime folder>/<name>.csv and shown in the runtime view.\n");
		jTextArea1.setWrapStyleWord(true);
		// Keeps the view on the first line after the text was set.
		jTextArea1.setCaretPosition(0);
		jScrollPane1.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 700, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(jLabel1)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(modelCB, 0, 400, Short.MAX_VALUE)
				.addContainerGap())
			.addComponent(inputsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(outputsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(optionsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(paretoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(modelCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(inputsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(outputsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(optionsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(paretoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	/**
	 * Fills the form from the bean. The model list is set last because selecting the model runs
	 * modelSelected, which needs both table models and fills the target lists that the Pareto
	 * selections below pick from.
	 */
	protected void initializeCustomizer() {
		Optimizer optimizer = (Optimizer) bean;
		Design design = optimizer.getDesign();

		// Each row is a copy of the bean's; a bean without constraints or targets gives an empty
		// table.
		constraintsTableModel = new ConstraintsTableModel(optimizer.getConstraints());
		constraintsTable.setModel(constraintsTableModel);
		targetsTableModel = new TargetsTableModel(optimizer.getTargets());
		targetsTable.setModel(targetsTableModel);
		// Every column but the name holds a number or a number variable.
		for (int i = 1; i < constraintsTable.getColumnCount(); i++)
			constraintsTable.getColumnModel().getColumn(i).setCellEditor(new VariableTableCellEditor(design, 1, bean));
		// Starts at 1, as in the constraints loop above: the name column gets no editor, and
		// isCellEditable refuses it anyway.
		for (int i = 1; i < targetsTable.getColumnCount(); i++)
			targetsTable.getColumnModel().getColumn(i).setCellEditor(new VariableTableCellEditor(design, 1, bean));

		// The three variable fields use the same design and variable type as the table cell
		// editors.
		for (DesignVariableTextField field : new DesignVariableTextField[] { distancePenaltyTF, emphasisVariableTF, emphasisIndexVariableTF }) {
			field.setDesign(design);
			field.setVariableType(1);
		}
		distancePenaltyTF.setSelectedVariable(optimizer.getDistancePenaltyFlag());
		// Shown as Java prints a double, e.g. 0.0 for zero.
		maxTestErrorTF.setText("" + optimizer.getMaximumTestErrorForNeuralModel());
		onlyInputChangesCB.setSelected(optimizer.isOptimizeOnlyInputChanges());
		autoParamsCB.setSelected(optimizer.isAutoParams());
		psoSettingsButton.setEnabled(!optimizer.isAutoParams());
		psoSettings = new PSOSettings(optimizer.getPSOSettings());
		enableCustomConstraint = optimizer.isEnableCustomConstraint();
		customConstraintCode = optimizer.getCustomConstraintCode();
		enableCustomCost = optimizer.isEnableCustomCost();
		customCostCode = optimizer.getCustomCostCode();
		updateCustomCodeLabels();

		paretoCB.setSelected(optimizer.isParetoMode());
		logFrontCB.setSelected(optimizer.isLogParetoFront());
		disableDisplayCB.setSelected(optimizer.isDisableParetoDisplay());
		// Clamped to the three entries of emphasisIndexCB, e.g. a stored 5 selects entry 2 and a
		// stored -1 selects entry 0.
		emphasisIndexCB.setSelectedIndex(Math.max(0, Math.min(2, optimizer.getParetoTargetEmphasisIndex())));
		emphasisTF.setText("" + optimizer.getParetoTargetEmphasis());
		liveEmphasisCB.setSelected(optimizer.isLiveTargetEmphasis());
		emphasisVariableTF.setSelectedVariable(optimizer.getParetoTargetEmphasisVariable());
		emphasisIndexVariableTF.setSelectedVariable(optimizer.getParetoTargetEmphasisIndexVariable());

		// A stored model name that the platform does not list is added, so the bean's choice is
		// still shown and selected; commitChanges refuses it later if its file does not exist.
		DefaultComboBoxModel<String> models = new DefaultComboBoxModel<>(PlatformSettings.GetModelNames());
		if (optimizer.getModelFileName() != null && models.getIndexOf(optimizer.getModelFileName()) < 0)
			models.addElement(optimizer.getModelFileName());
		modelCB.setModel(models);
		// Fires modelSelected, which fits the rows to the model's inputs and outputs.
		modelCB.setSelectedItem(optimizer.getModelFileName());
		// With no stored model, modelSelected runs here as well, so the target lists hold the
		// output names of the copied rows plus Distance Penalty and Custom Cost.
		if (optimizer.getModelFileName() == null)
			modelSelected();
		// A stored target not in the rebuilt list leaves that box on its first entry, as a
		// non-editable combo box ignores items outside its list.
		target1CB.setSelectedItem(optimizer.getParetoTarget1());
		target2CB.setSelectedItem(optimizer.getParetoTarget2());
		// Runs last because it reads both Pareto checkboxes set above.
		enableParetoFields();
	}

	/**
	 * Fits the rows to the selected model: one row per input and per output, in the model's order;
	 * a row of the same name keeps its settings. A model whose file cannot be read leaves the rows
	 * as they are.
	 */
	private void modelSelected() {
		if (constraintsTableModel == null)
			return;
		String modelName = getModelName();
		// The names of the current output rows serve as Pareto targets when no model is chosen or
		// its file cannot be read.
		String[] outputNames = targetsTableModel.names();
		if (!modelName.isEmpty()) {
			try {
				ModelFile modelFile = new ModelFile(modelName);
				constraintsTableModel.fit(modelFile.getInputNames(), modelFile.getInputMins(), modelFile.getInputMaxs());
				targetsTableModel.fit(modelFile.getOutputNames());
				// Taken only once both fits succeeded; an exception from either keeps the earlier
				// names for the target lists.
				outputNames = modelFile.getOutputNames();
			} catch (Exception ex) {
				// not a readable model: the rows stay
			}
		}
		// Read before the boxes get new models, since a new DefaultComboBoxModel selects its first
		// entry.
		Object target1 = target1CB.getSelectedItem();
		Object target2 = target2CB.getSelectedItem();
		ArrayList<String> targets = new ArrayList<>();
		for (String name : outputNames)
			targets.add(name);
		// The two extra targets always come last, e.g. outputs A and B give A, B, Distance
		// Penalty, Custom Cost.
		targets.add(DISTANCE_PENALTY);
		targets.add(CUSTOM_COST);
		// Each box gets a model of its own: a DefaultComboBoxModel holds the selected item, so one
		// shared model would force both targets to be the same.
		target1CB.setModel(new DefaultComboBoxModel<>(targets.toArray(new String[0])));
		target2CB.setModel(new DefaultComboBoxModel<>(targets.toArray(new String[0])));
		// Restores the earlier choices where the new list still has them.
		target1CB.setSelectedItem(target1);
		target2CB.setSelectedItem(target2);
	}

	private String getModelName() {
		// Empty when nothing is selected; trimmed, so surrounding spaces never make a different
		// name.
		return modelCB.getSelectedItem() == null ? "" : modelCB.getSelectedItem().toString().trim();
	}

	private void enableParetoFields() {
		boolean pareto = paretoCB.isSelected();
		for (java.awt.Component c : new java.awt.Component[] { target1CB, target2CB, emphasisIndexCB, emphasisTF, liveEmphasisCB,
				logFrontCB, disableDisplayCB })
			c.setEnabled(pareto);
		// The variable fields need both Pareto mode and live emphasis; the other Pareto fields
		// need Pareto mode alone.
		emphasisVariableTF.setEnabled(pareto && liveEmphasisCB.isSelected());
		emphasisIndexVariableTF.setEnabled(pareto && liveEmphasisCB.isSelected());
	}

	private void updateCustomCodeLabels() {
		// Shows the local flags, which may differ from the bean's until commitChanges.
		customConstraintLabel.setText(enableCustomConstraint ? "enabled" : "off");
		customCostLabel.setText(enableCustomCost ? "enabled" : "off");
	}

	/**
	 * The selected model, for the custom code dialogs; null after telling why.
	 */
	private IModel loadModel() {
		// Takes the shared ModelCache copy only to hand the model to the code dialogs. Any load
		// failure is reported and turns into null, on which the edit methods stop.
		try {
			return ModelCache.getModel(getModelName());
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Select a valid model first: " + ex.getMessage(), "Invalid model",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	private void editCustomConstraint() {
		IModel model = loadModel();
		if (model == null)
			return;
		// The dialog starts from the local flag and code, which already include earlier approved
		// edits.
		CustomConstraintDialog dialog = new CustomConstraintDialog(SwingUtilities.getWindowAncestor(this), enableCustomConstraint,
				customConstraintCode, bean.getDesign(), model);
		dialog.setTitle("Custom Constraint");
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		// getResult is read right after setVisible returns, so only an approved dialog changes the
		// local state; any other result keeps the previous flag and code.
		if (dialog.getResult() == CustomConstraintDialog.APPROVE_ACTION) {
			enableCustomConstraint = dialog.isCustomConstraintEnabled();
			customConstraintCode = dialog.getCustomCode();
			updateCustomCodeLabels();
		}
	}

	private void editCustomCost() {
		IModel model = loadModel();
		if (model == null)
			return;
		CustomCostDialog dialog = new CustomCostDialog(SwingUtilities.getWindowAncestor(this), enableCustomCost, customCostCode,
				bean.getDesign(), model);
		dialog.setTitle("Custom Cost");
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		// As in editCustomConstraint, a result other than approve leaves the cost flag and code as
		// they were.
		if (dialog.getResult() == CustomCostDialog.APPROVE_ACTION) {
			enableCustomCost = dialog.isCustomCostEnabled();
			customCostCode = dialog.getCustomCode();
			updateCustomCodeLabels();
		}
	}

	/**
	 * @return false, after telling so, when value is not a number or number variable
	 */
	private boolean checkVariable(Design design, String what, String value, String name) {
		// The what and name arguments only build the message, e.g. "Invalid max abc of Speed".
		if (design.isValidNumberVariable(value))
			return true;
		JOptionPane.showMessageDialog(this, "Invalid " + what + " " + value + " of " + name, "Invalid variable",
				JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Always returns false, so a check can end with return refuse(...).
	 */
	private boolean refuse(String message) {
		JOptionPane.showMessageDialog(this, message, "Invalid entry", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Checks every entry before anything is written: the model, each input's and output's
	 * variables (the objective parameters only where a literal objective type needs them), the
	 * distance penalty, the maximum test error and, in Pareto mode, the targets and the emphasis.
	 */
	public boolean commitChanges() {
		Optimizer optimizer = (Optimizer) bean;
		Design design = optimizer.getDesign();

		String modelName = getModelName();
		// The checks run in the order of the form and stop at the first failure, so each commit
		// shows at most one message.
		if (modelName.isEmpty())
			return refuse("Select a model");
		// The name must map to an existing model file, even a name added to the list from the
		// bean.
		if (!PlatformSettings.GetModelFileFromName(modelName).exists())
			return refuse("No model file for " + modelName);
		// Empty tables mean the bean had no rows and modelSelected could not read this model, so
		// there is nothing to optimize.
		if (constraintsTableModel.rows.isEmpty() || targetsTableModel.rows.isEmpty())
			return refuse("Model " + modelName + " cannot be read");

		// Each input's six settings are checked in column order; the || chain stops at the first
		// invalid one, whose message is shown.
		for (InputConstraint c : constraintsTableModel.rows) {
			if (!checkVariable(design, "min", c.getMin(), c.getName())
					|| !checkVariable(design, "max", c.getMax(), c.getName())
					|| !checkVariable(design, "fixed", c.getInputFixed(), c.getName())
					|| !checkVariable(design, "current value", c.getCurrentValue(), c.getName())
					|| !checkVariable(design, "min % change", c.getMinPercentChangeForSignificance(), c.getName())
					|| !checkVariable(design, "distance penalty", c.getDistancePenalty(), c.getName()))
				return false;
		}
		for (OutputTarget t : targetsTableModel.rows) {
			if (!checkVariable(design, "objective type", t.getObjectiveType(), t.getName())
					|| !checkVariable(design, "weight", t.getObjectiveWeight(), t.getName()))
				return false;
			// Compares the typed text, so only a literal setpoint type needs Parameter and only a
			// literal range type needs both parameters. A type given as a variable has no value
			// here, and its parameters go unchecked.
			String type = t.getObjectiveType().trim();
			boolean setpointOrRange = type.equals("" + OutputTarget.OBJECTIVE_TYPE_SETPOINT)
					|| type.equals("" + OutputTarget.OBJECTIVE_TYPE_RANGE);
			if (setpointOrRange && !checkVariable(design, "parameter", t.getObjectiveParameter(), t.getName()))
				return false;
			if (type.equals("" + OutputTarget.OBJECTIVE_TYPE_RANGE)
					&& !checkVariable(design, "second parameter", t.getObjectiveSecondParameter(), t.getName()))
				return false;
		}
		// Trimmed once and reused, so the literal "0" test in Pareto mode sees the same text that
		// is stored.
		String distancePenalty = distancePenaltyTF.getSelectedVariable().trim();
		if (!design.isValidNumberVariable(distancePenalty))
			return refuse("Invalid distance penalty " + distancePenalty);
		double maxTestError;
		try {
			// Unparseable text becomes -1, so one test below rejects both it and negatives; !(x >=
			// 0) also rejects NaN, e.g. the text "NaN" parses but is refused.
			maxTestError = Double.parseDouble(maxTestErrorTF.getText().trim());
		} catch (NumberFormatException ex) {
			maxTestError = -1;
		}
		if (!(maxTestError >= 0))
			return refuse("Invalid maximum test error " + maxTestErrorTF.getText());

		// A missing selection becomes an empty name, which the Pareto check refuses.
		String target1 = target1CB.getSelectedItem() == null ? "" : target1CB.getSelectedItem().toString();
		String target2 = target2CB.getSelectedItem() == null ? "" : target2CB.getSelectedItem().toString();
		double emphasis;
		try {
			// Parsed in any mode but checked only in Pareto mode; outside it, an invalid emphasis
			// is simply not stored.
			emphasis = Double.parseDouble(emphasisTF.getText().trim());
		} catch (NumberFormatException ex) {
			emphasis = -1;
		}
		if (paretoCB.isSelected()) {
			// e.g. Target 1 and Target 2 both set to the same output is refused.
			if (target1.isEmpty() || target1.equals(target2))
				return refuse("Select two different Pareto targets");
			if ((target1.equals(CUSTOM_COST) || target2.equals(CUSTOM_COST)) && !enableCustomCost)
				return refuse("The Pareto target Custom Cost needs the custom cost enabled");
			// Only the literal text "0" counts as off here; a variable is accepted whatever it
			// holds.
			if ((target1.equals(DISTANCE_PENALTY) || target2.equals(DISTANCE_PENALTY)) && distancePenalty.equals("0"))
				return refuse("The Pareto target Distance Penalty needs the distance penalty on");
			if (!(emphasis >= 0 && emphasis <= 1))
				return refuse("Invalid emphasis " + emphasisTF.getText() + ": enter a number from 0 to 1");
			// The emphasis variables are checked only when they will be used, that is, in Pareto
			// mode with live emphasis.
			if (liveEmphasisCB.isSelected() && !checkVariable(design, "emphasis variable", emphasisVariableTF.getSelectedVariable().trim(), "the Pareto settings"))
				return false;
			if (liveEmphasisCB.isSelected() && !checkVariable(design, "chosen solution variable", emphasisIndexVariableTF.getSelectedVariable().trim(), "the Pareto settings"))
				return false;
		}

		// Reached only when every check passed, so the bean is written in full or not at all.
		optimizer.setModelFileName(modelName);
		// The new arrays hold the rows in table order, which fit keeps in the model's order.
		optimizer.setTargets(targetsTableModel.rows.toArray(new OutputTarget[0]));
		optimizer.setConstraints(constraintsTableModel.rows.toArray(new InputConstraint[0]));
		optimizer.setDistancePenaltyFlag(distancePenalty);
		optimizer.setMaximumTestErrorForNeuralModel(maxTestError);
		optimizer.setOptimizeOnlyInputChanges(onlyInputChangesCB.isSelected());
		optimizer.setAutoParams(autoParamsCB.isSelected());
		// A further copy, so the bean does not share the object that the settings dialog edits.
		optimizer.setPSOSettings(new PSOSettings(psoSettings));
		optimizer.setEnableCustomConstraint(enableCustomConstraint);
		optimizer.setCustomConstraintCode(customConstraintCode);
		optimizer.setEnableCustomCost(enableCustomCost);
		optimizer.setCustomCostCode(customCostCode);
		optimizer.setParetoMode(paretoCB.isSelected());
		optimizer.setLogParetoFront(logFrontCB.isSelected());
		optimizer.setDisableParetoDisplay(disableDisplayCB.isSelected());
		optimizer.setParetoTarget1(target1);
		optimizer.setParetoTarget2(target2);
		// Stored as 0, 1 or 2, the entry order of emphasisIndexCB.
		optimizer.setParetoTargetEmphasisIndex(emphasisIndexCB.getSelectedIndex());
		// An emphasis outside 0 to 1 can only get here outside Pareto mode, and it leaves the
		// bean's value as it was.
		if (emphasis >= 0 && emphasis <= 1)
			optimizer.setParetoTargetEmphasis(emphasis);
		optimizer.setLiveTargetEmphasis(liveEmphasisCB.isSelected());
		// Stored even when live emphasis is off, so initializeCustomizer shows the same text next
		// time.
		optimizer.setParetoTargetEmphasisVariable(emphasisVariableTF.getSelectedVariable().trim());
		optimizer.setParetoTargetEmphasisIndexVariable(emphasisIndexVariableTF.getSelectedVariable().trim());
		return true;
	}

	/**
	 * Input, Min, Max, Fixed, Current Value, Min % Change and Distance Penalty of copies of the
	 * constraints.
	 */
	class ConstraintsTableModel extends AbstractTableModel {
		/**
		 * The column indexes here must match the cases of getValueAt and setValueAt.
		 */
		private final String[] COLUMN_NAMES = { "Input", "Min", "Max", "Fixed", "Current Value", "Min % Change", "Distance Penalty" };
		/**
		 * Read by commitChanges and replaced as a whole by fit.
		 */
		ArrayList<InputConstraint> rows = new ArrayList<>();

		ConstraintsTableModel(InputConstraint[] constraints) {
			if (constraints != null)
				for (InputConstraint c : constraints)
					rows.add(copy(c, c.getName()));
		}

		/**
		 * Builds a fresh constraint under the given name; the source's Min and Max overwrite the 0
		 * and 0 given to the constructor, and its four other settings are copied too.
		 */
		private InputConstraint copy(InputConstraint from, String name) {
			InputConstraint c = new InputConstraint(name, 0, 0);
			c.setMin(from.getMin());
			c.setMax(from.getMax());
			c.setInputFixed(from.getInputFixed());
			c.setCurrentValue(from.getCurrentValue());
			c.setMinPercentChangeForSignificance(from.getMinPercentChangeForSignificance());
			c.setDistancePenalty(from.getDistancePenalty());
			return c;
		}

		/**
		 * One row per model input; a row of the same name keeps its settings, a new one takes the
		 * input's range.
		 */
		void fit(String[] names, double[] mins, double[] maxs) {
			// e.g. rows a and b with model inputs b and c, where c runs from 0 to 5: b keeps all
			// its settings, c gets Min 0, Max 5 and Fixed "0", a is dropped, and the order is b, c
			// as in the model.
			ArrayList<InputConstraint> fitted = new ArrayList<>();
			for (int i = 0; i < names.length; i++) {
				InputConstraint row = new InputConstraint(names[i], mins[i], maxs[i]);
				row.setInputFixed("0");
				// No break: if two old rows share the name, the last one's settings win.
				for (InputConstraint old : rows)
					if (old.getName().equals(names[i]))
						row = copy(old, names[i]);
				fitted.add(row);
			}
			rows = fitted;
			// Tells the table that the whole row set changed, so rows added or dropped are shown.
			fireTableDataChanged();
		}

		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		/**
		 * The name column stays read-only; names come only from the model through fit.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex > 0;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			InputConstraint c = rows.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return c.getName();
			case 1:
				return c.getMin();
			case 2:
				return c.getMax();
			case 3:
				return c.getInputFixed();
			case 4:
				return c.getCurrentValue();
			case 5:
				return c.getMinPercentChangeForSignificance();
			default:
				return c.getDistancePenalty();
			}
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			InputConstraint c = rows.get(rowIndex);
			// Null becomes an empty string, and the text is trimmed before it is stored;
			// commitChanges checks the stored text.
			String value = aValue == null ? "" : aValue.toString().trim();
			switch (columnIndex) {
			case 1:
				c.setMin(value);
				break;
			case 2:
				c.setMax(value);
				break;
			case 3:
				c.setInputFixed(value);
				break;
			case 4:
				c.setCurrentValue(value);
				break;
			case 5:
				c.setMinPercentChangeForSignificance(value);
				break;
			case 6:
				c.setDistancePenalty(value);
				break;
			// Column 0, the name, is never written.
			default:
			}
		}
	}

	/**
	 * Output, Objective Type, Weight, Parameter and Second Parameter of copies of the targets.
	 */
	class TargetsTableModel extends AbstractTableModel {
		private final String[] COLUMN_NAMES = { "Output", "Objective Type", "Weight", "Parameter", "Second Parameter" };
		/**
		 * Read by commitChanges and modelSelected; replaced as a whole by fit.
		 */
		ArrayList<OutputTarget> rows = new ArrayList<>();

		TargetsTableModel(OutputTarget[] targets) {
			if (targets != null)
				for (OutputTarget t : targets)
					rows.add(copy(t, t.getName()));
		}

		/**
		 * Sets the given name first, then takes the other settings from the source through
		 * initialize.
		 */
		private OutputTarget copy(OutputTarget from, String name) {
			OutputTarget t = new OutputTarget();
			t.setName(name);
			t.initialize(from);
			return t;
		}

		/**
		 * Gives modelSelected the output names to list as Pareto targets when no model file can be
		 * read.
		 */
		String[] names() {
			String[] names = new String[rows.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = rows.get(i).getName();
			return names;
		}

		/**
		 * One row per model output; a row of the same name keeps its settings.
		 */
		void fit(String[] names) {
			// e.g. rows x and y with model outputs y and z: y keeps its settings, z is a new
			// target with an empty Parameter and the other settings a new OutputTarget holds, and
			// x is dropped.
			ArrayList<OutputTarget> fitted = new ArrayList<>();
			for (String name : names) {
				OutputTarget row = new OutputTarget();
				row.setName(name);
				row.setObjectiveParameter("");
				// No break, as in the constraints fit: the last row of a repeated name wins.
				for (OutputTarget old : rows)
					if (old.getName().equals(name))
						row = copy(old, name);
				fitted.add(row);
			}
			rows = fitted;
			fireTableDataChanged();
		}

		public String getColumnName(int column) {
			return COLUMN_NAMES[column];
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return COLUMN_NAMES.length;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex > 0;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			OutputTarget t = rows.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return t.getName();
			case 1:
				return t.getObjectiveType();
			case 2:
				return t.getObjectiveWeight();
			case 3:
				return t.getObjectiveParameter();
			default:
				return t.getObjectiveSecondParameter();
			}
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			OutputTarget t = rows.get(rowIndex);
			// Null becomes an empty string, and the text is trimmed before it is stored.
			String value = aValue == null ? "" : aValue.toString().trim();
			switch (columnIndex) {
			case 1:
				t.setObjectiveType(value);
				break;
			case 2:
				t.setObjectiveWeight(value);
				break;
			case 3:
				t.setObjectiveParameter(value);
				break;
			case 4:
				t.setObjectiveSecondParameter(value);
				break;
			// The Output column is never written.
			default:
			}
		}
	}
}
