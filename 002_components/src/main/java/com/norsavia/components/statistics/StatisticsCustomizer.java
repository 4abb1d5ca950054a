/*
 * Edits a Statistics bean through a form with four parts: the source variable or array, a cycle
 * count for the percent calculation, how several conditions combine, and a table of conditions.
 * initializeCustomizer copies the bean's values into the form and installs a ConditionsTableModel,
 * which keeps the table rows in two parallel lists that the Add and Remove buttons change.
 * commitChanges checks every field in turn and writes back to the bean only when all checks pass.
 * initializeCustomizer has to run before the buttons or commitChanges are used, because tableModel
 * stays null until then.
 */
package com.norsavia.components.statistics;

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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * Builds its widgets once in the constructor; state that depends on the bean is loaded later by
 * initializeCustomizer.
 */
public class StatisticsCustomizer extends GAppBeanCustomizer {

    /**
     * Editor for the Condition column, created in initializeCustomizer and listing every
     * StateCondition.ConditionType constant.
     */
    JComboBox conditionComboBox;

    /**
     * Rows of the conditions table; a new model is built from the bean each time
     * initializeCustomizer runs, so edits that were not committed are discarded.
     */
    ConditionsTableModel tableModel;

    public StatisticsCustomizer() {
        initComponents();
        // Makes the table stop cell editing when it loses focus, so a value typed into a cell
        // reaches setValueAt before a click elsewhere reads the model.
        conditionsJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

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
        combineLogicCombo = new JComboBox();

        jLabel1.setText("Variable / Array :");

        browseVarButton.setText("...");
        browseVarButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                browseVarButtonActionPerformed(evt);
            }
        });

        jLabel2.setText("Num. cycles for percent calc. :");

        jPanel1.setBorder(BorderFactory.createTitledBorder("Conditions"));

        // Placeholder model with no rows or columns; initializeCustomizer replaces it with a
        // ConditionsTableModel.
        conditionsJTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jScrollPane1.setViewportView(conditionsJTable);

        addButton.setText("Add");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        removeButton.setText("Remove");
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(addButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeButton)
                .addContainerGap(272, Short.MAX_VALUE))
            .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 231, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(addButton)
                    .addComponent(removeButton))
            )
        );

        jLabel3.setText("Multiple Conditions logic :");

        // The item order is the bean's combine-logic code: index 0 means all conditions are true
        // and index 1 means at least one is. commitChanges stores the selected index and
        // initializeCustomizer selects by the stored value, so reordering these strings changes
        // what saved beans mean.
        combineLogicCombo.setModel(new DefaultComboBoxModel(new String[] { "All are true", "At least one is true" }));

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel2)
                    .addComponent(jLabel1)
                    .addComponent(jLabel3))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(varTF, GroupLayout.DEFAULT_SIZE, 191, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(browseVarButton))
                    .addComponent(numCyclesTF, GroupLayout.DEFAULT_SIZE, 242, Short.MAX_VALUE)
                    .addComponent(combineLogicCombo, 0, 242, Short.MAX_VALUE))
                .addContainerGap())
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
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
                    .addComponent(jLabel2)
                    .addComponent(numCyclesTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(combineLogicCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    private void browseVarButtonActionPerformed(ActionEvent evt) {
        // Opens the variable chooser on the bean's design. Unless the dialog returns the cancel
        // code, the chosen variable string replaces the text field; the field is checked only
        // later, in commitChanges.
        DesignVariableChooser chooser = new DesignVariableChooser(this, getBean().getDesign(), 1, true, getBean());
        // 2 means the dialog was cancelled
        if (chooser.showDialog() == 2) {
            return;
        }
        // see if user has made a selection
        varTF.setText(chooser.getSelectedVariableString());
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        tableModel.addEntry();
    }

    private void removeButtonActionPerformed(ActionEvent evt) {
        // Holds every selected row; with no selection the array is empty and removeEntries removes
        // nothing.
        int[] rows = conditionsJTable.getSelectedRows();
        if (rows == null) {
            return;
        }
        tableModel.removeEntries(rows);
    }

    /**
     * Loads the bean into the form. The Condition editor is installed after setModel because
     * installing a new model rebuilds the table's columns, which would drop an editor set earlier.
     */
    protected void initializeCustomizer() {
        Statistics statBean = (Statistics) getBean();
        varTF.setText(statBean.getVariable());
        // Concatenating with the empty string turns the int into text, and commitChanges parses it
        // back.
        numCyclesTF.setText("" + statBean.getNumCyclesForPercentCalc());

        tableModel = new ConditionsTableModel(statBean.getDesign(), statBean.stateConditions);
        conditionsJTable.setModel(tableModel);

        combineLogicCombo.setSelectedIndex(statBean.getCombineLogic());

        conditionComboBox = new JComboBox();
        conditionComboBox.setModel(new EnumComboBoxModel(StateCondition.ConditionType.class));
        conditionsJTable.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(conditionComboBox));
    }

    /**
     * Checks the form in a fixed order: variable, cycle count, non-empty condition values, then at
     * least one condition. It stops at the first failure, shows an error dialog and returns false,
     * so a rejected commit leaves the bean unchanged.
     */
    public boolean commitChanges() {
        Statistics statBean = (Statistics) getBean();
        // check for valid variable / array
        String varName = varTF.getText().trim();
        if (!statBean.getDesign().isValidNumberVariable(varName)
                && !statBean.getDesign().isValidNumberArrayVariable(varName)) {
            JOptionPane.showMessageDialog(this, "Invalid Variable " + varName, "Invalid variable", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // check for valid number of cycles
        int numCycles = 1;
        try {
            // The cycle text is parsed without trimming, so "5" passes, while " 5", "abc" and "0"
            // all reach the catch and show the same message; the starting value 1 never reaches
            // the bean.
            numCycles = Integer.parseInt(numCyclesTF.getText());
            if (numCycles < 1) {
                // Zero and negative counts are sent to the same catch block as text that cannot be
                // parsed.
                throw new Exception("Invalid value");
            }
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Enter a valid number of cycles", "Invalid num cylces", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Rejects any row whose value is still empty, which includes each row added with Add that
        // has not yet been given a value.
        if (!tableModel.isValid()) {
            JOptionPane.showMessageDialog(this, "Update all conditions with valid values", "Invalid conditions", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        StateCondition[] conditions = tableModel.getConditions();

        // An empty table passes isValid, so the row count is checked separately.
        if (conditions.length < 1) {
            JOptionPane.showMessageDialog(this, "Enter at least one condition", "Invalid conditions", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // All four setters run only after every check above has passed.
        statBean.setVariable(varName);
        statBean.setNumCyclesForPercentCalc(numCycles);
        statBean.setStateConditions(conditions);
        statBean.setCombineLogic(combineLogicCombo.getSelectedIndex());
        return true;
    }

    /**
     * Table model for the conditions: row i shows types.get(i) in column 0 and values.get(i) in
     * column 1, so every change must keep the two lists the same length.
     */
    class ConditionsTableModel extends AbstractTableModel {

        ArrayList<StateCondition.ConditionType> types;

        ArrayList<String> values;

        Design design;

        /**
         * Copies each condition's type and right-hand value into the lists; a null array gives an
         * empty table.
         */
        public ConditionsTableModel(Design design, StateCondition[] conditions) {
            this.design = design;
            types = new ArrayList<StateCondition.ConditionType>();
            values = new ArrayList<String>();
            if (conditions != null) {
                for (int i=0; i<conditions.length; i++) {
                    types.add(conditions[i].getType());
                    values.add(conditions[i].getRightHandValue());
                }
            }
        }

        @Override
        public int getRowCount() {
            return types.size();
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                return types.get(rowIndex);
            } else {
                return values.get(rowIndex);
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // Column 0 reports the enum class, which matches the combo box editor installed on it;
            // column 1 is plain text.
            if (columnIndex == 0) {
                return StateCondition.ConditionType.class;
            }
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) {
                return "Condition";
            }
            return "Value";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Column 0 takes the enum chosen in the editor. A column 1 value is stored only when
            // the design accepts it as a number variable or a number array variable. Any other
            // text, or an exception from the array check, leaves the earlier value in place, so a
            // new row keeps its empty value until a valid name is entered.
            if (columnIndex == 0) {
                types.set(rowIndex, (StateCondition.ConditionType) aValue);
            } else {
                if (design.isValidNumberVariable((String) aValue)) {
                    values.set(rowIndex, (String) aValue);
                }
                try {
                    if (design.isValidNumberArrayVariable((String) aValue)) {
                        values.set(rowIndex, (String) aValue);
                    }
                } catch (Exception ex) {
                    // do nothing
                }
            }
        }

        /**
         * Only checks that no value is empty; setValueAt already limits new values to names the
         * design accepted, and loaded values come from the bean.
         */
        public boolean isValid() {
            for (int i=0; i<values.size(); i++) {
                if (values.get(i).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * New rows start as EQUAL_TO with an empty value, so isValid fails until that value is
         * filled in; the insert event covers only the new last row.
         */
        public void addEntry() {
            types.add(StateCondition.ConditionType.EQUAL_TO);
            values.add("");
            fireTableRowsInserted(types.size() - 1, types.size() - 1);
        }

        public void removeEntries(int[] indices) {
            // Sorts the caller's array in place, then removes from the highest index down, so each
            // removal leaves the lower indices pointing at the right rows; for a selection of {3,
            // 1}, row 3 goes first and then row 1. Because the argument is an int,
            // ArrayList.remove removes by index, not by object.
            Arrays.sort(indices);
            for (int i = indices.length -1; i >= 0; i--) {
                types.remove(indices[i]);
                values.remove(indices[i]);
            }
            // keep the columns (and the condition cell editor) in place
            fireTableDataChanged();
        }

        /**
         * Builds new StateCondition objects from the current rows in table order; an empty table
         * gives an empty array, which commitChanges rejects.
         */
        public StateCondition[] getConditions() {
            StateCondition[] retval = new StateCondition[types.size()];
            for (int i=0; i<types.size(); i++) {
                retval[i] = new StateCondition(types.get(i), values.get(i));
            }
            return retval;
        }

    } // end class ConditionsTableModel

    /**
     * Form widgets, created and laid out by initComponents.
     */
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
}
