/*
 * Lets the user pick one tag group and any number of its tags from the memdb server in a modal
 * split view. The constructor fetches the group names once over a pooled connection. Each settled
 * selection in the group list fetches that group's tags into groupTags and the table, so model row
 * i is always groupTags[i]. OK or Cancel records the status and disposes the dialog; the caller
 * then reads getReturnStatus, getSelectedGroup and getSelectedTags.
 */
package com.norsavia.memdb.client.gui;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * Modal dialog that browses the tag groups and tags of the running memdb server. After OK,
 * getSelectedGroup and getSelectedTags give the pick.
 */
public class TagBrowserDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	private final JList<String> groupList;
	private final DefaultTableModel tagModel;
	private final JTable tagTable;
	/**
	 * Tags of the selected group in table-model row order; it is reset together with the rows, so
	 * getSelectedTags never indexes past it.
	 */
	private TagInfo[] groupTags = new TagInfo[0];
	/**
	 * Stays RET_CANCEL unless OK is pressed, so closing the window any other way counts as cancel.
	 */
	private int returnStatus = RET_CANCEL;

	/**
	 * Reads the group names from the server.
	 * @throws IOException if the server cannot be reached
	 */
	public TagBrowserDialog(Dialog parent) throws IOException, DBCallException {
		super(parent, "Browse MemDB Tags", true);
		String[] groups;
		// try-with-resources closes the connection even when getTagGroupNames throws; the
		// exception then leaves the constructor and no dialog is built.
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			groups = conn.getTagGroupNames();
		}
		groupList = new JList<>(groups);
		groupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Waiting for the last, non-adjusting event keeps loadTags to one server call per settled
		// pick.
		groupList.addListSelectionListener(e -> {
			if (!e.getValueIsAdjusting())
				loadTags();
		});
		tagModel = new DefaultTableModel(new Object[] { "Tag", "Type", "Description" }, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		tagTable = new JTable(tagModel);
		tagTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(groupList), new JScrollPane(tagTable));
		split.setDividerLocation(180);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(e -> doClose(RET_OK));
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(e -> doClose(RET_CANCEL));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(okButton);
		buttons.add(cancelButton);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		setPreferredSize(new Dimension(640, 420));
		pack();
	}

	private void loadTags() {
		// Clearing the rows and groupTags first means that a deselected list or a failed read
		// leaves an empty table, not the previous group's tags.
		tagModel.setRowCount(0);
		groupTags = new TagInfo[0];
		String group = groupList.getSelectedValue();
		if (group == null)
			return;
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			groupTags = conn.getTags(group);
		} catch (Exception ex) {
			// The error is shown and the loop below runs over the empty array, so the table stays
			// blank.
			JOptionPane.showMessageDialog(this, "Error reading tags: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		for (TagInfo tag : groupTags) {
			// The type code indexes Data.VALUE_TYPE_NAMES; a code outside 0..length-1 shows a
			// blank cell instead of throwing.
			String type = tag.getType() >= 0 && tag.getType() < Data.VALUE_TYPE_NAMES.length ? Data.VALUE_TYPE_NAMES[tag.getType()] : "";
			tagModel.addRow(new Object[] { tag.getTagName(), type, tag.getDescription() == null ? "" : tag.getDescription() });
		}
	}

	private void doClose(int status) {
		// The status is stored before hiding because the caller's modal setVisible(true) returns
		// as soon as the dialog is hidden.
		returnStatus = status;
		setVisible(false);
		dispose();
	}

	/** RET_OK (1) after OK, else RET_CANCEL (0). */
	public int getReturnStatus() {
		return returnStatus;
	}

	/** The group selected, or null. */
	public String getSelectedGroup() {
		return groupList.getSelectedValue();
	}

	/** The tags selected in the group (empty if none). */
	public TagInfo[] getSelectedTags() {
		List<TagInfo> selected = new ArrayList<>();
		// View rows are converted to model rows so the right tag is picked even if the table is
		// sorted; with nothing selected the result is an empty array.
		for (int row : tagTable.getSelectedRows())
			selected.add(groupTags[tagTable.convertRowIndexToModel(row)]);
		return selected.toArray(new TagInfo[0]);
	}
}
