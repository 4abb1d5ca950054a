/*
 * Edits a StdDev bean through a form with a variable/array field, a browse button and min and max
 * sample fields. initializeCustomizer copies the bean's current values into the fields. The browse
 * button opens a DesignVariableChooser over the bean's design and puts the picked name into the
 * variable field. commitChanges checks all three fields and writes them back to the bean only when
 * every check passes. initComponents runs from the constructor, so the widgets exist before any
 * other method can be called.
 */
package com.norsavia.components.stddev;

import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * The panel gets its bean from getBean(), and initializeCustomizer and commitChanges cast it to
 * StdDev, so it must be given a bean of that type.
 */
public class StdDevCustomizer extends GAppBeanCustomizer {

    JComboBox conditionComboBox;


    /**
     * Creates new form StdDevCustomizer.
     */
    public StdDevCustomizer() {
        initComponents();
    }


    /**
     * Builds the three labelled rows and lays them out with GroupLayout. The fields that the other
     * methods read are assigned here, so this has to run before they are used.
     */
    private void initComponents() {

        jLabel1 = new JLabel();
        varTF = new JTextField();
        browseVarButton = new JButton();
        jLabel2 = new JLabel();
        maxSamplesTF = new JTextField();
        jLabel3 = new JLabel();
        minSamplesTF = new JTextField();

        jLabel1.setText("Variable / Array :");

        browseVarButton.setText("...");
        // Sends clicks to browseVarButtonActionPerformed, which needs getBean() to return a bean
        // that has a design.
        browseVarButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                browseVarButtonActionPerformed(evt);
            }
        });

        jLabel2.setText("Max Samples :");

        jLabel3.setText("Min Samples :");

        // Across the panel, the labels share one column, followed by a fixed 29-pixel gap and then
        // a column of inputs. The variable field prefers 230 wide with the browse button beside
        // it, while the sample fields prefer 281, and all three may stretch to Short.MAX_VALUE.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jLabel2)
                                        .addComponent(jLabel3)
                                        .addComponent(jLabel1))
                                .addGap(29, 29, 29)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(varTF, GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(browseVarButton))
                                        .addComponent(minSamplesTF, GroupLayout.DEFAULT_SIZE, 281, Short.MAX_VALUE)
                                        .addComponent(maxSamplesTF, GroupLayout.DEFAULT_SIZE, 281, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // Down the panel, the rows run variable, min samples, max samples, each aligned on the
        // text baseline with fields held at their preferred height. The last container gap takes
        // up any extra height, so the rows stay at the top.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel1)
                                        .addComponent(varTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(browseVarButton))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jLabel3)
                                        .addComponent(minSamplesTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(maxSamplesTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel2))
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    /**
     * Opens a variable chooser on the bean's design and copies the chosen variable string into the
     * variable field. The bean itself is not changed until commitChanges.
     */
    private void browseVarButtonActionPerformed(ActionEvent evt) {
        DesignVariableChooser chooser = new DesignVariableChooser(this, getBean().getDesign(),
                                                                   1, true, getBean());
        // A dialog result of 2 leaves the field as it was.
        if (chooser.showDialog() == 2) {
            return;
        }
        varTF.setText(chooser.getSelectedVariableString());
    }

    /**
     * Loads the bean's variable name and sample counts into the fields; the counts become decimal
     * text by string concatenation, e.g. 10 becomes "10".
     */
    protected void initializeCustomizer() {
        StdDev sdBean = (StdDev) getBean();
        varTF.setText(sdBean.getVariable());
        minSamplesTF.setText("" + sdBean.getMinSamples());
        maxSamplesTF.setText("" + sdBean.getMaxSamples());
    }

    /**
     * Checks the variable, then min samples, then max samples. On the first field that fails it
     * shows an error dialog and returns false. The bean is written only once all three pass, so a
     * rejected commit leaves it unchanged.
     */
    public boolean commitChanges() {
        StdDev sdBean = (StdDev) getBean();
        // Only this field is trimmed. The name is accepted if the design knows it either as a
        // number variable or as a number array variable.
        String varName = varTF.getText().trim();
        if (!sdBean.getDesign().isValidNumberVariable(varName) && !sdBean.getDesign().isValidNumberArrayVariable(varName)) {
            JOptionPane.showMessageDialog(this, "Invalid VAriable " + varName, "Invalid variable",
                                           JOptionPane.ERROR_MESSAGE);
            return false;
        }

        int minSamples = 1;
        try {
            // Integer.parseInt does not trim, so " 5" fails just as "abc" or a value beyond int
            // range does, and each such NumberFormatException lands in the catch below.
            minSamples = Integer.parseInt(minSamplesTF.getText());
            // Zero and negative values are rejected by throwing into the same catch, so "0" gets
            // the same dialog as unparseable text.
            if (minSamples < 1) {
                throw new Exception("Invalid value");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Enter a valid min samples", "Invalid min samples",
                                           JOptionPane.ERROR_MESSAGE);
            return false;
        }

        int maxSamples = 1;
        try {
            // Parsed and checked the same way as the minimum; e.g. "3" is accepted, while "-1" or
            // an empty field is rejected.
            maxSamples = Integer.parseInt(maxSamplesTF.getText());
            if (maxSamples < 1) {
                throw new Exception("Invalid value");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Enter a valid max samples", "Invalid max samples",
                                           JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // These setters are reached only after every check above has passed.
        sdBean.setVariable(varName);
        sdBean.setMinSamples(minSamples);
        sdBean.setMaxSamples(maxSamples);

        return true;
    }


    // Variables declaration - do not modify
    private JButton browseVarButton;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JTextField maxSamplesTF;
    private JTextField minSamplesTF;
    private JTextField varTF;
    // End of variables declaration

}
