/*
 * Edits a list of value and colour pairs, held as two parallel lists in which index i of values
 * and colors is one pair. The table model shows them as two columns. setPairs fills the lists from
 * ValueColorPair objects, and getPairs parses them back and refuses bad values. The add and remove
 * actions keep the two lists the same length. stringValues, fixed at construction, decides whether
 * values are kept as plain strings or as numbers formatted with TextUtils.FormatDouble.
 */
package com.norsavia.components.tableview;

import com.norsavia.utils.text.TextUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Edits a list of value/colour pairs: the values are numbers, or strings for string columns. A
 * click on a colour cell opens a colour chooser. The column editor dialogs of tableview and
 * matrix use it.
 */
public class ValueColorsPanel extends javax.swing.JPanel {
	private static final long serialVersionUID = 1L;

	private final boolean stringValues;
	/**
	 * Values are held as text even for number lists, so anything can be typed and bad entries are
	 * refused only in getPairs.
	 */
	private final ArrayList<String> values = new ArrayList<>();
	private final ArrayList<Color> colors = new ArrayList<>();
	private final PairsTableModel tableModel = new PairsTableModel();

	public ValueColorsPanel(boolean stringValues) {
		this.stringValues = stringValues;
		initComponents();
	}

	/**
	 * Shows copies of the pairs; the list given is left alone.
	 */
	public void setPairs(ArrayList<ValueColorPair> pairs) {
		values.clear();
		colors.clear();
		if (pairs != null) {
			for (ValueColorPair pair : pairs) {
				values.add(stringValues ? pair.getStringValue() : TextUtils.FormatDouble(pair.getValue()));
				colors.add(pair.getColor());
			}
		}
		tableModel.fireTableDataChanged();
	}

	/**
	 * @throws Exception when a value of a number list is not a number, or a string value is blank
	 */
	public ArrayList<ValueColorPair> getPairs() throws Exception {
		// Ends an open cell edit first, so the text being typed reaches values before it is
		// parsed.
		if (pairsTable.isEditing()) {
			pairsTable.getCellEditor().stopCellEditing();
		}
		ArrayList<ValueColorPair> pairs = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			// A null value counts as empty. In a number list, "" fails Double.parseDouble; a
			// second row holding "abc" gives "The value of colour 2 is not a number: abc".
			String value = values.get(i) == null ? "" : values.get(i).trim();
			if (stringValues) {
				if (value.isEmpty()) {
					throw new Exception("The value of colour " + (i + 1) + " is empty");
				}
				pairs.add(new ValueColorPair(value, colors.get(i)));
			} else {
				try {
					pairs.add(new ValueColorPair(Double.parseDouble(value), colors.get(i)));
				} catch (NumberFormatException ex) {
					throw new Exception("The value of colour " + (i + 1) + " is not a number: " + value);
				}
			}
		}
		return pairs;
	}

	private void addButtonActionPerformed() {
		// A new string row starts empty, which getPairs refuses until it is filled. A new number
		// row starts at 0. Both start white.
		values.add(stringValues ? "" : "0");
		colors.add(Color.white);
		tableModel.fireTableDataChanged();
	}

	private void removeButtonActionPerformed() {
		int[] rows = pairsTable.getSelectedRows();
		// Removes from the highest selected row down, so earlier removals do not shift the rows
		// still to go. For example, with rows [1, 3], removing 1 first would move the old row 3 to
		// index 2.
		for (int i = rows.length - 1; i >= 0; i--) {
			values.remove(rows[i]);
			colors.remove(rows[i]);
		}
		tableModel.fireTableDataChanged();
	}

	private void pairsTableMouseClicked(MouseEvent evt) {
		int row = pairsTable.rowAtPoint(evt.getPoint());
		// A disabled panel ignores clicks, so colours cannot change while disabled.
		if (!isEnabled()) {
			return;
		}
		// rowAtPoint gives -1 below the last row. Only the colour column, index 1, opens the
		// chooser.
		if (row < 0 || pairsTable.columnAtPoint(evt.getPoint()) != 1) {
			return;
		}
		Color color = JColorChooser.showDialog(this, "Colour", colors.get(row));
		// The chooser returns null on cancel, which keeps the old colour.
		if (color != null) {
			colors.set(row, color);
			tableModel.fireTableRowsUpdated(row, row);
		}
	}

	private void initComponents() {
		jScrollPane1 = new javax.swing.JScrollPane();
		pairsTable = new JTable(tableModel);
		addButton = new javax.swing.JButton();
		removeButton = new javax.swing.JButton();

		// An edit ends when focus leaves the table, for example on a click on OK, so typed text is
		// not left in the editor.
		pairsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		pairsTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				// Draws no text and paints the cell with the pair's colour. The cast relies on
				// column 1 always holding Color values.
				super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
				setBackground((Color) value);
				return this;
			}
		});
		pairsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				pairsTableMouseClicked(evt);
			}
		});
		pairsTable.setPreferredScrollableViewportSize(new java.awt.Dimension(220, 100));
		jScrollPane1.setViewportView(pairsTable);

		addButton.setText("Add");
		addButton.addActionListener(evt -> addButtonActionPerformed());
		removeButton.setText("Remove");
		removeButton.addActionListener(evt -> removeButtonActionPerformed());

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
				layout.createSequentialGroup()
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 220, Short.MAX_VALUE)
				.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
						.addComponent(addButton)
						.addComponent(removeButton))
		);
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{addButton, removeButton});
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
				.addGroup(layout.createSequentialGroup()
						.addComponent(addButton)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeButton))
		);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// JPanel does not pass the enabled state on to its children, so the table and both buttons
		// are set here. isCellEditable also checks it.
		super.setEnabled(enabled);
		pairsTable.setEnabled(enabled);
		addButton.setEnabled(enabled);
		removeButton.setEnabled(enabled);
	}

	class PairsTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return values.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? "Value" : "Colour";
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			return columnIndex == 0 ? values.get(rowIndex) : colors.get(rowIndex);
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only values are edited in the table; colours change only through the chooser.
			return columnIndex == 0 && isEnabled();
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Only column 0 is editable, so every call writes a value, never a colour.
			values.set(rowIndex, aValue.toString());
		}
	}

	private javax.swing.JButton addButton;
	private javax.swing.JScrollPane jScrollPane1;
	private JTable pairsTable;
	private javax.swing.JButton removeButton;
}
