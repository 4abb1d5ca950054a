/*
 * Edits a StateStatistics bean in a Swing form: a variable field with a chooser button, a cycle
 * count field, a combine-logic combo and a two-column table of conditions. initializeCustomizer
 * copies the bean's values into the widgets and wraps its conditions in a ConditionsTableModel,
 * which keeps each row's condition type and value text in two parallel lists. The Add and Remove
 * buttons change those lists directly. commitChanges validates every field before writing anything
 * back to the bean, so a rejected commit leaves the bean untouched. initializeCustomizer has to
 * run before the buttons or commitChanges are used, because tableModel is created only there.
 */
package com.norsavia.components.statestatistics;

import com.norsavia.components.statestatistics.StateCondition;
import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.ui.EnumComboBoxModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class StateStatisticsCustomizer extends GAppBeanCustomizer
{
    
    /**
     * Creates new form StateStatisticsCustomizer
     */
    public StateStatisticsCustomizer()
    {
        initComponents();
        // With this client property a JTable stops the current cell edit when the table loses
        // focus, so text still being typed goes through setValueAt before another control takes
        // focus.
        conditionsJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        jLabel1 = new JLabel();
        varTF = new JTextField();
        browseVarButton = new JButton();
        jLabel2 = new JLabel();
        numCyclesTF = new JTextField();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        conditionsJTable = new JTable();
        addButton = new JButton();
        removeButton = new JButton();
        jLabel3 = new JLabel();
        combineLogicCombo = new JComboBox<>();

        jLabel1.setText("Variable / Array :"); // NOI18N

        browseVarButton.setText("..."); // NOI18N
        browseVarButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                browseVarButtonActionPerformed(evt);
            }
        });

        jLabel2.setText("Num. cycles for percent calc. :"); // NOI18N

        jPanel1.setBorder(BorderFactory.createTitledBorder("Conditions"));

        // This empty model only lasts until initializeCustomizer replaces it with a
        // ConditionsTableModel.
        conditionsJTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jScrollPane1.setViewportView(conditionsJTable);

        addButton.setText("Add"); // NOI18N
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        removeButton.setText("Remove"); // NOI18N
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(addButton)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(removeButton)
                .addContainerGap(268, Short.MAX_VALUE))
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 396, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(Alignment.LEADING)
            .addGroup(Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(addButton)
                    .addComponent(removeButton)))
        );

        jLabel3.setText("Multiple Conditions logic :"); // NOI18N

        // The item order matters: the selected index is saved as the bean's combine logic value
        // and restored the same way, so index 0 stands for "All are true" and 1 for "At least one
        // is true".
        combineLogicCombo.setModel(new DefaultComboBoxModel<>(new String[] { "All are true", "At least one is true" }));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel1)
                    .addComponent(jLabel3))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(varTF, GroupLayout.DEFAULT_SIZE, 187, Short.MAX_VALUE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(browseVarButton))
                    .addComponent(numCyclesTF, GroupLayout.DEFAULT_SIZE, 238, Short.MAX_VALUE)
                    .addComponent(combineLogicCombo, 0, 238, Short.MAX_VALUE))
                .addContainerGap())
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(varTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(browseVarButton))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(numCyclesTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(combineLogicCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void browseVarButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_browseVarButtonActionPerformed
        // Opens a chooser on the bean's design; when showDialog returns 2 the handler leaves varTF
        // as it was, otherwise the chosen variable's text replaces it.
        DesignVariableChooser chooser = new DesignVariableChooser(this, getBean().getDesign(), 1, true, getBean());
        if (chooser.showDialog() == 2) return;
        varTF.setText(chooser.getSelectedVariableString());
    }//GEN-LAST:event_browseVarButtonActionPerformed

    private void addButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
        // The new row starts with an empty value, so commitChanges rejects the table until that
        // row gets a value that setValueAt accepts.
        tableModel.addEntry();
    }//GEN-LAST:event_addButtonActionPerformed

    private void removeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeButtonActionPerformed
        int[] rows = conditionsJTable.getSelectedRows();
        
        // With nothing selected, JTable returns an empty array, and removeEntries then removes
        // nothing but still fires a data change.
        if (rows == null) return;
        
        tableModel.removeEntries(rows);
    }//GEN-LAST:event_removeButtonActionPerformed
    
    /**
     * Fills the widgets from the bean and installs a new table model; it must finish before any
     * button handler or commitChanges runs, since those dereference tableModel.
     */
    protected void initializeCustomizer()
    {
        StateStatistics statBean = (StateStatistics) getBean();

        varTF.setText(statBean.getVariable());
        // Appending to an empty string turns the int count into its decimal text, e.g. 10 becomes
        // "10".
        numCyclesTF.setText((statBean.getNumCyclesForPercentCalc()) + "");
        
        // The model keeps its own lists of types and value texts, so table edits don't touch the
        // bean's conditions until commitChanges builds new StateCondition objects.
        tableModel = new ConditionsTableModel(statBean.getDesign(), statBean.stateConditions);
        
        conditionsJTable.setModel(tableModel);

        // The bean's stored integer is used directly as the combo index, matching how
        // commitChanges saves it.
        combineLogicCombo.setSelectedIndex(statBean.getCombineLogic());
        
        //now set up the combo box for the first column
        conditionComboBox = new JComboBox<>();
        
        //set the items in the combo box
        conditionComboBox.setModel(new EnumComboBoxModel(StateCondition.ConditionType.class));
        
        // The editor is installed after setModel because setting a model rebuilds the table's
        // columns by default, which would discard an editor set earlier; column 0 then edits
        // through a combo listing the ConditionType constants.
        conditionsJTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(conditionComboBox));
        
    }
    
    public boolean commitChanges()
    {
        StateStatistics statBean = (StateStatistics) getBean();

        // The trimmed name is both validated and stored, so surrounding spaces never reach the
        // bean.
        String varName = varTF.getText().trim();
        try
        {
            // A name passes if the design accepts it as either a scalar number variable or a
            // number array variable. The array check runs only when the scalar check fails, and an
            // exception from either check lands in the catch below with its own message.
            if (!statBean.getDesign().isValidNumberVariable(varName) && !statBean.getDesign().isValidNumberArrayVariable(varName))
            {
                JOptionPane.showMessageDialog(this, "Variable " + varName + " not a number variable", "Invalid variable", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Invalid variable " + varName, "Invalid variable", JOptionPane.ERROR_MESSAGE);
            return false;            
        }
        
        int numCycles = 1;
        try
        {
            // Integer.parseInt throws on text like "abc" or "2.5", and a parsed 0 or negative
            // value is turned into an exception just below, so both cases reach the same error
            // dialog; "10" passes with numCycles 10.
            numCycles = Integer.parseInt(numCyclesTF.getText());
            if (numCycles < 1)
            {
                throw new Exception("Invalid value");
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Enter a valid number of cycles", "Invalid num cylces", JOptionPane.ERROR_MESSAGE);
            return false;                        
        }
        
        // Any row whose value text is still empty fails here, including rows that were added but
        // never given a value that setValueAt accepted.
        if (!tableModel.isValid()) 
        {
            JOptionPane.showMessageDialog(this, "Update all conditions with valid values", "Invalid conditions", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        
        StateCondition[] conditions = tableModel.getConditions();
        
        // An empty table is rejected separately because isValid returns true when there are no
        // rows.
        if (conditions.length < 1)
        {
            JOptionPane.showMessageDialog(this, "Enter at least one condition", "Invalid conditions", JOptionPane.ERROR_MESSAGE);
            return false;            
        }

        // The bean is written only after all four checks pass, so a false return never leaves it
        // partly updated.
        statBean.setVariable(varName);
        statBean.setNumCyclesForPercentCalc(numCycles);
        statBean.setStateConditions(conditions);    
        statBean.setCombineLogic(combineLogicCombo.getSelectedIndex());
        
        return true;
    }
    
    /**
     * Holds column 0 (condition type) and column 1 (value text) in two lists that the constructor,
     * addEntry and removeEntries keep at equal length; table row i is index i of both lists.
     */
    class ConditionsTableModel extends AbstractTableModel
    {
        ArrayList<StateCondition.ConditionType> types;
        ArrayList<String> values;
        Design design;
        
        public ConditionsTableModel(Design design, StateCondition[] conditions)
        {
            this.design=design;
            types = new ArrayList<>();
            values = new ArrayList<>();
            
            // A null array yields an empty table rather than an exception.
            if (conditions != null)
            {
                for (int i=0;i<conditions.length;i++)
                {
                    types.add(conditions[i].getType());
                    values.add(conditions[i].getRightHandValue());
                }
            }
        }

        public int getRowCount()
        {
            return types.size();
        }

        public int getColumnCount()
        {
            return 2;
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Any column other than 0 is treated as the value column.
            if (columnIndex == 0) return types.get(rowIndex);
            else return values.get(rowIndex);
        }

        public Class<?> getColumnClass(int columnIndex)
        {
            if (columnIndex == 0) return StateCondition.ConditionType.class;
            else return String.class;
        }
        
        public String getColumnName(int column)
        {
            if (column == 0) return "Condition";
            else return "Value";
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Both columns are editable; column 0 edits through the combo editor that
            // initializeCustomizer installs.
            return true;
        }
        
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            if (columnIndex == 0) types.set(rowIndex, (StateCondition.ConditionType) aValue);
            else
            {
                // A value text is stored only when the design recognises it as a number variable
                // or a number array variable. Any other text is dropped without notice and the row
                // keeps its previous text, e.g. a new row stays empty and keeps failing isValid.
                if (design.isValidNumberVariable((String) aValue)) values.set(rowIndex, (String) aValue);
                // The array check is wrapped because it can throw. The exception is swallowed, so
                // a rejected text is simply not stored, while a value already set by the scalar
                // check above stays in place.
                try
                {
                    if (design.isValidNumberArrayVariable((String) aValue)) values.set(rowIndex, (String) aValue);
                }
                catch (Exception ex)
                {
                    //move on, not a valid number variable
                }
            }
        }
        
        public boolean isValid()
        {
            for (int i=0;i<values.size();i++)
            {
                // Only emptiness is checked here, since setValueAt already refuses texts the
                // design does not recognise.
                if (values.get(i).isEmpty()) return false;
            }

            return true;
        }
        
        public void addEntry()
        {
            // New rows default to EQUAL_TO with an empty value, which keeps isValid false until a
            // value is accepted.
            types.add(StateCondition.ConditionType.EQUAL_TO);
            values.add("");
            
            // Both lists just grew by one, so the new row's index is size - 1; e.g. 3 rows become
            // 4 and row 3 is announced.
            fireTableRowsInserted(types.size() - 1, types.size() - 1);
        }
        
        public void removeEntries(int[] indices)
        {
            // Sorting ascending and then removing from the highest index down keeps the lower
            // indices pointing at the intended rows. For {3, 1} the sort gives {1, 3}, so row 3
            // goes first and then row 1; removing 1 first would shift the old row 3 to index 2.
            // The sort reorders the caller's array in place.
            Arrays.sort(indices);
            for (int i = indices.length - 1;i>=0;i--)
            {
                types.remove(indices[i]);
                values.remove(indices[i]);
            }
            
            // keep the existing columns so the condition editor stays installed
            fireTableDataChanged();
        }
        
        public StateCondition[] getConditions()
        {
            // Each call builds new StateCondition objects from the current rows, pairing type i
            // with value i.
            StateCondition[] retval = new StateCondition[types.size()];
            
            for (int i=0;i<types.size();i++)
            {
                retval[i] = new StateCondition(types.get(i), values.get(i));
            }
            
            return retval;
        }
    }
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton addButton;
    private JButton browseVarButton;
    private JComboBox combineLogicCombo;
    private JTable conditionsJTable;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextField numCyclesTF;
    private JButton removeButton;
    private JTextField varTF;
    // End of variables declaration//GEN-END:variables
    JComboBox conditionComboBox;
    /**
     * conditionComboBox and tableModel stay null until initializeCustomizer assigns them.
     */
    ConditionsTableModel tableModel;
}
