/*
 * Provides a Swing editor form for an MQTT subscribe bean, covering broker URL, SSL certificates,
 * QoS, credentials, trigger thread, message type and the settings for each message type.
 * initializeCustomizer copies the bean's values into the fields and builds the thread list. The
 * message type combo swaps a CardLayout so that the editor panel for the chosen type is shown. The
 * SSL button edits a pending certificate object held in sslInfo. commitChanges validates the
 * broker URL and the active panel, and only then writes every field back to the bean and commits
 * the active panel.
 */
package com.norsavia.components.mqttsubscribe;

import com.norsavia.design.Design;
import com.norsavia.design.GAppThread;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.mqtt.client.BrokerConfig;
import com.norsavia.utils.ssl.SSLCertificateInfo;
import com.norsavia.utils.ssl.SSLCertificateInfoEditorDialog;
import com.norsavia.utils.ui.EnumComboBoxModel;

import java.awt.CardLayout;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Customizer class for the MQTT Subscribe bean component.
 */
public class MqttSubscribeCustomizer extends GAppBeanCustomizer {

    /**
     * Creates new form MqttSubscribeCustomizer
     */
    public MqttSubscribeCustomizer() {
        initComponents();
        // This must come after initComponents, because messageTypeCB is created there; the combo
        // is filled with the constants of the message type enum.
        messageTypeCB.setModel(new EnumComboBoxModel(MqttSubscribe.SubscribeMessageType.class));
    }

    private void initComponents() {
        jLabel2 = new javax.swing.JLabel();
        threadCB = new javax.swing.JComboBox<>();
        jLabel1 = new javax.swing.JLabel();
        brokerUrlTF = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        qosCB = new javax.swing.JComboBox<>();
        jLabel4 = new javax.swing.JLabel();
        userTF = new javax.swing.JTextField();
        jLabel5 = new javax.swing.JLabel();
        passTF = new javax.swing.JPasswordField();
        sslCertB = new javax.swing.JButton();
        messageTypeCB = new javax.swing.JComboBox<>();
        jLabel6 = new javax.swing.JLabel();
        cardPanel = new javax.swing.JPanel();
        sparkPlugConfigEditorPanel = new com.norsavia.components.mqttsubscribe.SparkPlugConfigEditorPanel();
        plainTextConfigEditorPanel = new com.norsavia.components.mqttsubscribe.PlainTextConfigEditorPanel();
        jsonConfigEditorPanel = new com.norsavia.components.mqttsubscribe.JsonConfigEditorPanel();

        jLabel2.setText("Trigger Thread :");

        jLabel1.setText("MQTT Broker URL :");

        jLabel3.setText("MQTT Quality of Service :");

        // The list position is the QoS level itself: index 0 is QoS 0 and index 2 is QoS 2.
        // initializeCustomizer and commitChanges both rely on this by mapping the QoS to the index
        // and back.
        qosCB.setModel(new DefaultComboBoxModel<>(new String[]{
                "0 - Messages can be lost",
                "1 - Messages are delivered at least once (Duplicates possible)",
                "2 - Messages are delivered exactly once (No duplicates or loss)"
        }));

        jLabel4.setText("MQTT Username :");

        jLabel5.setText("MQTT Password :");

        sslCertB.setText("SSL Certificates");
        sslCertB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sslCertBActionPerformed(evt);
            }
        });

        messageTypeCB.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                messageTypeCBActionPerformed(evt);
            }
        });

        jLabel6.setText("Message Type :");

        // These three card names must match the strings passed to show() in
        // messageTypeCBActionPerformed, or the card will not switch.
        cardPanel.setLayout(new java.awt.CardLayout());
        cardPanel.add(sparkPlugConfigEditorPanel, "SPARKPLUG");
        cardPanel.add(plainTextConfigEditorPanel, "PLAIN_TEXT");
        cardPanel.add(jsonConfigEditorPanel, "JSON");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel2)
                                        .addComponent(jLabel1)
                                        .addComponent(jLabel3)
                                        .addComponent(jLabel4)
                                        .addComponent(jLabel5)
                                        .addComponent(jLabel6))
                                .addGap(6, 6, 6)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(threadCB, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(passTF)
                                        .addComponent(userTF)
                                        .addComponent(qosCB, 0, 634, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(brokerUrlTF)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(sslCertB))
                                        .addComponent(messageTypeCB, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
                        .addComponent(cardPanel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 787, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel1)
                                        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                                .addComponent(brokerUrlTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addComponent(sslCertB)))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(qosCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel3))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel4)
                                        .addComponent(userTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel5)
                                        .addComponent(passTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(threadCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel2))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(messageTypeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel6))
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(cardPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE))
        );
    }

    /**
     * The dialog edits the current sslInfo, and the result replaces it only when the user presses
     * OK, so Cancel keeps the earlier value. Nothing reaches the bean until commitChanges copies
     * sslInfo into the broker config.
     */
    private void sslCertBActionPerformed(java.awt.event.ActionEvent evt) {
        SSLCertificateInfoEditorDialog dialog = new SSLCertificateInfoEditorDialog(SwingUtilities.getWindowAncestor(this), sslInfo);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        if (dialog.getUserAction() == JOptionPane.OK_OPTION) {
            sslInfo = dialog.getSslInfo();
        }
    }

    /**
     * The event is never read, which is why initializeCustomizer can call this with null to sync
     * the card. A message type must be selected, because the switch dereferences the selected
     * enum.
     */
    private void messageTypeCBActionPerformed(java.awt.event.ActionEvent evt) {
        MqttSubscribe.SubscribeMessageType msgType = (MqttSubscribe.SubscribeMessageType) messageTypeCB.getSelectedItem();

        switch (msgType) {
            case SparkPlugB:
                ((CardLayout) cardPanel.getLayout()).show(cardPanel, "SPARKPLUG");
                break;

            case PlainText:
                ((CardLayout) cardPanel.getLayout()).show(cardPanel, "PLAIN_TEXT");
                break;

            case JSON:
                ((CardLayout) cardPanel.getLayout()).show(cardPanel, "JSON");
                break;

            // For any other enum constant, whichever card was last shown stays visible.
            default:
                break;
        }
    }

    @Override
    protected void initializeCustomizer() {
        // Without a bean there is nothing to load, so the fields keep the defaults from
        // initComponents.
        if (bean == null) {
            return;
        }

        MqttSubscribe subscriber = (MqttSubscribe) bean;
        Design design = subscriber.getDesign();

        ArrayList<GAppThread> allThreads = design.getGAppThreads();
        ArrayList<String> evtThreads = new ArrayList<>();
        // Only threads whose execution type is EVENT_TRIGGERED are offered, kept in the design's
        // order; all other threads are left out of the choice.
        allThreads.stream().filter((th) -> (th.getExecutionType() == GAppThread.ThreadExecutionType.EVENT_TRIGGERED)).forEachOrdered((th) -> {
            evtThreads.add(th.getName());
        });

        // If no such thread exists, one is created and added to the design at this point, before
        // any commit. This means the list always has at least one name, and commitChanges can call
        // toString on the selected item.
        if (evtThreads.isEmpty()) {
            GAppThread evtThread = new GAppThread();
            evtThread.setName("IoT Event Thread");
            evtThread.setExecutionType(GAppThread.ThreadExecutionType.EVENT_TRIGGERED);
            design.addGAppThread(evtThread);
            evtThreads.add(evtThread.getName());
        }
        // A new model is built on each call, so threads removed from the design since the last
        // call do not linger.
        threadCB.setModel(new DefaultComboBoxModel<>(evtThreads.toArray(new String[0])));

        brokerUrlTF.setText(subscriber.getBrokerConfig().getBrokerUrl());
        sslInfo = subscriber.getBrokerConfig().getSslCertificateInfo();
        // A stored QoS outside 0 to 2 has no matching entry; JComboBox.setSelectedIndex throws
        // IllegalArgumentException for an index past the list.
        qosCB.setSelectedIndex(subscriber.getBrokerConfig().getQos());
        userTF.setText(subscriber.getBrokerConfig().getUsername());
        passTF.setText(subscriber.getBrokerConfig().getPassword());
        // If the stored thread name is not in the list, this non-editable combo keeps its current
        // choice, which is the first event thread.
        threadCB.setSelectedItem(subscriber.getEventThreadName());
        messageTypeCB.setSelectedItem(subscriber.getMessageType());

        // All three panels are loaded, not only the active one, so switching the message type
        // while editing shows the bean's saved settings for that type.
        sparkPlugConfigEditorPanel.initialize(subscriber.getSparkplugConfig());
        plainTextConfigEditorPanel.initialize(subscriber.getPlainTextConfig());
        jsonConfigEditorPanel.initialize(subscriber.getJsonConfig());
        // This explicit call makes the visible card match the loaded message type, whether or not
        // setSelectedItem fired an action event.
        messageTypeCBActionPerformed(null);
    }

    @Override
    public boolean commitChanges() {
        // Unlike initializeCustomizer, this has no null check, so a bean must already be set.
        MqttSubscribe subscriber = (MqttSubscribe) bean;

        try {
            // The trimmed text is what gets validated here and later stored. Any exception counts
            // as an invalid URL.
            BrokerConfig.validateBrokerURL(brokerUrlTF.getText().trim());
        } catch (Exception ex) {
            // The validator's own message comes first, then the accepted tcp and ssl URL formats
            // to help the user correct the entry.
            String message = ex.getMessage()
                    + "\n Valid URL formats are \n"
                    + "     tcp://<hostname>:<port>\n"
                    + "     ssl://<hostname>:<port>\n"
                    + " where <hostname> is the computer or IP address where MQTT Broker is running \n"
                    + " and <port> is the TCP port number configured for the MQTT broker";
            JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
            // Returning false before any setter runs leaves the bean exactly as it was.
            return false;
        }

        // Only the panel for the selected message type is validated, so incomplete settings on the
        // hidden panels do not block a commit.
        MqttSubscribe.SubscribeMessageType msgType = (MqttSubscribe.SubscribeMessageType) messageTypeCB.getSelectedItem();

        switch (msgType) {
            case SparkPlugB:
                if (!sparkPlugConfigEditorPanel.validateConfig()) {
                    return false;
                }
                break;

            case PlainText:
                if (!plainTextConfigEditorPanel.validateConfig()) {
                    return false;
                }
                break;

            case JSON:
                if (!jsonConfigEditorPanel.validateConfig()) {
                    return false;
                }
                break;

            default:
                break;
        }

        // The writes start only after every check has passed, so the bean is updated either fully
        // or not at all.
        subscriber.getBrokerConfig().setBrokerUrl(brokerUrlTF.getText().trim());
        subscriber.getBrokerConfig().setSslCertificateInfo(sslInfo);
        subscriber.getBrokerConfig().setQos(qosCB.getSelectedIndex());
        // The username is trimmed, but the password is kept exactly as typed, including any
        // leading or trailing spaces.
        subscriber.getBrokerConfig().setUsername(userTF.getText().trim());
        subscriber.getBrokerConfig().setPassword(new String(passTF.getPassword()));
        subscriber.setEventThreadName(threadCB.getSelectedItem().toString());
        subscriber.setMessageType(msgType);

        // Only the active panel commits; edits made on the other panels are dropped, and the bean
        // keeps its earlier configs for those types.
        switch (msgType) {
            case SparkPlugB:
                sparkPlugConfigEditorPanel.commit();
                break;

            case PlainText:
                plainTextConfigEditorPanel.commit();
                break;

            case JSON:
                jsonConfigEditorPanel.commit();
                break;

            default:
                break;
        }

        // This is called last, after the message type and the active config have been written, so
        // that it works from the new settings.
        subscriber.updateVariables();
        return true;
    }

    private javax.swing.JTextField brokerUrlTF;
    private javax.swing.JPanel cardPanel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private com.norsavia.components.mqttsubscribe.JsonConfigEditorPanel jsonConfigEditorPanel;
    private javax.swing.JComboBox<String> messageTypeCB;
    private javax.swing.JPasswordField passTF;
    private com.norsavia.components.mqttsubscribe.PlainTextConfigEditorPanel plainTextConfigEditorPanel;
    private javax.swing.JComboBox<String> qosCB;
    private com.norsavia.components.mqttsubscribe.SparkPlugConfigEditorPanel sparkPlugConfigEditorPanel;
    private javax.swing.JButton sslCertB;
    private javax.swing.JComboBox<String> threadCB;
    private javax.swing.JTextField userTF;
    /**
     * This holds the SSL certificate info that has been loaded or edited but not yet committed,
     * and it is shared by initializeCustomizer, the SSL dialog handler and commitChanges.
     */
    SSLCertificateInfo sslInfo;
}
