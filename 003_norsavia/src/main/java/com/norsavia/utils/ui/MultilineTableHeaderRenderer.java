/*
 * One label is reused for every header cell. Each call copies the table header's colours and font,
 * sets the header cell border, and turns the value into centred HTML, with &, < and > escaped and
 * a br tag for each newline.
 */
package com.norsavia.utils.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * A column header that shows each line of its text ("Flow\n(m3/h)") on a line of its own,
 * centred. Text that is already HTML is shown as it is.
 */
public class MultilineTableHeaderRenderer extends JLabel implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	public MultilineTableHeaderRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		JTableHeader header = table.getTableHeader();
		// With no header, the label keeps the colours and font left by earlier calls.
		if (header != null) {
			setForeground(header.getForeground());
			setBackground(header.getBackground());
			setFont(header.getFont());
		}
		setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		// A null value becomes an empty header; text starting with an html tag, in any case, is
		// used unchanged.
		String text = value == null ? "" : value.toString();
		if (!text.toLowerCase().startsWith("<html>"))
			text = "<html><center>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\n", "<br>") + "</center></html>";
		setText(text);
		return this;
	}
}
