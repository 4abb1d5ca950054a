/*
 * Builds a form for a link's broker settings, its message type and its values-valid period, above
 * a card panel that holds one subscribe editor per type. The constructor fills every field and all
 * three panels from the config, so switching the type shows that type's stored settings, and the
 * type combo only changes which card is shown. validateConfig checks the broker URL, then the
 * period, then only the selected panel, and stops at the first error dialog. commit writes the
 * broker fields, the period and the type, then commits the selected panel alone; it relies on
 * validateConfig having returned true first.
 */
package com.norsavia.datalinks.mqtt;

import com.norsavia.components.mqttsubscribe.JsonConfigEditorPanel;
import com.norsavia.components.mqttsubscribe.MqttSubscribe.SubscribeMessageType;
import com.norsavia.components.mqttsubscribe.PlainTextConfigEditorPanel;
import com.norsavia.components.mqttsubscribe.SparkPlugConfigEditorPanel;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.mqtt.client.BrokerConfig;
import com.norsavia.utils.ssl.SSLCertificateInfo;
import com.norsavia.utils.ssl.SSLCertificateInfoEditorDialog;
import com.norsavia.utils.ui.EnumComboBoxModel;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * Edits the MQTT settings of a link: the broker, the message type with the subscribe editor
 * panel of that type (set up for a data link: tags instead of variables, no trigger options) and
 * the period within which a value must come again to stay good. Only the selected type's panel is
 * checked and committed.
 */
public class MqttSubscribeLinkEditor extends JPanel implements IDataLinkEditor {

	private static final long serialVersionUID = 1L;

	private final MqttSubscriberLinkConfig config;
	/**
	 * SSL settings as edited here. They are taken from the broker at construction and replaced
	 * only when the certificate dialog ends with OK. They are written back to the broker only by
	 * commit, so closing the editor without commit leaves the broker's own value.
	 */
	private SSLCertificateInfo sslInfo;

	public MqttSubscribeLinkEditor(MqttSubscriberLinkConfig config) {
		this.config = config;
		initComponents();
		// The model is built from SubscribeMessageType, which is what lets selectedType cast the
		// selected item to that enum.
		messageTypeCB.setModel(new EnumComboBoxModel<>(SubscribeMessageType.class));
		sparkPlugConfigEditorPanel.configureForDataLink();
		// The Sparkplug panel's trigger options are hidden here, so a link has no trigger settings
		// to show or commit.
		sparkPlugConfigEditorPanel.setTriggerConfigurationVisible(false);
		plainTextConfigEditorPanel.configureForDataLink();
		jsonConfigEditorPanel.configureForDataLink();

		BrokerConfig broker = config.getBrokerConfig();
		brokerUrlTF.setText(broker.getBrokerUrl());
		// The QoS entries are listed in the order 0, 1, 2, so the QoS level is the combo index.
		// For example, QoS 1 selects the second entry, and commit reads the index back as the
		// level.
		qosCB.setSelectedIndex(broker.getQos());
		userTF.setText(broker.getUsername());
		passTF.setText(broker.getPassword());
		sslInfo = broker.getSslCertificateInfo();
		validPeriodTF.setText(Integer.toString(config.getReadValuesValidPeriodSeconds()));
		// All three panels are filled, not only the current type's, so a user who switches type
		// sees that type's saved settings rather than blank fields.
		sparkPlugConfigEditorPanel.initialize(config.getSparkplugConfig());
		plainTextConfigEditorPanel.initialize(config.getPlainTextConfig());
		jsonConfigEditorPanel.initialize(config.getJsonConfig());
		messageTypeCB.setSelectedItem(config.getMessageType());
		// Shows the card for the loaded type directly instead of relying on an event from
		// setSelectedItem; the handler ignores its event argument, so null is allowed.
		messageTypeCBActionPerformed(null);
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public boolean validateConfig() {
		try {
			// The URL is checked trimmed, which is the same text commit stores. Any exception
			// counts as invalid, and its message opens the dialog together with the accepted
			// formats.
			BrokerConfig.validateBrokerURL(brokerUrlTF.getText().trim());
		} catch (Exception ex) {
			return error(ex.getMessage() + "\nValid URL formats are tcp://<hostname>:<port> and ssl://<hostname>:<port>");
		}
		if (validPeriod() == null)
			return error("Enter a valid period of 0 (no limit) or more seconds");
		// Panels of the types not selected are not checked, so their unfinished fields cannot
		// block saving. Each panel shows its own error dialog and returns false.
		switch (selectedType()) {
		case SparkPlugB:
			return sparkPlugConfigEditorPanel.validateConfig();
		case PlainText:
			return plainTextConfigEditorPanel.validateConfig();
		default:
			return jsonConfigEditorPanel.validateConfig();
		}
	}

	/**
	 * Returns false so that each failing check can end with return error(...) after showing its
	 * dialog.
	 */
	private boolean error(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/** The valid period, a whole number from 0 on, or null. */
	private Integer validPeriod() {
		try {
			// Text that is not a whole int gives null, and so do negative numbers. For example,
			// "15" gives 15, "0" gives 0 (no limit), while "-5" and "1.5" both give null.
			int value = Integer.parseInt(validPeriodTF.getText().trim());
			return value < 0 ? null : value;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	private SubscribeMessageType selectedType() {
		return (SubscribeMessageType) messageTypeCB.getSelectedItem();
	}

	@Override
	public void commit() {
		BrokerConfig broker = config.getBrokerConfig();
		broker.setBrokerUrl(brokerUrlTF.getText().trim());
		broker.setQos(qosCB.getSelectedIndex());
		broker.setUsername(userTF.getText().trim());
		// The password is stored as typed, with leading and trailing spaces kept, unlike the
		// trimmed URL and username.
		broker.setPassword(new String(passTF.getPassword()));
		broker.setSslCertificateInfo(sslInfo);
		// validPeriod is parsed again here; it is non-null only because validateConfig passed
		// before commit.
		config.setReadValuesValidPeriodSeconds(validPeriod());
		config.setMessageType(selectedType());
		// Only the selected type's panel writes to its config, so edits in the other panels are
		// dropped.
		switch (selectedType()) {
		case SparkPlugB:
			sparkPlugConfigEditorPanel.commit();
			break;
		case PlainText:
			plainTextConfigEditorPanel.commit();
			break;
		default:
			jsonConfigEditorPanel.commit();
		}
	}

	private void initComponents() {
		brokerUrlLabel = new JLabel("MQTT Broker URL :");
		brokerUrlTF = new JTextField();
		sslCertB = new JButton("SSL Certificates");
		qosLabel = new JLabel("MQTT Quality of Service :");
		qosCB = new JComboBox<>();
		userLabel = new JLabel("MQTT Username :");
		userTF = new JTextField();
		passLabel = new JLabel("MQTT Password :");
		passTF = new JPasswordField();
		messageTypeLabel = new JLabel("Message Type :");
		messageTypeCB = new JComboBox<>();
		validPeriodLabel = new JLabel("Values valid for (s, 0 = no limit) :");
		validPeriodTF = new JTextField(6);
		cardPanel = new JPanel(new CardLayout());
		sparkPlugConfigEditorPanel = new SparkPlugConfigEditorPanel();
		plainTextConfigEditorPanel = new PlainTextConfigEditorPanel();
		jsonConfigEditorPanel = new JsonConfigEditorPanel();

		brokerUrlTF.setToolTipText("tcp://<hostname>:<port> or ssl://<hostname>:<port>");
		qosCB.setModel(new DefaultComboBoxModel<>(new String[] { "0 - Messages can be lost",
				"1 - Messages are delivered at least once (Duplicates possible)",
				"2 - Messages are delivered exactly once (No duplicates or loss)" }));
		sslCertB.addActionListener(this::sslCertBActionPerformed);
		messageTypeCB.addActionListener(this::messageTypeCBActionPerformed);
		// These card names must match the ones messageTypeCBActionPerformed passes to
		// CardLayout.show, or the wrong card stays visible.
		cardPanel.add(sparkPlugConfigEditorPanel, "SPARKPLUG");
		cardPanel.add(plainTextConfigEditorPanel, "PLAIN_TEXT");
		cardPanel.add(jsonConfigEditorPanel, "JSON");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(brokerUrlLabel)
					.addComponent(qosLabel)
					.addComponent(userLabel)
					.addComponent(passLabel)
					.addComponent(messageTypeLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(brokerUrlTF, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(sslCertB))
					.addComponent(qosCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(userTF)
					.addComponent(passTF)
					.addGroup(layout.createSequentialGroup()
						.addComponent(messageTypeCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(validPeriodLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(validPeriodTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap())
			.addComponent(cardPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(brokerUrlLabel)
					.addComponent(brokerUrlTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(sslCertB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(qosLabel)
					.addComponent(qosCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(userLabel)
					.addComponent(userTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(passLabel)
					.addComponent(passTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(messageTypeLabel)
					.addComponent(messageTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(validPeriodLabel)
					.addComponent(validPeriodTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(cardPanel, GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE))
		);
	}

	private void sslCertBActionPerformed(ActionEvent evt) {
		// The dialog starts from the current sslInfo, and the result is read as soon as setVisible
		// returns.
		SSLCertificateInfoEditorDialog dialog = new SSLCertificateInfoEditorDialog(SwingUtilities.getWindowAncestor(this), sslInfo);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		// Any user action other than OK_OPTION keeps the earlier sslInfo.
		if (dialog.getUserAction() == JOptionPane.OK_OPTION)
			sslInfo = dialog.getSslInfo();
	}

	private void messageTypeCBActionPerformed(ActionEvent evt) {
		// Every type other than SparkPlugB and PlainText shows the JSON card, which matches the
		// default branches of validateConfig and commit.
		SubscribeMessageType type = selectedType();
		((CardLayout) cardPanel.getLayout()).show(cardPanel,
				type == SubscribeMessageType.SparkPlugB ? "SPARKPLUG" : type == SubscribeMessageType.PlainText ? "PLAIN_TEXT" : "JSON");
	}

	private JLabel brokerUrlLabel;
	private JTextField brokerUrlTF;
	private JPanel cardPanel;
	private JsonConfigEditorPanel jsonConfigEditorPanel;
	private JComboBox<SubscribeMessageType> messageTypeCB;
	private JLabel messageTypeLabel;
	private JLabel passLabel;
	private JPasswordField passTF;
	private PlainTextConfigEditorPanel plainTextConfigEditorPanel;
	private JComboBox<String> qosCB;
	private JLabel qosLabel;
	private SparkPlugConfigEditorPanel sparkPlugConfigEditorPanel;
	private JButton sslCertB;
	private JLabel userLabel;
	private JTextField userTF;
	private JLabel validPeriodLabel;
	private JTextField validPeriodTF;
}
