/*
 * Swing editor for an MqttPublish bean. initializeCustomizer copies the broker settings and all
 * three format configs into the widgets. The message-type combo box flips a CardLayout between the
 * three format sub-editors. commitChanges validates, then writes everything back. SSL certificate
 * settings are edited in a separate dialog and kept in a local field until commit.
 */
package com.norsavia.components.mqttpublish;

import com.norsavia.design.Design;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.ssl.SSLCertificateInfo;
import com.norsavia.utils.ssl.SSLCertificateInfoEditorDialog;
import com.norsavia.utils.ui.EnumComboBoxModel;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;

public class MqttPublishCustomizer extends GAppBeanCustomizer {
    
    public MqttPublishCustomizer() {
        initComponents();
        // The combo box holds PublishMessageType values, shown by their display labels, and its
        // selection is cast back to that enum elsewhere.
        messageTypeCB.setModel(new EnumComboBoxModel(MqttPublish.PublishMessageType.class));
    }

    private void initComponents() {

        jLabel1 = new JLabel();
        brokerUrlTF = new JTextField();
        jLabel3 = new JLabel();
        qosCB = new JComboBox<>();
        jLabel4 = new JLabel();
        userTF = new JTextField();
        jLabel5 = new JLabel();
        passTF = new JPasswordField();
        sslCertB = new JButton();
        jLabel2 = new JLabel();
        messageTypeCB = new JComboBox<>();
        cardPanel = new JPanel();
        sparkPlugConfigEditorPanel = new SparkPlugConfigEditorPanel();
        plainTextConfigEditorPanel = new PlainTextConfigEditorPanel();
        jsonConfigEditorPanel = new JsonConfigEditorPanel();

        jLabel1.setText("MQTT Broker URL :");

        jLabel3.setText("MQTT Quality of Service :");

        // Item index equals the QoS level 0 to 2, which lets the editor use
        // setSelectedIndex(getQos()) and getSelectedIndex() directly as the QoS.
        qosCB.setModel(new DefaultComboBoxModel<>(new String[] { "0 - Messages can be lost", "1 - Messages are delivered at least once (Duplicates possible)", "2 - Messages are delivered exactly once (No duplicates or loss)" }));

        jLabel4.setText("MQTT Username :");

        jLabel5.setText("MQTT Password :");

        sslCertB.setText("SSL Certificates");
        sslCertB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                sslCertBActionPerformed(evt);
            }
        });

        jLabel2.setText("Message Type :");

        messageTypeCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                messageTypeCBActionPerformed(evt);
            }
        });

        // These card names must match the strings passed to show() in
        // messageTypeCBActionPerformed.
        cardPanel.setLayout(new CardLayout());
        cardPanel.add(sparkPlugConfigEditorPanel, "SPARKPLUG");
        cardPanel.add(plainTextConfigEditorPanel, "PLAIN_TEXT");
        cardPanel.add(jsonConfigEditorPanel, "JSON");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Labels form one column and inputs a second column 6 pixels to the right, with the SSL
        // button beside the URL field. The card panel spans the full width below.
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jLabel3)
                    .addComponent(jLabel4)
                    .addComponent(jLabel5)
                    .addComponent(jLabel2))
                .addGap(6, 6, 6)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(passTF)
                    .addComponent(userTF)
                    .addComponent(qosCB, 0, 612, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(brokerUrlTF)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(sslCertB))
                    .addComponent(messageTypeCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
            .addComponent(cardPanel, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
        );
        // The card panel sits last and absorbs any extra height, preferring 390 pixels.
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(brokerUrlTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(sslCertB)))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(qosCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel3))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel4)
                    .addComponent(userTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel5)
                    .addComponent(passTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(messageTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(cardPanel, GroupLayout.DEFAULT_SIZE, 390, Short.MAX_VALUE))
        );
    }

    private void sslCertBActionPerformed(ActionEvent evt) {
        // The dialog starts from the current working copy and is modal, so the result can be read
        // as soon as setVisible returns.
        SSLCertificateInfoEditorDialog dialog = new SSLCertificateInfoEditorDialog(SwingUtilities.getWindowAncestor(this), sslInfo);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // Only OK replaces the working copy, and cancelling keeps the previous settings. Nothing
        // reaches the bean until commitChanges.
        if (dialog.getUserAction() == JOptionPane.OK_OPTION)
            sslInfo = dialog.getSslInfo();
    }

    private void messageTypeCBActionPerformed(ActionEvent evt) {
        // The event is not used, which lets initializeCustomizer call this with null.
        MqttPublish.PublishMessageType msgType = (MqttPublish.PublishMessageType)messageTypeCB.getSelectedItem();
        switch (msgType) {
            case SparkPlugB :
                ((CardLayout)cardPanel.getLayout()).show(cardPanel, "SPARKPLUG");
                break;
            case PlainText :
                ((CardLayout)cardPanel.getLayout()).show(cardPanel, "PLAIN_TEXT");
                break;
            case JSON :
                ((CardLayout)cardPanel.getLayout()).show(cardPanel, "JSON");
                break;
        }
    }

    private JTextField brokerUrlTF;
    private JPanel cardPanel;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JsonConfigEditorPanel jsonConfigEditorPanel;
    private JComboBox<String> messageTypeCB;
    private JPasswordField passTF;
    private PlainTextConfigEditorPanel plainTextConfigEditorPanel;
    private JComboBox<String> qosCB;
    private SparkPlugConfigEditorPanel sparkPlugConfigEditorPanel;
    private JButton sslCertB;
    private JTextField userTF;
    /**
     * Working copy of the broker's SSL settings, loaded in initializeCustomizer and written back
     * in commitChanges.
     */
    SSLCertificateInfo sslInfo;

    @Override
    protected void initializeCustomizer() {
        // With no bean attached, the widgets keep their defaults.
        if (bean == null) return;
        
        MqttPublish publisher = (MqttPublish)bean;
        Design design = publisher.getDesign();
        brokerUrlTF.setText(publisher.getBrokerConfig().getBrokerUrl());
        sslInfo = publisher.getBrokerConfig().getSslCertificateInfo();
        qosCB.setSelectedIndex(publisher.getBrokerConfig().getQos());
        userTF.setText(publisher.getBrokerConfig().getUsername());
        passTF.setText(publisher.getBrokerConfig().getPassword());
        messageTypeCB.setSelectedItem(publisher.getMessageType());
        // All three sub-editors are loaded, not just the active one, so switching type in the
        // editor shows each format's stored settings.
        sparkPlugConfigEditorPanel.initialize(publisher.getSparkPlugConfig(), design, bean);
        plainTextConfigEditorPanel.initialize(publisher.getPlainTextConfig(), design, bean);
        jsonConfigEditorPanel.initialize(publisher.getJsonConfig(), design, bean);
        
        // activate the right card
        messageTypeCBActionPerformed(null);
    }

    @Override
    public boolean commitChanges() {
        MqttPublish publisher = (MqttPublish)bean;
        
        // validate broker config first
        if (brokerUrlTF.getText().trim().isEmpty()) {
            JOptionPane.showMessageDialog(this, "Invalid MQTT broker URL", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // validate editor to get panel info for commit
        MqttPublish.PublishMessageType msgType = (MqttPublish.PublishMessageType)messageTypeCB.getSelectedItem();
        // Only the selected format's panel is validated. Any failure returns false before anything
        // is written, so the bean stays unchanged.
        switch (msgType) {
            case SparkPlugB :
                if (!sparkPlugConfigEditorPanel.validateConfig(publisher.getDesign()))
                    return false;
                break;
            case PlainText :
                if (!plainTextConfigEditorPanel.validateConfig(publisher.getDesign()))
                    return false;
                break;
            case JSON :
                if (!jsonConfigEditorPanel.validateConfig(publisher.getDesign()))
                    return false;
                break;
        }

        // commit when ready
        publisher.getBrokerConfig().setBrokerUrl(brokerUrlTF.getText().trim());
        publisher.getBrokerConfig().setSslCertificateInfo(sslInfo);
        publisher.getBrokerConfig().setQos(qosCB.getSelectedIndex());
        // The username is trimmed but the password is stored exactly as typed.
        publisher.getBrokerConfig().setUsername(userTF.getText().trim());
        publisher.getBrokerConfig().setPassword(new String(passTF.getPassword()));
        publisher.setMessageType(msgType);
        // Only the active panel commits, so unsaved edits in the other format panels are
        // discarded.
        switch (msgType) {
            case SparkPlugB :
                sparkPlugConfigEditorPanel.commit();
                break;
            case PlainText :
                plainTextConfigEditorPanel.commit();
                break;
            case JSON :
                jsonConfigEditorPanel.commit();
                break;
        }
        return true;
    }
}
