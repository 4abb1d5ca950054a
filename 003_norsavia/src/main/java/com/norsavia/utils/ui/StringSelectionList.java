/*
 * Wraps a JList in its own viewport with multiple-interval selection, so both ranges and separate
 * items can be picked, and returns the picks as an array.
 */
package com.norsavia.utils.ui;

import java.util.List;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * A scrolling list of strings to pick several from.
 */
public class StringSelectionList extends JScrollPane {
	private static final long serialVersionUID = 1L;

	private final JList<String> list;

	public StringSelectionList(String[] items) {
		list = new JList<>(items);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setViewportView(list);
	}

	/**
	 * The selected strings, in list order.
	 */
	public String[] getSelectedList() {
		List<String> selected = list.getSelectedValuesList();
		// An empty selection gives an empty array, not null.
		return selected.toArray(new String[selected.size()]);
	}
}
