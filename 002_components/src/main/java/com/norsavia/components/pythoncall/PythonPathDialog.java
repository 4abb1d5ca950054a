/*
 * Modal dialog that edits the design property "PYTHON_PATH". The constructor copies the current
 * value into the editable field and looks up "python", then "python.exe", on the PATH to show
 * which executable applies when the property is unset. The browse button fills the field from a
 * file chooser that lists only executable entries. OK clears the property for a blank field,
 * stores the absolute path if it exists and is executable, or otherwise shows an error and stays
 * open. Cancel and the window close button dispose without writing anything.
 */
package com.norsavia.components.pythoncall;

import com.norsavia.design.Design;
import com.norsavia.utils.file.FileUtils;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

public class PythonPathDialog extends javax.swing.JDialog {

  /**
   * Design whose "PYTHON_PATH" property is read in the constructor and written only by the OK
   * handler.
   */
  Design design;

  /**
   * Creates new form PythonPathDialog
   */
  public PythonPathDialog(java.awt.Window parent, Design design) {
    // DOCUMENT_MODAL blocks input to the parent's window hierarchy, and a caller's
    // setVisible(true) does not return until this dialog is hidden or disposed.
    super(parent, java.awt.Dialog.ModalityType.DOCUMENT_MODAL);
    // Must run before the fields are filled, because it creates pathTF and defaultPathTF; calling
    // setText earlier would throw a NullPointerException.
    initComponents();
    this.design = design;

    // Retrieve python path from design
    String curPath = (String)design.getDesignProperty("PYTHON_PATH");
    // A null or empty stored value leaves pathTF blank, which the OK handler treats as "use the
    // default".
    if (curPath != null && !curPath.isEmpty()) {
      pathTF.setText(curPath);
    }
    // Display default python path, i.e. with no path set
    String defaultPath = FileUtils.findExecutableOnPath("python");
    // The second lookup covers systems where only python.exe is on the PATH, for example a typical
    // Windows install.
    if(defaultPath == null) defaultPath = FileUtils.findExecutableOnPath("python.exe"); // Windows
    // This text is only displayed: defaultPathTF is read-only, and its contents are never saved to
    // the design.
    if(defaultPath == null) defaultPath = "No found in PATH";
    defaultPathTF.setText(defaultPath);
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jLabel1 = new javax.swing.JLabel();
    pathTF = new javax.swing.JTextField();
    browseB = new javax.swing.JButton();
    cancelB = new javax.swing.JButton();
    okB = new javax.swing.JButton();
    jLabel3 = new javax.swing.JLabel();
    jLabel4 = new javax.swing.JLabel();
    defaultPathTF = new javax.swing.JTextField();

    // With DISPOSE_ON_CLOSE, closing the window acts like Cancel, and the design property stays as
    // it was.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    setTitle("Python Path");

    jLabel1.setText("Python Path :");

    browseB.setText("...");
    browseB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        browseBActionPerformed(evt);
      }
    });

    cancelB.setText("Cancel");
    cancelB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cancelBActionPerformed(evt);
      }
    });

    okB.setText("OK");
    okB.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        okBActionPerformed(evt);
      }
    });

    jLabel3.setText("If not set, the default Python Path will be used.");

    jLabel4.setText("Default Python Path : ");

    defaultPathTF.setEditable(false);

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(layout.createSequentialGroup()
            .addComponent(jLabel3, javax.swing.GroupLayout.DEFAULT_SIZE, 324, Short.MAX_VALUE)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(okB)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(cancelB)
          )
          .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(jLabel4)
              .addComponent(jLabel1)
            )
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addGroup(layout.createSequentialGroup()
                .addComponent(pathTF)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(browseB)
              )
              .addComponent(defaultPathTF)
            )
          )
        )
        .addContainerGap()
      )
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel4)
          .addComponent(defaultPathTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        )
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel1)
          .addComponent(pathTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(browseB)
        )
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(cancelB)
          .addComponent(okB)
          .addComponent(jLabel3)
        )
        .addContainerGap()
      )
    );

    // Sizes the dialog from the layout's preferred sizes, so it has its final size before it is
    // shown.
    pack();
  }// </editor-fold>//GEN-END:initComponents

  private void browseBActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_browseBActionPerformed
    // Get current selection
    String curSelection = pathTF.getText();
    File curSelFile = null;
    // The chooser starts from the typed path only if that path exists; a blank or missing path
    // gives null, so JFileChooser opens in its default directory.
    if (!curSelection.trim().isEmpty() && (new File(curSelection.trim())).exists()) {
      curSelFile = new File(curSelection.trim());
    }

    JFileChooser chooser = new JFileChooser(curSelFile);
    chooser.setFileFilter(new FileFilter() {

      @Override
      public boolean accept(File f) {
        // Lists only entries whose canExecute is true; the same check applies to directories, so
        // browsing into a folder depends on it reporting executable as well.
        return f.canExecute();
      }

      @Override
      public String getDescription() {
        return "Python Runtime";
      }
    });
    // Cancelling the chooser leaves pathTF unchanged.
    if (chooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
      return;
    }

    curSelFile = chooser.getSelectedFile();
    // Checked again because a name typed into the chooser is not filtered; a choice that is not
    // executable is ignored without a message.
    if (curSelFile.canExecute()) {
      pathTF.setText(curSelFile.getAbsolutePath());
    }
  }// GEN-LAST:event_browseBActionPerformed

  private void okBActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_okBActionPerformed
    // Whitespace-only text counts as empty, so "   " clears the property just as "" does.
    if (pathTF.getText().trim().isEmpty()) {
      // Clear the design property, the default will be used instead
      design.setDesignProperty("PYTHON_PATH", null);
      dispose();
    } else {
      File path = new File(pathTF.getText().trim());
      // The trimmed path must both exist and be executable. Its absolute form is stored, so a
      // relative entry such as "bin/python" is resolved against the process's working directory.
      if (path.exists() && path.canExecute()) {
        design.setDesignProperty("PYTHON_PATH", path.getAbsolutePath());
        dispose();
      } else {
        // The dialog is not disposed, so the user can correct the path or cancel.
        JOptionPane.showMessageDialog(this, "Selected path doesn't exists or is not an executable", "Error", JOptionPane.ERROR_MESSAGE);
      }
    }
  }// GEN-LAST:event_okBActionPerformed

  private void cancelBActionPerformed(java.awt.event.ActionEvent evt) {// GEN-FIRST:event_cancelBActionPerformed
    // Disposing without touching the design leaves the previous PYTHON_PATH value in place,
    // including any edits typed into pathTF.
    dispose();
  }// GEN-LAST:event_cancelBActionPerformed

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton browseB;
  private javax.swing.JButton cancelB;
  private javax.swing.JTextField defaultPathTF;
  private javax.swing.JLabel jLabel1;
  private javax.swing.JLabel jLabel3;
  private javax.swing.JLabel jLabel4;
  private javax.swing.JButton okB;
  private javax.swing.JTextField pathTF;
  // End of variables declaration//GEN-END:variables
}
