/*
 * Lets the user edit a PlainTextConfig through a topic field, a message area and a retain check
 * box. initialize loads the config and keeps the design and bean for the Insert Variable chooser.
 * validateConfig checks the text against a design passed in, and commit writes the three values
 * back. Until commit the config is untouched, and commit itself checks nothing.
 */
package com.norsavia.components.mqttpublish;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.ui.SelectionPreservingCaret;

import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Editor of a PlainTextConfig: the topic, the message with {{Component.Variable}} references, and
 * the retain flag. It edits the fields until commit.
 */
public class PlainTextConfigEditorPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private PlainTextConfig config;
	private Design design;
	/**
	 * design and bean are set only by initialize, so the Insert Variable button needs initialize
	 * to have run.
	 */
	private GAppBean bean;

	public PlainTextConfigEditorPanel() {
		initComponents();
		messageTA.setCaret(new SelectionPreservingCaret());
	}

	public void initialize(PlainTextConfig config, Design design, GAppBean bean) {
		this.config = config;
		this.design = design;
		this.bean = bean;
		topicTF.setText(config.getPublishTopic());
		// The text is loaded raw, with its references still in {{Component.Variable}} form, and is
		// committed the same way.
		messageTA.setText(config.getMessage());
		retainedCB.setSelected(config.isRetainedMessage());
	}

	/**
	 * A topic, a message, and every reference in the message a variable of the design.
	 */
	public boolean validateConfig(Design design) {
		// Checks run in order (topic, message, then the variable references), so only the first
		// problem is reported.
		if (topicTF.getText().trim().isEmpty())
			return error("Enter a valid publish topic");
		if (messageTA.getText().trim().isEmpty())
			return error("Enter the message to publish");
		// The message is parsed from the current text on every call, using the design given here
		// rather than the one kept by initialize.
		if (!IMessageWithVariables.create(messageTA.getText()).validateMessage(design))
			return error("The message names a variable that is not in the design");
		return true;
	}

	/**
	 * Shows the message modally and returns false, so each failed check in validateConfig returns
	 * in one step.
	 */
	private boolean error(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	public void commit() {
		config.setPublishTopic(topicTF.getText().trim());
		// Unlike the topic, the message is stored as typed, with no trim, so leading and trailing
		// spaces and lines are kept.
		config.setMessage(messageTA.getText());
		config.setRetainedMessage(retainedCB.isSelected());
	}

	private void initComponents() {
		topicLabel = new JLabel();
		topicTF = new JTextField();
		retainedCB = new JCheckBox();
		messagePanel = new JPanel();
		messageScrollPane = new JScrollPane();
		messageTA = new JTextArea();
		insertVariableB = new JButton();

		topicLabel.setText("Topic :");
		retainedCB.setText("Retained message");

		messagePanel.setBorder(BorderFactory.createTitledBorder("Message ({{Component.Variable}} is replaced by its value)"));
		messageTA.setColumns(20);
		messageTA.setRows(5);
		messageScrollPane.setViewportView(messageTA);

		insertVariableB.setText("Insert Variable");
		insertVariableB.addActionListener(this::insertVariableBActionPerformed);

		GroupLayout messagePanelLayout = new GroupLayout(messagePanel);
		messagePanel.setLayout(messagePanelLayout);
		messagePanelLayout.setHorizontalGroup(
			messagePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(messageScrollPane, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
			.addGroup(GroupLayout.Alignment.TRAILING, messagePanelLayout.createSequentialGroup()
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(insertVariableB)
				.addContainerGap())
		);
		messagePanelLayout.setVerticalGroup(
			messagePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(messagePanelLayout.createSequentialGroup()
				.addComponent(messageScrollPane, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(insertVariableB))
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(topicLabel)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(topicTF, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(retainedCB)
				.addContainerGap())
			.addComponent(messagePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(topicLabel)
					.addComponent(topicTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(retainedCB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(messagePanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	/**
	 * Puts the chosen variable, as {{Component.Variable}}, over the selection or at the caret.
	 */
	private void insertVariableBActionPerformed(ActionEvent evt) {
		// The chooser is built on each click with the design and bean kept by initialize.
		DesignVariableChooser chooser = new DesignVariableChooser(this, design, 0, true, bean);
		// Any result other than OK, such as cancelling or closing the dialog, leaves the message
		// unchanged.
		if (chooser.showDialog() != JOptionPane.OK_OPTION)
			return;
		// Swing's replaceSelection inserts at the caret when nothing is selected. The inserted
		// reference is not checked here; validateConfig checks it later.
		messageTA.replaceSelection(IMessageWithVariables.toHandlebarVariable(chooser.getSelectedVariableString()));
	}

	private JButton insertVariableB;
	private JPanel messagePanel;
	private JScrollPane messageScrollPane;
	private JTextArea messageTA;
	private JCheckBox retainedCB;
	private JLabel topicLabel;
	private JTextField topicTF;
}
