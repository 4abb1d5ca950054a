/*
 * Row header list for a table: each cell has the table's row height so the names line up with the
 * rows. The inner renderer copies the table header's colours, font and border, so the names look
 * like column headers. It passes false for selection and focus, and the list is not focusable, so
 * a name never shows as selected.
 */
package com.norsavia.utils.ui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;

/**
 * The row names of a table, shown beside it as a row header (JScrollPane.setRowHeaderView), one
 * name per table row and as high as the rows.
 */
public class JTableRowHeader extends JList<String> {
	private static final long serialVersionUID = 1L;

	private final JTable table;
	private int textHorizontalAlign = SwingConstants.LEFT;

	/**
	 * @param title the header's title, shown by the caller in the scroll pane's corner
	 */
	public JTableRowHeader(JTable table, String[] rowNames, String title) {
		super(rowNames);
		this.table = table;
		setToolTipText(title == null || title.isEmpty() ? null : title);
		// The height is read once here; a later change to the table's row height leaves the names
		// out of line.
		setFixedCellHeight(table.getRowHeight());
		setFocusable(false);
		setCellRenderer(new RowHeaderRenderer());
		// Preferred width of the widest name plus 10 pixels of padding, but never narrower than
		// 40.
		setFixedCellWidth(Math.max(40, getPreferredSize().width + 10));
	}

	public void setTextHorizontalAlign(int align) {
		textHorizontalAlign = align;
		repaint();
	}

	private class RowHeaderRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, false, false);
			JTableHeader header = table.getTableHeader();
			label.setForeground(header.getForeground());
			label.setBackground(header.getBackground());
			label.setFont(header.getFont());
			label.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
			// Reads the field on every paint, so setTextHorizontalAlign takes effect on the
			// repaint it asks for.
			label.setHorizontalAlignment(textHorizontalAlign);
			return label;
		}
	}
}
