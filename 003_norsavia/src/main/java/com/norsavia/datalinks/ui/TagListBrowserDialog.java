/*
 * A modal dialog over a fixed array of candidates. fillList rebuilds the list model from all
 * candidates on every change of the filter text, matching link tag names with
 * LinkBrowseNode.matches and keeping the candidates' own order. showDialog blocks in setVisible
 * until OK or Cancel disposes the dialog. OK copies the selection into selectedTags and sets the
 * status to OK. Closing the window any other way leaves the status at CANCEL and the selection
 * empty.
 */
package com.norsavia.datalinks.ui;

import com.norsavia.datalinks.LinkBrowseNode;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Modal dialog that picks tags from a flat list of candidates (the names a link configures), with a
 * filter over the names (substring, or a pattern with '*' and '?').
 */
public class TagListBrowserDialog extends JDialog implements ITagBrowser
{
	private static final long serialVersionUID = 1L;

	/**
	 * Never null: a null argument becomes an empty array.
	 */
	private final LinkTagInfo[] candidates;
	private final DefaultListModel<LinkTagInfo> listModel = new DefaultListModel<LinkTagInfo>();
	/**
	 * Starts at CANCEL, so only the OK button can report OK.
	 */
	private int returnStatus = CANCEL;
	/**
	 * Empty rather than null when nothing was picked.
	 */
	private LinkTagInfo[] selectedTags = new LinkTagInfo[0];

	/**
	 * Candidates given by name; each picked name becomes a LinkTagInfo of that name.
	 */
	public TagListBrowserDialog(JFrame parent, String[] names)
	{
		// toTags has to be static because it runs inside the this(...) call, before the object
		// exists.
		this(parent, toTags(names));
	}

	public TagListBrowserDialog(JFrame parent, LinkTagInfo[] candidates)
	{
		super(parent, true);
		// Set before initComponents, which reads candidates.length for the count label.
		this.candidates = candidates == null ? new LinkTagInfo[0] : candidates;
		initComponents();
		// Needs filterTF, which initComponents creates; with an empty filter it fills the initial
		// list.
		fillList();
	}

	private static LinkTagInfo[] toTags(String[] names)
	{
		List<LinkTagInfo> tags = new ArrayList<LinkTagInfo>();
		// A null names array gives no candidates.
		for (String name : names == null ? new String[0] : names)
			tags.add(new LinkTagInfo(name));
		return tags.toArray(new LinkTagInfo[0]);
	}

	private void fillList()
	{
		// Rebuilding the model drops the current selection, so tags picked before the filter
		// changes must be picked again.
		listModel.clear();
		for (LinkTagInfo tag : candidates)
			if (LinkBrowseNode.matches(tag.getLinkTagName(), filterTF.getText().trim()))
				listModel.addElement(tag);
	}

	@Override
	public int showDialog()
	{
		// Centered again on every show.
		GuiUtilities.placeItAtTheCenterOfTheWindow(this);
		// The dialog is modal, so this returns only after OK or Cancel has disposed it.
		setVisible(true);
		return returnStatus;
	}

	@Override
	public LinkTagInfo[] getSelectedTags()
	{
		return selectedTags;
	}

	private void initComponents()
	{
		filterLabel = new JLabel();
		filterTF = new JTextField();
		tagsScrollPane = new JScrollPane();
		tagsList = new JList<LinkTagInfo>(listModel);
		countLabel = new JLabel();
		okButton = new JButton();
		cancelButton = new JButton();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Select Tags");

		filterLabel.setText("Filter:");
		// All three document events refilter, so every keystroke rescans the full candidate array.
		filterTF.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				fillList();
			}

			public void removeUpdate(DocumentEvent e)
			{
				fillList();
			}

			public void changedUpdate(DocumentEvent e)
			{
				fillList();
			}
		});

		tagsList.setVisibleRowCount(16);
		tagsScrollPane.setViewportView(tagsList);

		// Shows the total number of candidates; it is set once and does not follow the filter.
		countLabel.setText(candidates.length + " tags available");

		okButton.setText("OK");
		okButton.addActionListener(this::okButtonActionPerformed);
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(this::cancelButtonActionPerformed);
		// Enter in the dialog triggers OK.
		getRootPane().setDefaultButton(okButton);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(filterLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(filterTF, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
					.addComponent(tagsScrollPane, GroupLayout.DEFAULT_SIZE, 340, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(countLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addComponent(okButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cancelButton)))
				.addContainerGap())
		);
		// Both buttons get the same width.
		layout.linkSize(SwingConstants.HORIZONTAL, okButton, cancelButton);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(filterLabel)
					.addComponent(filterTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tagsScrollPane, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(countLabel)
					.addComponent(okButton)
					.addComponent(cancelButton))
				.addContainerGap())
		);
		pack();
	}

	private void okButtonActionPerformed(ActionEvent evt)
	{
		// Takes the selected tags in list order, which is candidate order.
		selectedTags = tagsList.getSelectedValuesList().toArray(new LinkTagInfo[0]);
		returnStatus = OK;
		// Disposing ends the modal setVisible call in showDialog.
		dispose();
	}

	private void cancelButtonActionPerformed(ActionEvent evt)
	{
		returnStatus = CANCEL;
		dispose();
	}

	private JButton cancelButton;
	private JLabel countLabel;
	private JLabel filterLabel;
	private JTextField filterTF;
	private JButton okButton;
	private JScrollPane tagsScrollPane;
	private JList<LinkTagInfo> tagsList;
}
