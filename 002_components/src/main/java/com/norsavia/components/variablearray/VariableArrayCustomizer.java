/*
 * Swing panel that edits a VariableArray bean's values as one text field per element.
 * initializeCustomizer copies the bean's values into arrayValues and builds the fields. The Update
 * button resizes arrayValues from the size field and rebuilds the fields. commitChanges parses
 * every field back into arrayValues and hands the array to the bean. updateValueList keeps
 * valueTextFields in step with arrayValues, so field i always belongs to element i.
 */
package com.norsavia.components.variablearray;

import com.norsavia.design.gui.GAppBeanCustomizer;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class VariableArrayCustomizer extends GAppBeanCustomizer {

    /** Creates new form VariableArrayCustomizer */
    public VariableArrayCustomizer() {
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents

        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jPanel1 = new JPanel();
        valuesPanel = new JPanel();
        sizeTextField = new JTextField();
        updateButton = new JButton();

        jLabel1.setText("Array Size :");

        jScrollPane1.setBorder(BorderFactory.createTitledBorder("Values"));

        jPanel1.setLayout(new BorderLayout());

        // A single column with as many rows as fields; placing it at PAGE_START keeps each field
        // at its preferred height at the top of the scroll view instead of stretching to fill it.
        valuesPanel.setLayout(new GridLayout(0, 1));
        jPanel1.add(valuesPanel, BorderLayout.PAGE_START);

        jScrollPane1.setViewportView(jPanel1);

        updateButton.setText("Update");
        updateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                updateButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sizeTextField, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(updateButton)
                .addContainerGap(16, Short.MAX_VALUE))
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 249, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(sizeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(updateButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents

    private void updateButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_updateButtonActionPerformed
        try {
            // Non-numeric text throws NumberFormatException and a negative size makes the array
            // allocation throw; both go to the error dialog below, leaving arrayValues unchanged
            // because it is only replaced after the parse succeeds.
            int arraySize = Integer.parseInt (sizeTextField.getText ());
            double [] oldArray = arrayValues;
            arrayValues = new double [arraySize];
            // Existing values are kept by index and new slots become 0.0. For example, [1.5, 2.0,
            // 3.0] resized to 5 gives [1.5, 2.0, 3.0, 0.0, 0.0], and resized to 2 gives [1.5,
            // 2.0].
            for (int idx = 0; idx < arraySize; idx++) {
                if (idx < oldArray.length)
                    arrayValues [idx] = oldArray[idx];
                else
                    arrayValues[idx] = 0.0;
            }
            
            updateValueList ();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog (this,
                    ex.getMessage (), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace ();
        }
    }//GEN-LAST:event_updateButtonActionPerformed


   // Variables declaration - do not modify//GEN-BEGIN:variables
    ArrayList<JTextField> valueTextFields = new ArrayList<JTextField> ();
    /**
     * Working copy of the values shown in the fields; it stays null until initializeCustomizer
     * reads a non-null bean.
     */
    double [] arrayValues = null;

    private JLabel jLabel1;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextField sizeTextField;
    private JButton updateButton;
    private JPanel valuesPanel;
    // End of variables declaration//GEN-END:variables


    
    protected void initializeCustomizer () {
        // retrieve the current values and fill in the user interface
        if (bean == null)
            return;
        
        try { 
            VariableArray varArray = (VariableArray)bean;

            this.arrayValues = varArray.getArrayValues ();
            // The size field starts at the current length, so pressing Update without editing it
            // keeps the array the same size.
            this.sizeTextField.setText ("" + this.arrayValues.length);
            updateValueList ();
        } catch (Exception ex) {
            JOptionPane.showMessageDialog (this,
                    ex.getMessage (), "Error", JOptionPane.ERROR_MESSAGE);
            ex.printStackTrace ();
        }
    }
    
    /**
     * Returns false at the first field that does not parse, before the bean is touched; elements
     * parsed earlier in the loop are already overwritten in arrayValues.
     */
    public boolean commitChanges () {
        // get the latest values from the text fields and validate them
        for (int i = 0; i < arrayValues.length; i++) {
            // Index i is valid here because updateValueList adds exactly one field per arrayValues
            // element, in the same order.
            JTextField tf = valueTextFields.get (i);
            try {
                arrayValues[i] = Double.parseDouble (tf.getText ());
            } catch (Exception ex) {
                JOptionPane.showMessageDialog (this,
                    "Invalid value: " + ex.getMessage (), "Error", JOptionPane.ERROR_MESSAGE);
                ex.printStackTrace ();
                return false;
            }
        }
        
        VariableArray varArray = (VariableArray)bean;
        // The bean rebuilds its design variables from this array, so its size becomes the new
        // array size.
        varArray.setArrayValues (arrayValues);
        return true;
    }
    
    private void updateValueList () {
        // Both the panel and the list are cleared together so the list never holds fields that are
        // no longer displayed.
        valuesPanel.removeAll ();
        valueTextFields.clear ();
        for (int i = 0; i < arrayValues.length; i++) {
            JTextField textField = new JTextField ();
            // String concatenation writes the Double.toString form, such as 0.0, which
            // Double.parseDouble in commitChanges reads back to the same value.
            textField.setText ("" + arrayValues[i]);
            valueTextFields.add (textField);
            valuesPanel.add (textField);
        }        
        
        // Revalidating makes the layout pick up the changed number of fields.
        revalidate ();
    }
    
}
