/*
 * Provides the Swing panel for editing a LogMessage: a combo box for the level, a text area for
 * the message and a button that inserts a chosen design variable. initializeCustomizer copies the
 * bean's values into the widgets. commitChanges validates the text and then writes both values
 * back, with the bean field from the superclass linking the two steps. Combo indices 0, 1 and 2
 * map to the information, warning and error constants in both directions.
 */
package com.norsavia.components.logmessage;

import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.ui.SelectionPreservingCaret;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

public class LogMessageCustomizer extends GAppBeanCustomizer {

    private JButton insertVariableButton;
    private JLabel jLabel2;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JTextArea messageTF;
    /**
     * Item order must match the index mapping used in initializeCustomizer and commitChanges: 0
     * Information, 1 Warning, 2 Error.
     */
    private JComboBox messageTypeCB;

    public LogMessageCustomizer() {
        initComponents();
        // Must follow initComponents, which is where messageTF is created.
        messageTF.setCaret(new SelectionPreservingCaret());
    }

    private void initComponents() {
        jLabel2 = new JLabel();
        messageTypeCB = new JComboBox<>();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        messageTF = new JTextArea();
        insertVariableButton = new JButton();

        jLabel2.setText("Message Type :");

        messageTypeCB.setModel(new DefaultComboBoxModel<>(new String[] { "Information", "Warning", "Error" }));

        jPanel2.setBorder(BorderFactory.createTitledBorder("Log Message"));

        messageTF.setColumns(20);
        messageTF.setRows(5);
        jScrollPane1.setViewportView(messageTF);

        insertVariableButton.setText("Insert Variable");
        insertVariableButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                insertVariableButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The text area's scroll pane fills the panel width, with the button right-aligned beneath
        // it; 863 and 301 are its preferred width and height, and Short.MAX_VALUE lets it grow
        // with the window.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(insertVariableButton)
                .addContainerGap())
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 863, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 301, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(insertVariableButton))
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The level label and combo box sit in a row above the titled panel; the combo box can
        // shrink to 0 or grow without limit, with 755 as its preferred width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(messageTypeCB, 0, 755, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(messageTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void insertVariableButtonActionPerformed(ActionEvent evt) {
        // The chooser is built from the bean's design, so bean must already be set when the button
        // is pressed.
        DesignVariableChooser chooser = new DesignVariableChooser(this, bean.getDesign(), 0, true, bean);
        // A dialog result of 2 leaves the text untouched; any other result inserts the chosen
        // variable.
        if (chooser.showDialog() == 2)
            return;

        // The variable replaces the current selection, or is inserted at the caret when nothing is
        // selected. The whole text is then passed through migrateLegacyVariablesToHandlebars and
        // replaced with the result.
        messageTF.replaceSelection(IMessageWithVariables.toHandlebarVariable(chooser.getSelectedVariableString()));
        messageTF.setText(IMessageWithVariables.migrateLegacyVariablesToHandlebars(messageTF.getText()));
    }

    protected void initializeCustomizer() {
        if (bean == null)
            return;

        LogMessage log = (LogMessage) bean;
        // Any level other than information or warning, including codes outside 1 to 3, selects
        // Error.
        switch (log.getMessageType()) {
        case LogMessage.INFORMATION_TYPE:
            messageTypeCB.setSelectedIndex(0);
            break;
        case LogMessage.WARNING_TYPE:
            messageTypeCB.setSelectedIndex(1);
            break;
        default:
            messageTypeCB.setSelectedIndex(2);
            break;
        }

        messageTF.setText(log.getMessage());
    }

    public boolean commitChanges() {
        // With no bean there is nothing to save, so the panel reports success.
        if (bean == null)
            return true;

        // Blank or whitespace-only text is rejected with an error dialog and a false result, and
        // the bean is left unchanged.
        if (messageTF.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Empty message", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        LogMessage log = (LogMessage) bean;
        // Index 2, or any other index, stores the error level.
        switch (messageTypeCB.getSelectedIndex()) {
        case 0:
            log.setMessageType(LogMessage.INFORMATION_TYPE);
            break;
        case 1:
            log.setMessageType(LogMessage.WARNING_TYPE);
            break;
        default:
            log.setMessageType(LogMessage.ERROR_TYPE);
            break;
        }

        // setMessage turns lone LF characters into CR LF, so reopening the panel can show text
        // that differs from what was typed in its line endings only.
        log.setMessage(messageTF.getText());
        return true;
    }
}
