/*
 * A Swing form that edits a ReadMail bean's settings. The constructor builds the controls once
 * through initComponents. initializeCustomizer then copies the bean's eight properties into them,
 * and commitChanges checks the required fields and writes all eight back. Both methods work on the
 * bean from getBean, cast to ReadMail.
 */
package com.norsavia.components.readmail;

import com.norsavia.design.gui.GAppBeanCustomizer;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

@SuppressWarnings("serial")
public class ReadMailCustomizer extends GAppBeanCustomizer
{
    /**
     * Creates new customizer ReadMailCustomizer
     */
    public ReadMailCustomizer()
    {
        // Builds the empty controls. Bean values are loaded later by initializeCustomizer.
        initComponents();
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        serverTF = new JTextField();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        userTF = new JTextField();
        jLabel4 = new JLabel();
        jLabel1 = new JLabel();
        passwordTF = new JPasswordField();
        sslCB = new JCheckBox();
        deleteCB = new JCheckBox();
        jLabel5 = new JLabel();
        folderTF = new JTextField();
        aliveCB = new JCheckBox();
        portS = new JSpinner();

        jLabel2.setText("POP3 Server :");

        jLabel3.setText("Port :");

        jLabel4.setText("Username :");

        jLabel1.setText("Password :");

        // Placeholder text only. initializeCustomizer replaces it with the bean's password.
        passwordTF.setText("jPasswordField1");

        sslCB.setText("Enable SSL/TLS");

        deleteCB.setText("Delete message after reading");

        jLabel5.setText("Mail Folder :");

        aliveCB.setText("Keep session alive");

        // The spinner starts at 995, steps by 1 and is bounded to 1..70000. Its Integer values are
        // what commitChanges unboxes into the port.
        portS.setModel(new SpinnerNumberModel(995, 1, 70000, 1));

        // Horizontally there are three bands: a label column beside a field column for server,
        // port, username and password; a row holding the three checkboxes; and the folder label
        // with its field.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel2)
                            .addComponent(jLabel3)
                            .addComponent(jLabel4)
                            .addComponent(jLabel1))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(userTF, GroupLayout.DEFAULT_SIZE, 412, Short.MAX_VALUE)
                            .addComponent(serverTF)
                            .addComponent(passwordTF)
                            .addComponent(portS)))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addComponent(sslCB)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(deleteCB)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(aliveCB)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel5)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(folderTF)))
                .addContainerGap())
        );
        // Vertically the rows stack server, port, username, password and folder, each label
        // aligned on the baseline of its field. The checkbox row is pushed to the bottom by a gap
        // that can grow without limit.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(serverTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(portS, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(userTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(passwordTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(folderTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel5))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(deleteCB)
                    .addComponent(sslCB)
                    .addComponent(aliveCB))
                )
        );
    }// </editor-fold>//GEN-END:initComponents
    
    /**
     * Copies every bean property into its control. The port goes into the spinner as an Integer.
     */
    protected void initializeCustomizer()
     {
        ReadMail readMail = (ReadMail)getBean();
        
        serverTF.setText(readMail.getServer());
        portS.setValue(readMail.getPort());
        userTF.setText(readMail.getUsername());
        passwordTF.setText(readMail.getPassword());
        folderTF.setText(readMail.getFolderName());
        sslCB.setSelected(readMail.isEnableTLS());
        deleteCB.setSelected(readMail.isDeleteReadMessage());
        aliveCB.setSelected(readMail.isKeepSessionAlive());
    }
    
    /**
     * On the first blank field among server, username and folder, in that order, it shows an error
     * dialog and returns false. The checks run before any setter, so a rejected commit leaves the
     * bean unchanged.
     */
    public boolean commitChanges()
    {
        ReadMail readMail = (ReadMail)getBean();
                
        if (serverTF.getText().trim().equals(""))
        {
            JOptionPane.showMessageDialog(this, "Enter a valid POP3 mail server", "Invalid Server", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        if (userTF.getText().trim().equals(""))
        {
            JOptionPane.showMessageDialog(this, "Enter a valid mail login username", "Invalid Username", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        if (folderTF.getText().trim().equals(""))
        {
            JOptionPane.showMessageDialog(this, "Enter a valid mail folder", "Invalid Folder", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // Text values are trimmed before they are stored, so spaces typed around the server,
        // username or folder name are dropped.
        readMail.setServer(serverTF.getText().trim());
        // getValue returns an Integer from the number model, and the cast unboxes it.
        readMail.setPort((int)portS.getValue());
        readMail.setUsername(userTF.getText().trim());
        // The password is taken from the field's char array exactly as typed. It is not trimmed,
        // and because it is not checked it may be empty.
        readMail.setPassword(new String(passwordTF.getPassword()));
        readMail.setFolderName(folderTF.getText().trim());
        // Each checkbox state maps directly onto one boolean property.
        readMail.setEnableTLS(sslCB.isSelected());
        readMail.setDeleteReadMessage(deleteCB.isSelected());
        readMail.setKeepSessionAlive(aliveCB.isSelected());
        return true;
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox aliveCB;
    /**
     * Fields assigned in initComponents. The text fields, spinner and checkboxes are read and
     * written by initializeCustomizer and commitChanges, while the labels are only placed in the
     * layout.
     */
    private JCheckBox deleteCB;
    private JTextField folderTF;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JPasswordField passwordTF;
    private JSpinner portS;
    private JTextField serverTF;
    private JCheckBox sslCB;
    private JTextField userTF;
    // End of variables declaration//GEN-END:variables
    
}
