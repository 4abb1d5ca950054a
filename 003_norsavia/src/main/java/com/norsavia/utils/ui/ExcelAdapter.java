/*
 * Registers itself on the table for Ctrl+C and Ctrl+V, and actionPerformed tells the two apart by
 * the action command. Copy walks the selected rows and columns in view order through getValueAt.
 * Paste reads the clipboard text and commits any running cell edit. It then writes cell by cell
 * through setValueAt, clipped to the table's size and skipping cells that are not editable.
 */
package com.norsavia.utils.ui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

/**
 * Ctrl+C and Ctrl+V on a table as spreadsheets do: the selected cells are copied to the system
 * clipboard as tab-separated lines, and tab-separated lines are pasted from the first selected
 * cell on through table.setValueAt, into the editable cells inside the table. It holds the table,
 * not its model, so it keeps working when the table gets a new model.
 */
public class ExcelAdapter implements ActionListener {
	private final JTable table;

	public ExcelAdapter(JTable table) {
		this.table = table;
		// WHEN_FOCUSED makes the keys act only while the table itself has focus; the command
		// string is what actionPerformed checks.
		table.registerKeyboardAction(this, "Copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK),
				JComponent.WHEN_FOCUSED);
		table.registerKeyboardAction(this, "Paste", KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK),
				JComponent.WHEN_FOCUSED);
	}

	public void actionPerformed(ActionEvent e) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		if ("Copy".equals(e.getActionCommand())) {
			int[] rows = table.getSelectedRows();
			// Every selected row is paired with every selected column, so the copy is always a
			// full grid of those rows and columns.
			int[] cols = table.getSelectedColumns();
			StringBuilder text = new StringBuilder();
			for (int row : rows) {
				for (int i = 0; i < cols.length; i++) {
					Object value = table.getValueAt(row, cols[i]);
					// Cells are separated by tabs and each row ends with a newline; null values
					// become empty cells.
					text.append(i > 0 ? "\t" : "").append(value == null ? "" : value.toString());
				}
				text.append("\n");
			}
			StringSelection selection = new StringSelection(text.toString());
			clipboard.setContents(selection, selection);
		} else if ("Paste".equals(e.getActionCommand())) {
			// The top-left selected cell is where pasting starts.
			int startRow = table.getSelectionModel().getMinSelectionIndex();
			int startCol = table.getColumnModel().getSelectionModel().getMinSelectionIndex();
			if (startRow < 0 || startCol < 0)
				return;
			String text;
			try {
				// Non-text or unavailable clipboard content ends the paste without a message.
				text = (String) clipboard.getData(DataFlavor.stringFlavor);
			} catch (Exception ex) {
				return;
			}
			if (table.isEditing())
				table.getCellEditor().stopCellEditing();
			// Accepts both \n and \r\n line ends; split drops trailing empty lines, so the final
			// newline of copied text adds no row.
			String[] lines = text.split("\r?\n");
			for (int i = 0; i < lines.length && startRow + i < table.getRowCount(); i++) {
				// The -1 limit keeps trailing empty cells, so "a\t\t" also writes empty strings
				// into the two cells after the one that gets "a"; all pasted values are strings.
				String[] cells = lines[i].split("\t", -1);
				for (int j = 0; j < cells.length && startCol + j < table.getColumnCount(); j++) {
					if (table.isCellEditable(startRow + i, startCol + j))
						table.setValueAt(cells[j], startRow + i, startCol + j);
				}
			}
			// not every model tells the table about the values set
			table.repaint();
		}
	}
}
