/*
 * The constructor builds the whole dialog: a multi-select list with the matching preselected
 * entries selected, and OK and Cancel buttons that both dispose the dialog, OK first setting
 * result to OK_OPTION. showDialog resets result, blocks in the application-modal setVisible until
 * the dialog is disposed, and then returns result. getSelectedStrings reads the list after
 * showDialog returns.
 */
package com.norsavia.utils.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A modal dialog to pick several strings from a list, the preselected ones selected at first
 * (matched ignoring case).
 */
public class StringSelectionListDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private final JList<String> list;
	private int result = JOptionPane.CANCEL_OPTION;

	public StringSelectionListDialog(Window parent, String[] all, String[] preselected) {
		super(parent, "Select", ModalityType.APPLICATION_MODAL);
		// A null array of strings gives an empty list instead of failing.
		list = new JList<>(all != null ? all : new String[0]);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		if (preselected != null) {
			List<Integer> indices = new ArrayList<>();
			// Both sides are trimmed and compared ignoring case, so " apple" preselects "Apple"; a
			// list element that matches several preselected strings has its index added once for
			// each match.
			for (int i = 0; i < list.getModel().getSize(); i++)
				for (String s : preselected)
					if (s != null && s.trim().equalsIgnoreCase(list.getModel().getElementAt(i).trim()))
						indices.add(i);
			list.setSelectedIndices(indices.stream().mapToInt(Integer::intValue).toArray());
		}
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(300, 300));

		JButton okB = new JButton("OK");
		okB.addActionListener(e -> {
			result = JOptionPane.OK_OPTION;
			dispose();
		});
		JButton cancelB = new JButton("Cancel");
		cancelB.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okB);
		buttons.add(cancelB);

		JPanel content = new JPanel(new BorderLayout(0, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel("Select the items (Ctrl or Shift for several):"), BorderLayout.NORTH);
		content.add(scroll, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Enter in the dialog presses OK.
		getRootPane().setDefaultButton(okB);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Shows the dialog until it is closed: JOptionPane.OK_OPTION after OK, else CANCEL_OPTION.
	 */
	public int showDialog() {
		// Reset so that a second showDialog ended by closing the window reports CANCEL_OPTION, not
		// an earlier OK.
		result = JOptionPane.CANCEL_OPTION;
		setVisible(true);
		return result;
	}

	/**
	 * The selected strings, in list order.
	 */
	public String[] getSelectedStrings() {
		List<String> selected = list.getSelectedValuesList();
		return selected.toArray(new String[selected.size()]);
	}
}
