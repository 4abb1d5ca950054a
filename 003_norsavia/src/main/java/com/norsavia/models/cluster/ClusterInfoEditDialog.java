/*
 * Edits a ClusterInfo through a name field and a table with one row per variable. The constructor
 * fills the table from the cluster, and the buttons add and remove rows. OK runs commit, which
 * validates everything and writes it back into the same ClusterInfo object before disposing.
 * Cancel, or closing the window, leaves the cluster untouched and getDialogResult at 0; the caller
 * reads the result after the modal dialog returns.
 */
package com.norsavia.models.cluster;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * A modal dialog editing a cluster in place: its name and, per variable (a column of the input
 * file), an optional min and max. OK checks that the name is new and the rows are complete.
 */
public class ClusterInfoEditDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private static final String[] COLUMNS = { "Variable", "Use Min", "Min", "Use Max", "Max" };

	private final String[] existingNames;
	private final ClusterInfo info;
	private final JTextField nameTF = new JTextField(25);
	private final DefaultTableModel rows;
	private final JTable table;
	private int dialogResult = 0;

	/**
	 * @param inputFileColumns the variables to choose from
	 * @param existingNames the names of the other clusters, which the name must not repeat
	 */
	public ClusterInfoEditDialog(Window owner, String[] inputFileColumns, String[] existingNames, ClusterInfo info) {
		super(owner, "Cluster", ModalityType.APPLICATION_MODAL);
		this.existingNames = existingNames != null ? existingNames : new String[0];
		this.info = info;
		rows = new DefaultTableModel(COLUMNS, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(int column) {
				// Boolean columns render and edit as check boxes. The other columns hold text, so
				// mins and maxs are parsed only in commit.
				return column == 1 || column == 3 ? Boolean.class : String.class;
			}
		};
		String[] names = info.getVariableNames();
		for (int i = 0; i < names.length; i++)
			rows.addRow(new Object[] { names[i], info.getUseMin()[i], info.getUseMin()[i] ? "" + info.getMins()[i] : "",
					info.getUseMax()[i], info.getUseMax()[i] ? "" + info.getMaxs()[i] : "" });
		table = new JTable(rows);
		// The variable column edits through a combo box of the input file's columns.
		table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(
				new JComboBox<>(inputFileColumns != null ? inputFileColumns : new String[0])));
		table.getColumnModel().getColumn(0).setPreferredWidth(200);
		nameTF.setText(info.getName() != null ? info.getName() : "");

		JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		namePanel.add(new JLabel("Name"));
		namePanel.add(nameTF);
		JButton addB = new JButton("Add Variable");
		addB.addActionListener(e -> {
			// A new row has both limits checked and blank, so OK fails until both are entered or
			// unchecked.
			rows.addRow(new Object[] { inputFileColumns != null && inputFileColumns.length > 0 ? inputFileColumns[0] : "",
					true, "", true, "" });
		});
		JButton removeB = new JButton("Remove Variable");
		removeB.addActionListener(e -> {
			// Ends any open cell edit first, so the edit doesn't land on a row index shifted by
			// the removal. Rows are removed from the highest selected index down, so earlier
			// removals don't move the later ones.
			stopEditing();
			int[] selected = table.getSelectedRows();
			for (int i = selected.length - 1; i >= 0; i--)
				rows.removeRow(selected[i]);
		});
		JButton okB = new JButton("OK");
		okB.addActionListener(e -> {
			if (commit()) {
				dialogResult = 1;
				dispose();
			}
		});
		JButton cancelB = new JButton("Cancel");
		cancelB.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(addB);
		buttons.add(removeB);
		buttons.add(okB);
		buttons.add(cancelB);

		JScrollPane scroll = new JScrollPane(table);
		scroll.setBorder(BorderFactory.createTitledBorder("Variable ranges (unchecked: no limit)"));
		getContentPane().add(namePanel, BorderLayout.NORTH);
		getContentPane().add(scroll, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(600, 360);
		setLocationRelativeTo(owner);
	}

	/**
	 * 1 when closed with OK (the cluster was changed), else 0.
	 */
	public int getDialogResult() {
		return dialogResult;
	}

	private void stopEditing() {
		if (table.isEditing())
			table.getCellEditor().stopCellEditing();
	}

	/**
	 * Checks the name and the rows, then writes them into the cluster; false (after a message)
	 * when something is wrong.
	 */
	private boolean commit() {
		// Pushes a value still in an edited cell into the table model before it is read.
		stopEditing();
		String name = nameTF.getText().trim();
		if (name.isEmpty())
			return error("Enter a name for the cluster.");
		// The comparison ignores case and surrounding spaces. existingNames must therefore leave
		// out this cluster's own name, or keeping that name would fail.
		for (String existing : existingNames)
			if (existing != null && existing.trim().equalsIgnoreCase(name))
				return error("A cluster named " + name + " exists already.");
		int n = rows.getRowCount();
		String[] variables = new String[n];
		double[] mins = new double[n];
		double[] maxs = new double[n];
		boolean[] useMin = new boolean[n];
		boolean[] useMax = new boolean[n];
		List<String> seen = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Object variable = rows.getValueAt(i, 0);
			variables[i] = variable == null ? "" : variable.toString().trim();
			if (variables[i].isEmpty())
				return error("Choose the variable of row " + (i + 1) + ".");
			// Variables are compared lowercased, so Temp and temp count as the same variable.
			if (seen.contains(variables[i].toLowerCase()))
				return error("Variable " + variables[i] + " is in more than one row.");
			seen.add(variables[i].toLowerCase());
			useMin[i] = Boolean.TRUE.equals(rows.getValueAt(i, 1));
			useMax[i] = Boolean.TRUE.equals(rows.getValueAt(i, 3));
			try {
				// Catching RuntimeException covers blank or non-numeric text and a null cell.
				// Unused bounds are stored as 0.
				mins[i] = useMin[i] ? Double.parseDouble(rows.getValueAt(i, 2).toString().trim()) : 0;
				maxs[i] = useMax[i] ? Double.parseDouble(rows.getValueAt(i, 4).toString().trim()) : 0;
			} catch (RuntimeException ex) {
				return error("Enter the used min and max of " + variables[i] + " as numbers.");
			}
			// An equal min and max pass, giving a single-value range.
			if (useMin[i] && useMax[i] && mins[i] > maxs[i])
				return error("The min of " + variables[i] + " is above its max.");
		}
		// Reached only when every row passed, so a failed check leaves the cluster as it was.
		info.setName(name);
		info.setRanges(variables, mins, useMin, maxs, useMax);
		return true;
	}

	private boolean error(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}
}
