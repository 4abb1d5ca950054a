package com.norsavia.components.pythoncall;

import com.norsavia.design.extcall.CallParameter;
import com.norsavia.design.extcall.CallParametersEditorPanel;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.extcall.Function;
import com.norsavia.extcall.python.PythonFileTemplateEditorDialog;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * Customizer for a PythonCall bean. Selections stay in this panel's fields until commitChanges
 * copies them to the bean, except the Python path, which PythonPathDialog writes straight to the
 * design.
 */
public class PythonCallCustomizer extends GAppBeanCustomizer {

  /**
   * Creates new customizer to PythonCall
   */
  public PythonCallCustomizer() {
    initComponents();
  }

  // The bean being customized.
  PythonCall pythonCall;
  // The functions in the  selected python file.
  transient FunctionInfo[] functions;
  // The values of the arguments used to call the function
  CallParameter[] pythonArguments;
  // Panel used to edit the arguments of a function.
  CallParametersEditorPanel argEditor;
  transient FunctionInfo selectedFunction;

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    jLabel1 = new JLabel();
    filesCB = new JComboBox<>();
    jLabel2 = new JLabel();
    funcCB = new JComboBox<>();
    genTemplateB = new JButton();
    restartCB = new JCheckBox();
    jTabbedPane1 = new JTabbedPane();
    jPanel1 = new JPanel();
    callParamSP = new JScrollPane();
    argEditorParentPanel = new JPanel();
    jPanel2 = new JPanel();
    envListEditorPanel = new EnvListEditorPanel();
    changePythonPathB = new JButton();

    jLabel1.setText("Python File :");

    filesCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        filesCBActionPerformed(evt);
      }
    });

    jLabel2.setText("Function :");

    funcCB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        funcCBActionPerformed(evt);
      }
    });

    genTemplateB.setText("Generate Python Template");
    genTemplateB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        genTemplateBActionPerformed(evt);
      }
    });

    restartCB.setText(" Restart Python Process For Every Call");

    jPanel1.setBorder(BorderFactory.createTitledBorder(""));

    argEditorParentPanel.setLayout(new BorderLayout());
    callParamSP.setViewportView(argEditorParentPanel);

    GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(callParamSP, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 652, Short.MAX_VALUE)
    );
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(callParamSP, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 325, Short.MAX_VALUE)
    );

    jTabbedPane1.addTab("Call Parameters", jPanel1);

    GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(envListEditorPanel, GroupLayout.DEFAULT_SIZE, 654, Short.MAX_VALUE)
    );
    jPanel2Layout.setVerticalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(envListEditorPanel, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
      )
    );

    jTabbedPane1.addTab("Environment Variables", jPanel2);

    changePythonPathB.setText("Change Python Path");
    changePythonPathB.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        changePythonPathBActionPerformed(evt);
      }
    });

    GroupLayout layout = new GroupLayout(this);
    this.setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addGroup(layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(jLabel1)
              .addComponent(jLabel2)
            )
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
              .addComponent(funcCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addGroup(layout.createSequentialGroup()
                .addComponent(filesCB, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(genTemplateB)
              )
            )
          )
          .addGroup(layout.createSequentialGroup()
            .addComponent(restartCB)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(changePythonPathB)
          )
        )
        .addContainerGap()
      )
      .addComponent(jTabbedPane1, GroupLayout.Alignment.TRAILING)
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel1)
          .addComponent(filesCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(genTemplateB)
        )
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(jLabel2)
          .addComponent(funcCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        )
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
          .addComponent(restartCB)
          .addComponent(changePythonPathB)
        )
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jTabbedPane1)
      )
    );
  }// </editor-fold>//GEN-END:initComponents

  private void filesCBActionPerformed(ActionEvent evt) {// GEN-FIRST:event_filesCBActionPerformed
    // Arguments are rebuilt only when the function list loaded. On failure the panel keeps the
    // error text instead.
    if (updateFunctionList()) {
      updateFunctionArguments();
    }
  }// GEN-LAST:event_filesCBActionPerformed

  private void funcCBActionPerformed(ActionEvent evt) {// GEN-FIRST:event_funcCBActionPerformed
    updateFunctionArguments();
  }// GEN-LAST:event_funcCBActionPerformed

  private void genTemplateBActionPerformed(ActionEvent evt) {// GEN-FIRST:event_genTemplateBActionPerformed
    PythonFileTemplateEditorDialog dialog = new PythonFileTemplateEditorDialog(SwingUtilities.getWindowAncestor(this));
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
    // Refreshes the list so a file written by the template dialog appears. updateFileList keeps
    // the previous selection if it is still present.
    updateFileList();
  }// GEN-LAST:event_genTemplateBActionPerformed

  private void changePythonPathBActionPerformed(ActionEvent evt) {// GEN-FIRST:event_changePythonPathBActionPerformed
    // The path is stored on the design, not on this bean. commitChanges does not write it, and
    // cancelling the customizer does not undo it.
    PythonPathDialog dialog = new PythonPathDialog(SwingUtilities.getWindowAncestor(this), pythonCall.getDesign());
    dialog.setLocationRelativeTo(this);
    dialog.setVisible(true);
  }// GEN-LAST:event_changePythonPathBActionPerformed

  // Wrapper for Function info to determine the description used in the dropdown list
  class FunctionInfo {

    Function func;

    public FunctionInfo(Function func) {
      this.func = func;
    }

    public Function getFunction() {
      return func;
    }

    @Override
    public String toString() {
      // Text shown in the function dropdown. A blank or whitespace-only description falls back to
      // the function name.
      return func.getDescription().trim().isEmpty() ? func.getName() : func.getDescription();
    }

    public String getFunctionName() {
      return func.getName();
    }
  }

  // Update list of python files
  private void updateFileList() {
    // Get Previously Selected File
    Object selectedFile = filesCB.getSelectedItem();
    // Update File List
    String[] pythonFiles = pythonCall.getPythonInterfaces().getPythonFilePaths();
    // The new model selects its first entry. The previous selection is restored below only if it
    // is still in the list.
    filesCB.setModel(new DefaultComboBoxModel<>(pythonFiles));
    // Re-select previously selected file
    if (selectedFile != null) {
      filesCB.setSelectedItem(selectedFile);
    }
  }

  /**
   * Override this method to populate the customzer with the initial values of
   * the Bean Property values.
   */
  @Override
  protected void initializeCustomizer() {
    // Must be set before updateFileList, which reads pythonCall.
    pythonCall = (PythonCall) getBean();

    // Initialize file list
    updateFileList();
    // Intialize current selected file
    filesCB.setSelectedItem(pythonCall.getPythonFileName());
    // Initialize restart python process flag
    restartCB.setSelected(pythonCall.isRestartPythonProcess());
    // Initialize Environment Variables
    envListEditorPanel.setEditList(pythonCall.getEnvVarList());

    // Initialize Function List
    if (updateFunctionList()) {
      for (int i = 0; i < functions.length; i++) {
        if (functions[i].getFunctionName().equals(pythonCall.getFunctionName())) {
          // setSelectedIndex fires funcCB's listener. That rebuilds the argument editor with the
          // bean's stored values, because the file and function now match the bean. If no name
          // matches, the model's default selection is kept and its arguments are built below.
          funcCB.setSelectedIndex(i);
          return;
        }
      }
      updateFunctionArguments();
    }
  }

  /**
   * Update the function list for the currently selected python file.
   *
   * @return True if the functions for the selected file were loaded
   * @return False if there was an error loading the functions for the selected
   * file.
   */
  private boolean updateFunctionList() {
    // Any failure ends up in the catch. This includes an empty file list, where getSelectedItem()
    // is null and toString() throws. In that case no error text is shown.
    try {
      // Get currently selected file
      String file = filesCB.getSelectedItem().toString();
      // Get functions defined in the given file.
      com.norsavia.extcall.Function[] funcs
              = pythonCall.getPythonInterfaces().getPythonFunctions(
                      file, PythonCall.envListToMap(envListEditorPanel.getEditList()));
      // Store functions defined in the given file in this object and set the python call  
      // elements of the customizer.
      functions = new FunctionInfo[funcs.length];
      for (int i = 0; i < functions.length; i++) {
        functions[i] = new FunctionInfo(funcs[i]);
      }
      // Set the dropdown list for the function list in the GUI
      funcCB.setModel(new DefaultComboBoxModel(functions));
      return true;
    } catch (Exception ex) {
      System.err.println(ex.getMessage());
      ex.printStackTrace(System.err);
      // Failed to load functions in file, warn user.
      // the functions of the file selected before are not this file's: none can be chosen
      funcCB.setModel(new DefaultComboBoxModel());
      selectedFunction = null;
      argEditorParentPanel.removeAll();
      if (filesCB.getSelectedItem() != null) {
        String file = filesCB.getSelectedItem().toString();
        if (!file.trim().isEmpty()) {
          String[] errLines = pythonCall.getPythonInterfaces().getPythonErrors(file);
          if (errLines != null) {
            StringBuilder errs = new StringBuilder();
            errs.append("Error in Python file ").append(file).append(":\n");
            for (String err : errLines) {
              errs.append(err).append("\n");
            }
            JTextArea errTA = new JTextArea();
            errTA.setText(errs.toString());
            argEditorParentPanel.add(errTA, BorderLayout.NORTH);
            // Needed after removeAll/add so the scroll pane lays out the new contents.
            callParamSP.revalidate();
            repaint();
            System.err.println(errs.toString());
          }
        }
      }
      return false;
    }
  }

  // Update the list of arguments and the argument editor panel for the currently selected function
  // and currently selected python file.
  private void updateFunctionArguments() {
    PythonCall call = (PythonCall) getBean();
    // Get Function Information for Python Function.
    selectedFunction = (FunctionInfo) funcCB.getSelectedItem();
    // A null selection means the loaded file defines no functions. The panel is cleared, and
    // commitChanges will refuse.
    if (selectedFunction == null) {
      // The selected file defines no functions, nothing to edit.
      argEditorParentPanel.removeAll();
      callParamSP.revalidate();
      repaint();
      return;
    }
    com.norsavia.extcall.CallParamInfo[] params = selectedFunction.getFunction().getCallParameters();

    ArrayList<CallParameter> argList = new ArrayList<>();
    String selFile = filesCB.getSelectedItem().toString();
    // Stored values are reused only when the bean already points at this same file and function.
    // Parameters are matched by name, and the result follows the function's current parameter
    // order. Example: stored a,b and current parameters a,c give stored a, a default c, and b
    // dropped.
    if (call.getPythonFileName().equals(selFile) && call.getFunctionName().equals(selectedFunction.getFunctionName())) {
      // Call is configured for the python file selected in the gui, copy the current values to the argument list
      CallParameter[] args = call.getArguments();
      for (com.norsavia.extcall.CallParamInfo param : params) {
        boolean foundMatch = false;
        for (CallParameter arg : args) {
          if (param.getName().equals(arg.getName())) {
            argList.add(arg);
            foundMatch = true;
            break;
          }
        }
        if (!foundMatch) {
          argList.add(new CallParameter(param));
        }
      }
    } else {
      // Call does not points to the file and method currently selected is the GUI, use default argument list.
      for (com.norsavia.extcall.CallParamInfo param : params) {
        argList.add(new CallParameter(param));
      }
    }
    // The editor gets this same array. commitChanges stores it on the bean after applySettings.
    pythonArguments = argList.toArray(new CallParameter[argList.size()]);

    // Create the list editor panel for the parameters of the python call and display.
    argEditorParentPanel.removeAll();
    // Whenever selectedFunction is non-null, argEditor was created here for it. commitChanges
    // relies on this.
    argEditor = new CallParametersEditorPanel(params, pythonArguments, bean.getDesign(), bean);
    argEditorParentPanel.add(argEditor, BorderLayout.NORTH);
    callParamSP.revalidate();
    repaint();
  }

  //<editor-fold defaultstate="collapsed" desc="componentSetup">  
  /**
   * Checks that the input in this customizer is valid. If it is, the changes
   * are saved to the bean before returning.
   *
   * If input errors exist an error popup describing the error is shown and
   * false is returned.
   *
   * @return True if commit is successful, false on error
   */
  @Override
  public boolean commitChanges() {
    PythonCall call = (PythonCall) getBean();

    // Checked first, because argEditor is only created once a function has been selected.
    if (selectedFunction == null) {
      JOptionPane.showMessageDialog(this, "No python function is selected to call", "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    try {
      // Validation runs before anything is written. On failure the bean is left unchanged.
      argEditor.checkConfigured();
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    argEditor.applySettings();

    call.setPythonFileName(filesCB.getSelectedItem().toString());
    call.setFunctionName(selectedFunction.getFunctionName());
    call.setArguments(pythonArguments);
    call.setRestartPythonProcess(restartCB.isSelected());
    call.setEnvVarList(envListEditorPanel.getEditList());

    return true;
  }
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JPanel argEditorParentPanel;
  private JScrollPane callParamSP;
  private JButton changePythonPathB;
  private EnvListEditorPanel envListEditorPanel;
  private JComboBox<String> filesCB;
  private JComboBox<String> funcCB;
  private JButton genTemplateB;
  private JLabel jLabel1;
  private JLabel jLabel2;
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JTabbedPane jTabbedPane1;
  private JCheckBox restartCB;
  // End of variables declaration//GEN-END:variables
  //</editor-fold>

}
