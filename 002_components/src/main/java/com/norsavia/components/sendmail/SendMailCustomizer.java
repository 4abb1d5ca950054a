/*
 * Swing editor panel that shows a SendMail bean's sender, recipients, subject, body, body format,
 * attachment file paths and SMTP settings as form fields, and writes them back after basic checks.
 * initializeCustomizer copies the bean into the fields and builds attachmentModel. The button
 * handlers then edit the fields, the attachment list and the smtpInfo object, and commitChanges
 * validates the fields and copies everything back to the bean. smtpInfo is shared by the SMTP
 * button and commitChanges, and the same object is stored on the bean. attachmentModel exists only
 * after initializeCustomizer has run, so the attachment handlers and commitChanges depend on it
 * being called first.
 */
package com.norsavia.components.sendmail;

import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.utils.IMessageWithVariables;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * Editor for a SendMail bean; getBean() is cast to SendMail in both initializeCustomizer and
 * commitChanges, so any other bean type fails with a ClassCastException.
 */
public class SendMailCustomizer extends GAppBeanCustomizer {

    /**
     * SMTP settings under edit; null until the bean supplies some or one of the SMTP prompts
     * creates an empty SMTPInfo.
     */
    SMTPInfo smtpInfo;

    /**
     * Creates new form SendMailCustomizer
     */
    public SendMailCustomizer() {
        // Only the widgets exist after construction; the fields stay empty and attachmentModel
        // stays null until initializeCustomizer runs.
        initComponents();
    }

    /**
     * Generated widget and layout setup; field values are not touched here.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        fromAddressTF = new JTextField();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        toAddressesTF = new JTextField();
        subjectTF = new JTextField();
        jLabel4 = new JLabel();
        jTabbedPane1 = new JTabbedPane();
        jPanel1 = new JPanel();
        insertVariableButton = new JButton();
        jScrollPane1 = new JScrollPane();
        messageTF = new JTextArea();
        smtpButton = new JButton();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        // Raw JList, so the model's elements come back as Object and are turned into strings with
        // toString() in commitChanges.
        attachmentJList = new JList<>();
        addAttachmentButton = new JButton();
        removeAttachmentButton = new JButton();
        jLabel1 = new JLabel();
        messageTypeCB = new JComboBox<>();

        jLabel2.setText("From Address :");

        jLabel3.setText("To Addresses :");

        jLabel4.setText("Subject :");

        insertVariableButton.setText("Insert Variable");
        insertVariableButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                insertVariableButtonActionPerformed(evt);
            }
        });

        messageTF.setColumns(20);
        messageTF.setRows(5);
        jScrollPane1.setViewportView(messageTF);

        smtpButton.setText("Setup Mail Server");
        smtpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                smtpButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // The flexible gap between the two buttons pushes smtpButton to the left edge and
        // insertVariableButton to the right; the text area takes the full width.
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(smtpButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                                .addComponent(insertVariableButton)
                                .addContainerGap())
                        .addComponent(jScrollPane1, -1, 590, Short.MAX_VALUE)
        );
        // The message area grows vertically and the button row stays at its preferred height below
        // it.
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                                .addComponent(jScrollPane1, -1, 288, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(insertVariableButton)
                                        .addComponent(smtpButton)))
        );

        jTabbedPane1.addTab("Message", jPanel1);

        jScrollPane2.setViewportView(attachmentJList);

        addAttachmentButton.setText("Add");
        addAttachmentButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addAttachmentButtonActionPerformed(evt);
            }
        });

        removeAttachmentButton.setText("Remove");
        removeAttachmentButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeAttachmentButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The trailing container gap of at least 446 keeps Add and Remove together at the left of
        // the row.
        jPanel2Layout.setHorizontalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(addAttachmentButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(removeAttachmentButton)
                                .addContainerGap(446, Short.MAX_VALUE))
                        .addComponent(jScrollPane2, -1, 584, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
                jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                                .addComponent(jScrollPane2, -1, 282, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(addAttachmentButton)
                                        .addComponent(removeAttachmentButton))
                                .addContainerGap())
        );

        jTabbedPane1.addTab("Attachments", jPanel2);

        jLabel1.setText("Format :");

        // The item order is the stored message type: index 0 is "Plain Text" and 1 is "HTML", read
        // and written with setSelectedIndex and getSelectedIndex.
        messageTypeCB.setModel(new DefaultComboBoxModel<>(new String[]{"Plain Text", "HTML"}));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // Two columns, labels and then fields, with the tabbed pane spanning the full width
        // underneath.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel2)
                                        .addComponent(jLabel3)
                                        .addComponent(jLabel4)
                                        .addComponent(jLabel1))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(subjectTF)
                                        .addComponent(toAddressesTF)
                                        .addComponent(fromAddressTF)
                                        .addComponent(messageTypeCB, 0, -1, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // The -2, -1, -2 sizes (GroupLayout PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE) pin each
        // field row to its preferred height, so only the tabbed pane grows when the panel grows
        // vertically.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel2)
                                        .addComponent(fromAddressTF, -2, -1, -2))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel3)
                                        .addComponent(toAddressesTF, -2, -1, -2))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel4)
                                        .addComponent(subjectTF, -2, -1, -2))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(messageTypeCB, -2, -1, -2))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTabbedPane1))
        );
    }// </editor-fold>

    /**
     * Inserts the chosen design variable at the caret, replacing any selected text, in handlebar
     * form.
     */
    private void insertVariableButtonActionPerformed(ActionEvent evt) {
        DesignVariableChooser chooser = new DesignVariableChooser(this, bean.getDesign(), 0, true, bean);
        // A return value of 2 leaves the message unchanged.
        if (chooser.showDialog() == 2)
            return;

        messageTF.replaceSelection(IMessageWithVariables.toHandlebarVariable(chooser.getSelectedVariableString()));
        // Rewrites the whole message so any older variable syntax already in the text is converted
        // to handlebar form along with the new insert.
        messageTF.setText(IMessageWithVariables.migrateLegacyVariablesToHandlebars(messageTF.getText()));
    }

    private void removeAttachmentButtonActionPerformed(ActionEvent evt) {
        int[] indices = attachmentJList.getSelectedIndices();
        // Example: with items [a, b, c, d] and indices {1, 3} selected, index 3 (d) goes first and
        // then index 1 (b), leaving [a, c]. Going upward instead would turn [a, b, c, d] into [a,
        // c, d] and then fail on index 3. An empty selection gives an empty array and removes
        // nothing.
        Arrays.sort(indices);
        // remove from the highest index down so earlier removals don't shift later ones
        for (int i = indices.length - 1; i >= 0; i--)
            attachmentModel.remove(indices[i]);
    }

    /**
     * Appends the chosen file's absolute path; there is no check for a duplicate or for whether
     * the file exists.
     */
    private void addAttachmentButtonActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        // Cancelling the dialog or an error in it adds nothing.
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return;

        attachmentModel.addElement(chooser.getSelectedFile().getAbsolutePath());
    }

    /**
     * Opens the SMTP settings dialog on the current smtpInfo, creating an empty one first if there
     * is none, so commitChanges later stores that same object on the bean.
     */
    private void smtpButtonActionPerformed(ActionEvent evt) {
        if (smtpInfo == null) {
            smtpInfo = new SMTPInfo();
        }
        SMTPInfoDialog dialog = new SMTPInfoDialog(SwingUtilities.getWindowAncestor(this), smtpInfo);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * Copies the bean into the form; this must run before the attachment buttons or commitChanges
     * are used, because it creates attachmentModel.
     */
    @Override
    protected void initializeCustomizer() {
        SendMail sendMail = (SendMail) getBean();
        fromAddressTF.setText(sendMail.getFromAddress());
        toAddressesTF.setText(sendMail.getToAddresses());
        subjectTF.setText(sendMail.getSubject());
        messageTF.setText(sendMail.getMessage());
        // JComboBox rejects an index below -1 or at least the item count with an
        // IllegalArgumentException, so a stored type outside 0..1 (or -1) fails here.
        messageTypeCB.setSelectedIndex(sendMail.getMessageType());

        // May be null, in which case the SMTP button or commitChanges creates one later.
        smtpInfo = sendMail.getSMTPInfo();

        // A fresh model is built on every call, so earlier list edits are dropped; a null
        // attachment array gives an empty list.
        attachmentModel = new DefaultListModel<>();
        if (sendMail.getAttachments() != null) {
            for (String attFile : sendMail.getAttachments())
                attachmentModel.addElement(attFile);
        }
        attachmentJList.setModel(attachmentModel);
    }

    /**
     * Returns false, with an error dialog, when the from, to or message field is blank; in that
     * case nothing is written to the bean. The subject may be blank.
     */
    @Override
    public boolean commitChanges() {
        SendMail sendMail = (SendMail) getBean();

        // The SMTP prompt comes before the field checks, so smtpInfo is created even when
        // validation then fails, and a later commit does not prompt again.
        if (smtpInfo == null) {
            smtpInfo = new SMTPInfo();
            SMTPInfoDialog dialog = new SMTPInfoDialog(SwingUtilities.getWindowAncestor(this), smtpInfo);
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        }

        // Whitespace-only text counts as empty, because it is trimmed before the comparison.
        if (fromAddressTF.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Enter a valid from mail address", "Invalid From Address", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (toAddressesTF.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Enter a valid To mail address", "Invalid To Address", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (messageTF.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Enter a valid message", "Invalid Message", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        sendMail.setFromAddress(fromAddressTF.getText().trim());
        sendMail.setToAddresses(toAddressesTF.getText().trim());
        sendMail.setSubject(subjectTF.getText().trim());
        sendMail.setMessage(messageTF.getText());
        sendMail.setMessageType(messageTypeCB.getSelectedIndex());

        // An empty list gives a zero-length array, not null.
        String[] attachments = new String[attachmentModel.getSize()];
        for (int i = 0; i < attachments.length; i++)
            attachments[i] = attachmentModel.get(i).toString();
        sendMail.setAttachments(attachments);

        sendMail.setSMTPInfo(smtpInfo);

        return true;
    }

    // Variables declaration - do not modify
    private JButton addAttachmentButton;
    private JList attachmentJList;
    private JTextField fromAddressTF;
    private JButton insertVariableButton;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTabbedPane jTabbedPane1;
    private JTextArea messageTF;
    private JComboBox<String> messageTypeCB;
    private JButton removeAttachmentButton;
    private JButton smtpButton;
    private JTextField subjectTF;
    private JTextField toAddressesTF;

    /**
     * Backing model for attachmentJList holding the attachment paths as strings; replaced on each
     * initializeCustomizer call.
     */
    DefaultListModel attachmentModel;
    // End of variables declaration
}
