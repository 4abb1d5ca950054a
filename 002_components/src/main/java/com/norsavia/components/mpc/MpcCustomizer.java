/*
 * Edits an Mpc bean through a Swing form: an editable model combo box, a horizon text field, and
 * two tables backed by inner models that hold ManipulatedVariable and ControlledVariable rows.
 * initializeCustomizer must run before the Add and Remove buttons are used, because it creates the
 * table models those listeners read. The buttons change only the models' rows lists. commitChanges
 * checks every field and row, stops at the first bad one with an error dialog, and writes to the
 * bean only when all pass. The inherited bean also supplies the Design that both the variable cell
 * editors and the checks consult.
 */
package com.norsavia.components.mpc;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.text.TextUtils;

import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;

/**
 * Mpc customizer: the model, the prediction time horizon, the manipulated variables (MVs) and the
 * controlled variables (CVs). The tables edit copies of the bean's MVs and CVs, so nothing reaches
 * the bean before commitChanges.
 */
public class MpcCustomizer extends GAppBeanCustomizer {
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JComboBox<String> modelCB;
	private JTextField horizonTF;
	private JPanel mvPanel;
	private JScrollPane jScrollPane2;
	private JTable mvTable;
	private JButton addMVButton;
	private JButton removeMVButton;
	private JPanel cvPanel;
	private JScrollPane jScrollPane3;
	private JTable cvTable;
	private JButton addCVButton;
	private JButton removeCVButton;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;
	/**
	 * Assigned only in initializeCustomizer; the Add and Remove listeners read this field at click
	 * time, so they need that method to have run first.
	 */
	private MVTableModel mvTableModel;
	private CVTableModel cvTableModel;

	/**
	 * Builds the widgets only; table models and column editors are installed later by
	 * initializeCustomizer, which casts the inherited bean.
	 */
	public MpcCustomizer() {
		initComponents();
		// A value typed but not confirmed with Enter still reaches the model before commitChanges.
		mvTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		cvTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
	}

	/**
	 * Creates every widget, wires the table buttons, and stacks the form top to bottom: model and
	 * horizon rows, the MV panel, the CV panel, then the read-only information text.
	 */
	private void initComponents() {
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		modelCB = new JComboBox<>();
		horizonTF = new JTextField();
		mvPanel = new JPanel();
		jScrollPane2 = new JScrollPane();
		mvTable = new JTable();
		addMVButton = new JButton();
		removeMVButton = new JButton();
		cvPanel = new JPanel();
		jScrollPane3 = new JScrollPane();
		cvTable = new JTable();
		addCVButton = new JButton();
		removeCVButton = new JButton();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("Model :");
		jLabel2.setText("Prediction Time Horizon (s) :");

		// Editable, so a model that is not in the models folder yet can be named.
		modelCB.setEditable(true);

		mvPanel.setBorder(BorderFactory.createTitledBorder("Manipulated Variables"));
		jScrollPane2.setViewportView(mvTable);
		addMVButton.setText("Add");
		// The lambda reads mvTableModel when clicked, not when built, so it always reaches
		// whichever model initializeCustomizer last installed.
		addMVButton.addActionListener(evt -> mvTableModel.addRow());
		removeMVButton.setText("Remove");
		// Passes the model's own rows list, so removal edits the very list the table displays; the
		// helper then refreshes the table.
		removeMVButton.addActionListener(evt -> removeSelectedRows(mvTable, mvTableModel.rows));

		cvPanel.setBorder(BorderFactory.createTitledBorder("Controlled Variables"));
		jScrollPane3.setViewportView(cvTable);
		addCVButton.setText("Add");
		addCVButton.addActionListener(evt -> cvTableModel.addRow());
		removeCVButton.setText("Remove");
		removeCVButton.addActionListener(evt -> removeSelectedRows(cvTable, cvTableModel.rows));

		GroupLayout mvPanelLayout = new GroupLayout(mvPanel);
		mvPanel.setLayout(mvPanelLayout);
		// 560 and 100 are the scroll pane's preferred width and height; Short.MAX_VALUE lets it
		// grow with the dialog while the buttons keep their natural size below it.
		mvPanelLayout.setHorizontalGroup(
			mvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
			.addGroup(mvPanelLayout.createSequentialGroup()
				.addComponent(addMVButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(removeMVButton))
		);
		mvPanelLayout.setVerticalGroup(
			mvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(mvPanelLayout.createSequentialGroup()
				.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(mvPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addMVButton)
					.addComponent(removeMVButton)))
		);

		// Same arrangement as the MV panel, for the CV table and its buttons.
		GroupLayout cvPanelLayout = new GroupLayout(cvPanel);
		cvPanel.setLayout(cvPanelLayout);
		cvPanelLayout.setHorizontalGroup(
			cvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
			.addGroup(cvPanelLayout.createSequentialGroup()
				.addComponent(addCVButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(removeCVButton))
		);
		cvPanelLayout.setVerticalGroup(
			cvPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(cvPanelLayout.createSequentialGroup()
				.addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(cvPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addCVButton)
					.addComponent(removeCVButton)))
		);

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));

		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(5);
		// The objective type numbers given here must stay in step with
		// ControlledVariable.OBJECTIVE_TYPE_SETPOINT and OBJECTIVE_TYPE_RANGE, which commitChanges
		// compares against as text.
		jTextArea1.setText("Each MV gives a number array named after it (the optimized MV horizon) and each CV one (the optimized CV trajectory). Names are letters, digits and underscores.\n"
				+ "MV Min, Max, Rate of Change and Current Value: numbers or number variables. Double click a cell to choose a variable.\n"
				+ "CV Objective Type: 0 None, 1 Maximize, 2 Minimize, 3 Setpoint (the objective parameter is the setpoint), 4 Range (the two parameters are its ends), or a number variable holding the type.\n");
		jTextArea1.setWrapStyleWord(true);
		// Shows the text from its start.
		jTextArea1.setCaretPosition(0);
		jScrollPane1.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);

		// Labels share one column and the two fields another, so both fields start at the same x;
		// the three titled panels span the full width and share any extra height.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel1)
					.addComponent(jLabel2))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(modelCB, 0, 300, Short.MAX_VALUE)
					.addComponent(horizonTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
				.addContainerGap())
			.addComponent(mvPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
			.addComponent(cvPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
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
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(horizonTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(mvPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(cvPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	private void removeSelectedRows(JTable table, ArrayList<?> rows) {
		// Cancelling drops a pending edit, so it cannot be written through setValueAt into a row
		// that is about to shift or vanish.
		if (table.isEditing())
			table.getCellEditor().cancelCellEditing();
		// getSelectedRows lists indices in increasing order. Example: a selection of {1, 3}
		// removes index 3 and then 1; the other order would move the old row 3 to index 2 before
		// it was reached.
		int[] selected = table.getSelectedRows();
		// From the last row up, so the rows still to go keep their index.
		for (int i = selected.length - 1; i >= 0; i--)
			rows.remove(selected[i]);
		((AbstractTableModel) table.getModel()).fireTableDataChanged();
	}

	/**
	 * Loads the bean's state into the form. Each call replaces both table models with fresh copies
	 * of the bean's MVs and CVs, so row edits not yet committed are dropped.
	 */
	protected void initializeCustomizer() {
		Mpc mpc = (Mpc) bean;
		Design design = mpc.getDesign();

		DefaultComboBoxModel<String> models = new DefaultComboBoxModel<>(PlatformSettings.GetModelNames());
		// A model name stored on the bean but missing from PlatformSettings.GetModelNames is
		// appended, so the combo box still lists it.
		if (mpc.getModelName() != null && models.getIndexOf(mpc.getModelName()) < 0)
			models.addElement(mpc.getModelName());
		modelCB.setModel(models);
		// On an editable combo this accepts any value; a null name leaves the selection empty
		// until the user types or picks one.
		modelCB.setSelectedItem(mpc.getModelName());
		// Shown as plain text; commitChanges parses it back with Integer.parseInt.
		horizonTF.setText("" + mpc.getPredictionTimeHorizonSeconds());

		mvTableModel = new MVTableModel(mpc.getMVs());
		// setModel makes the table rebuild its columns from the new model, so column editors must
		// be set after this call and not in initComponents.
		mvTable.setModel(mvTableModel);
		cvTableModel = new CVTableModel(mpc.getCVs());
		cvTable.setModel(cvTableModel);
		// Every column but the name holds a number or a number variable.
		for (int i = 1; i < mvTable.getColumnCount(); i++)
			mvTable.getColumnModel().getColumn(i).setCellEditor(new VariableTableCellEditor(design, 1, bean));
		// Starting at index 1 leaves column 0, the name, with the table's default text editor.
		for (int i = 1; i < cvTable.getColumnCount(); i++)
			cvTable.getColumnModel().getColumn(i).setCellEditor(new VariableTableCellEditor(design, 1, bean));
	}

	/**
	 * @return false, after telling so, when value is not a number or number variable
	 */
	private boolean checkVariable(Design design, String what, String value, String name) {
		if (design.isValidNumberVariable(value))
			return true;
		// The message names the field and the row, for example "Invalid max variable abc of MV1",
		// so the user can find the cell.
		JOptionPane.showMessageDialog(this, "Invalid " + what + " variable " + value + " of " + name, "Invalid variable",
				JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Checks the model, the horizon, the names and every variable of the MVs and CVs before
	 * anything is written. The objective parameters are checked only where a literal objective
	 * type needs them (3 Setpoint: the first, 4 Range: both).
	 */
	public boolean commitChanges() {
		Mpc mpc = (Mpc) bean;
		Design design = mpc.getDesign();

		// The selection may be text typed into the editor; trimming means a name made only of
		// spaces counts as empty.
		String modelName = modelCB.getSelectedItem() == null ? "" : modelCB.getSelectedItem().toString().trim();
		if (modelName.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Select a model", "Invalid model", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		int horizon;
		try {
			// Text such as "2.5", "abc" or an empty field throws, falls to 0, and then fails the
			// check below with the same message as zero or a negative value.
			horizon = Integer.parseInt(horizonTF.getText().trim());
		} catch (NumberFormatException ex) {
			horizon = 0;
		}
		if (horizon < 1) {
			JOptionPane.showMessageDialog(this, "Invalid prediction time horizon " + horizonTF.getText(),
					"Invalid prediction time horizon", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Checks stop at the first bad row. No bean field has been set yet, so returning false
		// leaves the bean unchanged.
		for (ManipulatedVariable mv : mvTableModel.rows) {
			if (mv.getName().isEmpty()) {
				JOptionPane.showMessageDialog(this, "Enter a name for every MV", "Invalid name", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// || short-circuits, so only the first invalid field of this MV is reported, checked
			// in the order Min, Max, Rate of Change, Current Value.
			if (!checkVariable(design, "min", mv.getMin(), mv.getName())
					|| !checkVariable(design, "max", mv.getMax(), mv.getName())
					|| !checkVariable(design, "rate of change", mv.getRateOfChange(), mv.getName())
					|| !checkVariable(design, "current value", mv.getCurrentValue(), mv.getName()))
				return false;
		}
		for (ControlledVariable cv : cvTableModel.rows) {
			if (cv.getName().isEmpty()) {
				JOptionPane.showMessageDialog(this, "Enter a name for every CV", "Invalid name", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (!checkVariable(design, "objective type", cv.getObjectiveType(), cv.getName()))
				return false;
			// The type is compared as trimmed text. A type held in a variable matches neither
			// constant, so its parameters go unchecked. Example: the setpoint constant checks the
			// first parameter, the range constant checks both, and any other type checks neither.
			String type = cv.getObjectiveType().trim();
			boolean setpointOrRange = type.equals("" + ControlledVariable.OBJECTIVE_TYPE_SETPOINT)
					|| type.equals("" + ControlledVariable.OBJECTIVE_TYPE_RANGE);
			if (setpointOrRange && !checkVariable(design, "objective parameter", cv.getObjectiveParameter(), cv.getName()))
				return false;
			if (type.equals("" + ControlledVariable.OBJECTIVE_TYPE_RANGE)
					&& !checkVariable(design, "second objective parameter", cv.getObjectiveSecondParameter(), cv.getName()))
				return false;
		}

		// Reached only after every check has passed. toArray builds new arrays, but their elements
		// are the same row objects the tables edit.
		mpc.setModelName(modelName);
		mpc.setPredictionTimeHorizonSeconds(horizon);
		mpc.setMVs(mvTableModel.rows.toArray(new ManipulatedVariable[0]));
		mpc.setCVs(cvTableModel.rows.toArray(new ControlledVariable[0]));
		return true;
	}

	/**
	 * Name, Min, Max, Rate of Change and Current Value of copies of the MVs.
	 */
	class MVTableModel extends AbstractTableModel {
		/**
		 * This order fixes the column indices that getValueAt and setValueAt switch on.
		 */
		private final String[] COLUMN_NAMES = { "Name", "Min", "Max", "Rate of Change", "Current Value" };
		final ArrayList<ManipulatedVariable> rows = new ArrayList<>();

		/**
		 * A null array gives an empty table. Each element goes through the copy constructor, so
		 * table edits touch only these row objects.
		 */
		MVTableModel(ManipulatedVariable[] mvs) {
			if (mvs != null) {
				for (ManipulatedVariable mv : mvs)
					rows.add(new ManipulatedVariable(mv));
			}
		}

		void addRow() {
			// The default name comes from the row count, so with two rows the new one is MV3. That
			// can repeat a name left after a removal, since neither this method nor commitChanges
			// compares names.
			rows.add(new ManipulatedVariable("MV" + (rows.size() + 1), 0, 100));
			fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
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
			return true;
		}

		/**
		 * Any index above 3 falls to the default branch and reads the current value.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			ManipulatedVariable mv = rows.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return mv.getName();
			case 1:
				return mv.getMin();
			case 2:
				return mv.getMax();
			case 3:
				return mv.getRateOfChange();
			default:
				return mv.getCurrentValue();
			}
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			ManipulatedVariable mv = rows.get(rowIndex);
			// Null becomes empty and surrounding spaces are dropped, so a cleared name cell stores
			// an empty string, which commitChanges rejects.
			String value = aValue == null ? "" : aValue.toString().trim();
			switch (columnIndex) {
			case 0:
				// The name is the name of the MV's design variable.
				mv.setName(TextUtils.ToAlphaNumericAndUnderscore(value));
				break;
			case 1:
				mv.setMin(value);
				break;
			case 2:
				mv.setMax(value);
				break;
			case 3:
				mv.setRateOfChange(value);
				break;
			default:
				mv.setCurrentValue(value);
			}
		}
	}

	/**
	 * Name, Objective Type, Objective Parameter and Second Parameter of copies of the CVs.
	 */
	class CVTableModel extends AbstractTableModel {
		/**
		 * Column order here fixes the indices that getValueAt and setValueAt switch on.
		 */
		private final String[] COLUMN_NAMES = { "Name", "Objective Type", "Objective Parameter", "Second Parameter" };
		final ArrayList<ControlledVariable> rows = new ArrayList<>();

		/**
		 * A null array gives an empty table; each CV is copied before it is edited.
		 */
		CVTableModel(ControlledVariable[] cvs) {
			if (cvs != null) {
				for (ControlledVariable cv : cvs)
					rows.add(new ControlledVariable(cv));
			}
		}

		void addRow() {
			// A new CV is given only a name, "CV" plus the new row count; its objective fields
			// keep whatever that constructor sets.
			rows.add(new ControlledVariable("CV" + (rows.size() + 1)));
			fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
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
			return true;
		}

		/**
		 * Column 3 and any higher index read the second parameter.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			ControlledVariable cv = rows.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return cv.getName();
			case 1:
				return cv.getObjectiveType();
			case 2:
				return cv.getObjectiveParameter();
			default:
				return cv.getObjectiveSecondParameter();
			}
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			ControlledVariable cv = rows.get(rowIndex);
			// As in the MV model, null becomes empty and values are trimmed, so a type of " 3 " is
			// stored as "3" and matches the constant compared in commitChanges.
			String value = aValue == null ? "" : aValue.toString().trim();
			switch (columnIndex) {
			case 0:
				// The name is the name of the CV's design variable.
				cv.setName(TextUtils.ToAlphaNumericAndUnderscore(value));
				break;
			case 1:
				cv.setObjectiveType(value);
				break;
			case 2:
				cv.setObjectiveParameter(value);
				break;
			default:
				cv.setObjectiveSecondParameter(value);
			}
		}
	}
}
