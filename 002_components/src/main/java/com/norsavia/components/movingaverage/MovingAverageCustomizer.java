/*
 * Edits the settings of a moving-average bean through a Swing form with five labelled fields:
 * input variable, number of samples, minimum percent of good samples, flush buffer variable and
 * lag cycles. initializeCustomizer copies the bean's current values into the fields. Three "..."
 * buttons open a DesignVariableChooser over the bean's design to fill the variable fields.
 * commitChanges validates every field before it writes any of them back. Both lifecycle methods
 * cast the inherited bean to MovingAverage, so bean must hold that type or the cast throws.
 */
package com.norsavia.components.movingaverage;

import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class MovingAverageCustomizer extends GAppBeanCustomizer
{
    /**
     * Builds every child component and the layout; the fields stay empty until
     * initializeCustomizer fills them from the bean.
     */
    public MovingAverageCustomizer()
    {
        initComponents();
    }
    
    private void initComponents()
    {

        jLabel1 = new JLabel();
        inputTextField = new JTextField();
        browseButton = new JButton();
        jLabel2 = new JLabel();
        numSamplesTextField = new JTextField();
        minSamplesTextField = new JTextField();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        flushBufferVarTextField = new JTextField();
        flushVarBrowseButton = new JButton();
        jLabel5 = new JLabel();
        lagCyclesTF = new JTextField();
        lagCyclesBrowseButton = new JButton();

        jLabel1.setText("Input :");

        browseButton.setText("...");
        // Each browse button forwards to its own handler, so the three choosers can differ in
        // constructor arguments and target field.
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                browseButtonActionPerformed(evt);
            }
        });

        jLabel2.setText("Number of Samples :");

        jLabel3.setText("Min. % Samples :");

        jLabel4.setText("Flush Buffer Variable :");

        flushVarBrowseButton.setText("...");
        flushVarBrowseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                flushVarBrowseButtonActionPerformed(evt);
            }
        });

        jLabel5.setText("Lag Cycles :");

        lagCyclesBrowseButton.setText("...");
        lagCyclesBrowseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                lagCyclesBrowseButtonActionPerformed(evt);
            }
        });

        // Horizontally the panel has a column of labels beside a column of editors. The three
        // variable fields start at 206 wide with a "..." button after each. The two numeric fields
        // start at 257 wide. All editors may grow without limit.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
               
    layout.setHorizontalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jLabel2)
                .addComponent(jLabel1)
                .addComponent(jLabel3)
                .addComponent(jLabel4)
                .addComponent(jLabel5))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(inputTextField, GroupLayout.DEFAULT_SIZE, 206, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(browseButton))
                .addComponent(numSamplesTextField, GroupLayout.DEFAULT_SIZE, 257, Short.MAX_VALUE)
                .addComponent(minSamplesTextField, GroupLayout.DEFAULT_SIZE, 257, Short.MAX_VALUE)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                    .addComponent(flushBufferVarTextField, GroupLayout.DEFAULT_SIZE, 206, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(flushVarBrowseButton))
                .addGroup(layout.createSequentialGroup()
                    .addComponent(lagCyclesTF, GroupLayout.DEFAULT_SIZE, 206, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(lagCyclesBrowseButton)))
            .addContainerGap())
    );
    
    // Vertically there are five rows, each aligning its label, field and optional button on a
    // shared baseline. The final container gap can stretch to Short.MAX_VALUE, so extra height
    // collects below the last row instead of enlarging the fields.
    layout.setVerticalGroup(
        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        .addGroup(layout.createSequentialGroup()
            .addContainerGap()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel1)
                .addComponent(browseButton)
                .addComponent(inputTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel2)
                .addComponent(numSamplesTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel3)
                .addComponent(minSamplesTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel4)
                .addComponent(flushBufferVarTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(flushVarBrowseButton))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jLabel5)
                .addComponent(lagCyclesTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(lagCyclesBrowseButton))
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
        
    }
    
    /**
     * When showDialog returns 2 the method returns early and the input field keeps its old
     * contents; otherwise the chosen variable string replaces it.
     */
    private void browseButtonActionPerformed(ActionEvent evt)
    {
        DesignVariableChooser chooser = new DesignVariableChooser(this, bean.getDesign(), 1, true, bean);
        if (chooser.showDialog() == 2) return;
        inputTextField.setText(chooser.getSelectedVariableString());
    }
    
    private void flushVarBrowseButtonActionPerformed(ActionEvent evt)
    {
        // Unlike the other two choosers, this one is built without the boolean argument, so it
        // goes through the four-argument constructor.
        DesignVariableChooser chooser = new DesignVariableChooser(this, bean.getDesign(), 1, bean);
        if (chooser.showDialog() == 2) return;
        flushBufferVarTextField.setText(chooser.getSelectedVariableString());
    }
    
    /**
     * Same pattern as the input browse: a showDialog result of 2 leaves lagCyclesTF untouched.
     */
    private void lagCyclesBrowseButtonActionPerformed(ActionEvent evt)
    {
        DesignVariableChooser chooser = new DesignVariableChooser(this, bean.getDesign(), 1, true, bean);
        if (chooser.showDialog() == 2) return;
        lagCyclesTF.setText(chooser.getSelectedVariableString());
    }
    
    /**
     * Copies the bean's stored settings into the fields. The two numeric getters are turned into
     * text by string concatenation, so whatever type they return is shown in its string form.
     */
    protected void initializeCustomizer()
    {
        MovingAverage avg = (MovingAverage)bean;
        inputTextField.setText(avg.getInputVariable());
        numSamplesTextField.setText("" + avg.getMaxSamples());
        minSamplesTextField.setText("" + avg.getMinGoodSamplePercent());
        flushBufferVarTextField.setText(avg.getFlushBufferVariable());
        lagCyclesTF.setText(avg.getLagCycles());
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with an error dialog and a
     * false return. The setters run only after every check passes, so a rejected commit leaves the
     * bean exactly as it was.
     */
    public boolean commitChanges()
    {
        // The input must name either a number variable or a number array variable in the bean's
        // design. It is checked as typed, without trimming, and unlike the two later variable
        // fields it is never skipped when empty.
        if ((!bean.getDesign().isValidNumberVariable(inputTextField.getText())) && 
            (!bean.getDesign().isValidNumberArrayVariable(inputTextField.getText())))
        {
            JOptionPane.showMessageDialog(this, "Invalid input variable " + inputTextField.getText(), 
                    "Invalid input variable", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // The flush buffer variable is optional. An empty or all-space field is accepted and
        // stored as an empty string, while any other text must be a single number variable, not an
        // array.
        if (!flushBufferVarTextField.getText().trim().equals(""))
        {
            if (!bean.getDesign().isValidNumberVariable(flushBufferVarTextField.getText().trim()))
            {
                JOptionPane.showMessageDialog(this, "Invalid flush buffer variable " + flushBufferVarTextField.getText(),
                        "Invalid flush buffer variable", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        
        // Lag cycles is also optional, but like the input it may be either a number variable or a
        // number array variable.
        if (!lagCyclesTF.getText().trim().equals(""))
        {
            if ((!bean.getDesign().isValidNumberVariable(lagCyclesTF.getText().trim())) && 
                (!bean.getDesign().isValidNumberArrayVariable(lagCyclesTF.getText().trim())))
            {
                JOptionPane.showMessageDialog(this, "Invalid Lag Cycles " + lagCyclesTF.getText(), 
                        "Invalid lag cycles", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        
        // Integer.parseInt rejects surrounding spaces and non-integer text such as "5.5", and any
        // exception it throws lands in the catch below. A parsed count below 1 is refused
        // separately, so "3" passes while "0" and " 3" both fail.
        int numSamples = 0;
        try
        {
            numSamples = Integer.parseInt(numSamplesTextField.getText());
            if (numSamples < 1)
            {
                JOptionPane.showMessageDialog(this, "Number of samples should be more than 0.", 
                        "Invalid num. samples", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Invalid number of samples.", 
                    "Invalid num. samples", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // The minimum percent is checked only against a lower bound of 0; for example "050" parses
        // to 50 and passes.
        int minPercent = 0;
        try
        {
            minPercent = Integer.parseInt(minSamplesTextField.getText());
            if (minPercent < 0)
            {
                JOptionPane.showMessageDialog(this, "Min % Good samples should be greater than or equal to 0.", 
                        "Invalid min. % samples", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Min % Good samples should be more than 0.", 
                    "Invalid min. % samples", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        // Reached only after all five checks succeed. The variable fields are stored trimmed, and
        // minPercent is stored back as text, so "050" is saved as "50".
        MovingAverage avg = (MovingAverage)bean;
        avg.setInputVariable(inputTextField.getText().trim());
        avg.setMaxSamples(numSamples);
        avg.setMinGoodSamplePercent("" + minPercent);
        avg.setFlushBufferVariable(flushBufferVarTextField.getText().trim());
        avg.setLagCycles(lagCyclesTF.getText().trim());
        
        return true;
    }

    
    /**
     * Components created in initComponents; the text fields are read again by initializeCustomizer
     * and commitChanges after construction.
     */
    private JButton browseButton;
    private JButton flushVarBrowseButton;
    private JButton lagCyclesBrowseButton;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JTextField lagCyclesTF;
    private JTextField inputTextField;
    private JTextField minSamplesTextField;
    private JTextField numSamplesTextField;
    private JTextField flushBufferVarTextField;

}
