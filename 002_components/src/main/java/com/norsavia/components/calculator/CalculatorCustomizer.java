/*
 * Swing panel that edits a Calculator bean's result name and equation text. The buttons either
 * insert a design variable chosen in a DesignVariableChooser dialog, or set the result field to a
 * chosen external variable or to the plain name "Result". initializeCustomizer copies the bean's
 * current values into the fields, and commitChanges validates them and writes them back. Every
 * handler except the syntax check, and both of those lifecycle methods, do nothing when the
 * inherited bean field is null.
 */
package com.norsavia.components.calculator;

import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.ui.SelectionPreservingCaret;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class CalculatorCustomizer extends GAppBeanCustomizer{
    /**
     * The caret is replaced only after initComponents, because equationTextArea does not exist
     * until that method creates it.
     */
    public CalculatorCustomizer() {
        initComponents();
        equationTextArea.setCaret(new SelectionPreservingCaret());
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane2 = new JScrollPane();
        jTextArea2 = new JTextArea();
        jPanel1 = new JPanel();
        resultTextField = new JTextField();
        externalVarButton = new JButton();
        internalVarButton = new JButton();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        equationTextArea = new JTextArea();
        equationVarButton = new JButton();
        checkButton = new JButton();

        jTextArea2.setColumns(20);
        jTextArea2.setRows(5);
        jScrollPane2.setViewportView(jTextArea2);

        jPanel1.setBorder(BorderFactory.createTitledBorder("Result"));

        externalVarButton.setText("External Variable");
        externalVarButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                externalVarButtonActionPerformed(evt);
            }
        });

        internalVarButton.setText("Internal Variable");
        internalVarButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                internalVarButtonActionPerformed(evt);
            }
        });

        // The result field starts at 417 wide and absorbs any extra width, while both buttons keep
        // their preferred size at the right.
        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(resultTextField, GroupLayout.DEFAULT_SIZE, 417, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(internalVarButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(externalVarButton))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(externalVarButton)
                    .addComponent(internalVarButton)
                    .addComponent(resultTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            )
        );

        jPanel2.setBorder(BorderFactory.createTitledBorder("Equation"));

        equationTextArea.setColumns(20);
        equationTextArea.setRows(5);
        jScrollPane1.setViewportView(equationTextArea);

        equationVarButton.setText("...");
        equationVarButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                equationVarButtonActionPerformed(evt);
            }
        });

        checkButton.setText("Check Equation");
        checkButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent evt) {
                checkButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // The equation area starts 653 wide; the stretchable gap pushes equationVarButton to the
        // right edge and leaves checkButton at the left.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 653, Short.MAX_VALUE)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(checkButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(equationVarButton))
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 103, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(equationVarButton)
                    .addComponent(checkButton))
            )
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The result panel is pinned at 47 pixels high, so all extra vertical space goes to the
        // equation panel.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 47, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * The chosen variable replaces the current selection, or is inserted at the caret if nothing
     * is selected, so the user can build the expression piece by piece. Cancelling the dialog
     * leaves the text untouched.
     */
    private void equationVarButtonActionPerformed(ActionEvent evt) {
        if (bean == null)
            return;
        DesignVariableChooser chooser = new DesignVariableChooser(this,bean.getDesign(),
                                                                  1,bean);
        if(chooser.showDialog()==JOptionPane.CANCEL_OPTION)
            return;
        String varName = chooser.getSelectedVariableString();
        equationTextArea.replaceSelection(varName);
    }

    /**
     * Overwrites the whole result field with the chosen variable name. A cancelled dialog changes
     * nothing.
     */
    private void externalVarButtonActionPerformed(ActionEvent evt) {
        if (bean == null)
            return;
        DesignVariableChooser chooser = new DesignVariableChooser(this,bean.getDesign(),
                                                                  1,bean);
        if(chooser.showDialog()==JOptionPane.CANCEL_OPTION)
            return;
        resultTextField.setText(chooser.getSelectedVariableString());
    }

    /**
     * "Result" contains no dot, so commitChanges treats it as an internal name and skips the
     * design-variable lookup.
     */
    private void internalVarButtonActionPerformed(ActionEvent evt) {
        if (bean == null)
            return;
        resultTextField.setText("Result");
    }

    /**
     * Runs the bean's syntax check on the trimmed equation, with a StringWriter collecting
     * diagnostics. On failure those diagnostics are shown in a read-only 10-by-40 scrollable area.
     */
    private void checkButtonActionPerformed(ActionEvent evt) {
        StringWriter diagOutput = new StringWriter();
        Calculator calc = (Calculator)bean;
        if(calc.checkSyntax(equationTextArea.getText().trim(),diagOutput))
            JOptionPane.showMessageDialog(this,"Equation is correct");
        else
        {
            JTextArea errOutput = new JTextArea(10,40);
            String errString = diagOutput.toString();
            // A check can fail without writing any diagnostics, so a blank buffer falls back to a
            // generic message.
            if(errString.trim().equals(""))
                errString = "Error compiling equation";
            errOutput.setText(errString);
            errOutput.setEditable(false);
            JOptionPane.showMessageDialog(this,
                                          new JScrollPane(errOutput),"Error",JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Shows what the bean currently holds, so an unedited commit writes the same values back.
     */
    protected void initializeCustomizer()
    {
        if (bean == null)
            return;
        Calculator calc = (Calculator)bean;
        resultTextField.setText(calc.getResultName());
        equationTextArea.setText(calc.getExpression());
    }

	/**
	 * Stops at the first failed check and returns false after showing an error dialog, leaving the
	 * bean unchanged. The checks run in order: empty expression, syntax, empty result name, then
	 * the external-name check. Only when all pass are both trimmed values stored and true
	 * returned.
	 */
	public boolean commitChanges()
    {
        if (bean == null)
            return false;
        Calculator calc = (Calculator)bean;
        if(equationTextArea.getText().trim().equals(""))
        {
            JOptionPane.showMessageDialog(this,"Empty expression. Enter a valid expression","Error",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        StringWriter diagOutput = new StringWriter();
        if(!calc.checkSyntax(equationTextArea.getText().trim(),diagOutput))
        {
            JOptionPane.showMessageDialog(this,
                                          "Invalid expression. Check syntax and variables in the expression.","Error",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if(resultTextField.getText().trim().isEmpty())
        {
            JOptionPane.showMessageDialog(this,"Invalid result name.","Error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Only a dot after the first character marks an external variable. "m.val" has its dot at
        // index 1 and must exist in the design, while ".val" (index 0) and "Result" (-1) skip this
        // lookup.
        if(resultTextField.getText().trim().indexOf(".")>0 &&
           !calc.getDesign().isValidNumberVariable(resultTextField.getText().trim()))
        {
            JOptionPane.showMessageDialog(this,"Invalid external variable name for result.","Error",
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Integer division only warns; the commit still goes ahead and saves the expression.
        if(CompiledCalculator.isIntegerDivisionExpression(equationTextArea.getText().trim()))
            JOptionPane.showMessageDialog(this,
                                          "Integer division returns truncated vale. Use decimal points if you want decimal values.","Error",
                                          JOptionPane.WARNING_MESSAGE);
        // Trimmed values are stored, so surrounding whitespace typed by the user never reaches the
        // bean.
        calc.setResultName(resultTextField.getText().trim());
        calc.setExpression(equationTextArea.getText().trim());
        return true;
    }

    private JButton checkButton;
    private JTextArea equationTextArea;
    private JButton equationVarButton;
    private JButton externalVarButton;
    private JButton internalVarButton;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JTextArea jTextArea2;
    /**
     * Holds either a dotted design variable name or a plain internal name, as set by the two
     * buttons or by typing.
     */
    private JTextField resultTextField;

}
