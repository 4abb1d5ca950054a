/*
 * Shows one text field for the subscription topic and a note saying where each received message
 * goes. The owner calls initialize with the config before commit, because commit writes into that
 * object. validateConfig refuses a blank topic with an error dialog, and commit stores the trimmed
 * text. configureForDataLink only changes the note's text, so it works whether it is called before
 * or after initialize.
 */
package com.norsavia.components.mqttsubscribe;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Editor of a PlainTextConfig: the topic subscribed to. Each message received goes whole into
 * the string variable Message (for a data link, the tag Message).
 */
public class PlainTextConfigEditorPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private PlainTextConfig config;

	public PlainTextConfigEditorPanel() {
		initComponents();
	}

	public void initialize(PlainTextConfig config) {
		this.config = config;
		topicTF.setText(config.getSubscribeTopic());
	}

	public void configureForDataLink() {
		// Only the note changes; the topic field and its checks are the same for a component and
		// for a data link.
		noteLabel.setText("Each message received is the value of the tag Message.");
	}

	public boolean validateConfig() {
		// Only empty or whitespace-only text is refused; wildcards and any other characters pass.
		// For example, "  a/+/b " passes, and commit then stores "a/+/b".
		if (topicTF.getText().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Enter a valid subscription topic", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	public void commit() {
		// Needs initialize to have run, because config is set only there. The topic is not checked
		// again here, so the caller runs validateConfig first.
		config.setSubscribeTopic(topicTF.getText().trim());
	}

	private void initComponents() {
		topicLabel = new JLabel();
		topicTF = new JTextField();
		noteLabel = new JLabel();

		topicLabel.setText("Topic :");
		topicTF.setToolTipText("A topic, or a filter with + and # wildcards");
		noteLabel.setText("Each message received goes into the string variable Message.");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(topicLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(topicTF, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE))
					.addComponent(noteLabel))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(topicLabel)
					.addComponent(topicTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(noteLabel)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	private JLabel noteLabel;
	private JLabel topicLabel;
	private JTextField topicTF;
}
