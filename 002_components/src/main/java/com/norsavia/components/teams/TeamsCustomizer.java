/*
 * Edits a Teams component's webhook URL and message in a form with a URL field, a Help button and
 * a multi-line message area. initializeCustomizer copies the bean's values into the fields, and
 * commitChanges validates them and writes them back, refusing blank input. Insert Variable opens a
 * chooser over the design's variables and inserts the choice at the caret as a handlebar
 * placeholder. It then converts any legacy placeholders in the whole text to the same form.
 */
package com.norsavia.components.teams;

import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.ui.SelectionPreservingCaret;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Teams customizer
 */
public class TeamsCustomizer extends GAppBeanCustomizer {

    /**
     * Constructor
     */
    public TeamsCustomizer() {
        initComponents();
        // The caret is installed after initComponents because messageTF does not exist until that
        // method has run.
        messageTF.setCaret(new SelectionPreservingCaret());
    }

    // Variables declaration - do not modify
    private JButton connectorHelpButton;
    private JButton insertVariableButton;
    private JLabel jLabel2;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JTextArea messageTF;
    private JTextField urlTF;
    
    /**
     * Builds the widgets and their GroupLayout; in the size arguments, -1 means GroupLayout's
     * default size and Short.MAX_VALUE lets a component grow with the panel.
     */
    private void initComponents() {
        
        jLabel2 = new JLabel();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        messageTF = new JTextArea();
        insertVariableButton = new JButton();
        urlTF = new JTextField();
        connectorHelpButton = new JButton();

        jLabel2.setText("Connector Webhook URL : ");

        jPanel2.setBorder(BorderFactory.createTitledBorder("Post Message"));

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
        // Horizontally, a growing gap pushes the button to the right edge while the scroll pane
        // spans the full width.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addContainerGap(-1, Short.MAX_VALUE)
                .addComponent(insertVariableButton)
                .addContainerGap())
            .addComponent(jScrollPane1)
        );
        // Vertically, the message area prefers 290 pixels and takes all spare height, with the
        // button placed below it.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                .addComponent(jScrollPane1, -1, 290, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(insertVariableButton))
        );

        connectorHelpButton.setText("Help");
        connectorHelpButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                connectorHelpButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The URL field prefers 659 pixels of width and absorbs any extra width between its label
        // and the Help button; the message panel spans the full width below.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(urlTF, -1, 659, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(connectorHelpButton)
                .addContainerGap())
            .addComponent(jPanel2, -1, -1, Short.MAX_VALUE)
        );
        // The label, field and Help button share a baseline row at the top, and the message panel
        // fills the remaining height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(urlTF, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(connectorHelpButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, -1, -1, Short.MAX_VALUE))
        );

    }                        

    private void insertVariableButtonActionPerformed(ActionEvent evt) {                                                     
        // The chooser is built from the edited bean's design, so bean must already be set when
        // this button is used.
        DesignVariableChooser chooser = new DesignVariableChooser(this, this.bean.getDesign(),
                0, true, this.bean);
        // Cancelling leaves the message text untouched.
        if (chooser.showDialog() == JOptionPane.CANCEL_OPTION) {
            return;
        }
        // replaceSelection inserts at the caret, or replaces the selected text if there is a
        // selection.
        messageTF.replaceSelection(IMessageWithVariables.toHandlebarVariable(chooser.getSelectedVariableString()));
        // This runs over the whole text after the insert, so legacy-form placeholders anywhere in
        // the message are converted, not only the one just added.
        messageTF.setText(IMessageWithVariables.migrateLegacyVariablesToHandlebars(messageTF.getText()));
    }                                                    

    private void connectorHelpButtonActionPerformed(ActionEvent evt) {                                                    
        try {
            // Opens the external webhook setup guide in the system browser; any failure, such as a
            // platform without desktop support, is only logged.
            Desktop.getDesktop().browse(new URI("https://docs.microsoft.com/en-us/microsoftteams/platform/webhooks-and-connectors/how-to/add-incoming-webhook"));
        } catch (Exception ex) {
            GriffinLogger.error(ex);
        }
    }                                                   

    protected void initializeCustomizer() {
        // With no bean attached, the fields keep their empty defaults.
        if (bean == null) {
            return;
        }
        Teams teams = (Teams) bean;
        urlTF.setText(teams.getWebhook());
        messageTF.setText(teams.getMessage());
    }

    public boolean commitChanges() {
        // With no bean there is nothing to save, so true lets the dialog close.
        if (bean == null) {
            return true;
        }
        
        // The blank checks use trimmed text, but the untrimmed text is what gets stored below.
        if (urlTF.getText().trim().equals("")) {
            JOptionPane.showMessageDialog(this, "Enter a valid webhook URL", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // Returning false after the error dialog keeps the customizer open for correction.
        if (messageTF.getText().trim().equals("")){
            JOptionPane.showMessageDialog(this, "Empty message", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        Teams teams = (Teams) bean;
        // The bean changes only after both checks pass, so a rejected commit leaves it as it was.
        teams.setWebhook(urlTF.getText());
        teams.setMessage(messageTF.getText());
        return true;
    }
}
