/*
 * Modal help dialog that shows a fixed HTML table describing the data-out settings, with a single
 * Close button. The Close button and the window's close box both go through doClose, which records
 * RET_CANCEL, hides the dialog and disposes it. The dialog is sized by pack inside initComponents
 * and then centred on its parent.
 */
package com.norsavia.components.dataout;

import javax.swing.GroupLayout;
import javax.swing.JDialog;

public class InfoDialog extends javax.swing.JDialog {

    /** Return status returned for cancel button */
    public static final int RET_CANCEL = 0;
    /** Return status returned for OK button */
    public static final int RET_OK = 1;

    /** Creates new InfoDialog */
    public InfoDialog(JDialog parent) {
        // Modal, so setVisible(true) in the caller blocks until the dialog closes.
        super(parent, true);
        initComponents();
        // Runs after initComponents has called pack, so the dialog is centred using its final
        // size.
        setLocationRelativeTo(parent);
    }

    
    /** @return the return status of this dialog - one of RET_OK or RET_CANCEL */
    public int getReturnStatus() {
        return returnStatus;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jPanel2 = new javax.swing.JPanel();
        jLabel2 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        cancelButton = new javax.swing.JButton();

        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                closeDialog(evt);
            }
        });

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Information"));

        // The fixed table width of 400 lets the long descriptions wrap inside the label.
        jLabel2.setText("<html>\n<table width=\"400\">\n   <tr><td>Database Hostname</td><td>Griffin Database Hostname. Usually localhost</td></tr>\n   <tr><td>Status Values</td><td>0 or Empty = GOOD, 1 = WARNING, 2 = BAD</td></tr>\n   <tr><td>Data Valid Period</td><td>The period for which the values written out in this cycle are valid. If the tags are not updated for a  period more than the valid period (e.g application stopped). The Griffin Database will mark them as BAD</td></tr>\n</table>\n</html>");

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jLabel2, GroupLayout.DEFAULT_SIZE, 404, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel2)
                .addContainerGap(20, Short.MAX_VALUE))
        );

        getContentPane().add(jPanel2, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        cancelButton.setText("Close");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        jPanel1.add(cancelButton);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        pack();
    }

    private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
        // Close is wired as a cancel, the same as closing the window.
        doClose(RET_CANCEL);
    }

    /** Closes the dialog */
    private void closeDialog(java.awt.event.WindowEvent evt) {
        doClose(RET_CANCEL);
    }

    /**
     * Records the status before hiding, so getReturnStatus reports it once the modal setVisible
     * call returns; dispose then releases the window's resources.
     */
    private void doClose(int retStatus) {
        returnStatus = retStatus;
        setVisible(false);
        dispose();
    }
    
    // Variables declaration
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    // End of variables declaration
    
    private int returnStatus = RET_CANCEL;
    

}
