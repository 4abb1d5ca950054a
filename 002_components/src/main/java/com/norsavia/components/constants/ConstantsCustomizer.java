/*
 * Swing editor for a constants component. It shows the bean's pairs in a two-column name/value
 * table backed by an inner model that works on its own list of pairs, with buttons to add, insert
 * and remove rows, and check boxes for fixed and persisted values. initializeCustomizer loads the
 * bean into the table and check boxes; commitChanges filters the rows and writes them and the
 * flags back to the bean, reporting validation errors in a dialog.
 */
package com.norsavia.components.constants;

import com.norsavia.design.Design;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class ConstantsCustomizer extends GAppBeanCustomizer
{

    /**
     * Creates new form ConstantsCustomizer
     */
    public ConstantsCustomizer()
    {
        initComponents();
        // Created after initComponents because it needs the table to exist.
        excelAdapter = new ExcelAdapter(jtable);
    }

    ExcelAdapter excelAdapter;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents()
    {

        jScrollPane1 = new javax.swing.JScrollPane();
        jtable = new javax.swing.JTable();
        jPanel1 = new javax.swing.JPanel();
        addButton = new javax.swing.JButton();
        removeButton = new javax.swing.JButton();
        insertButton = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        fixedCB = new javax.swing.JCheckBox();
        persistCB = new javax.swing.JCheckBox();

        setLayout(new java.awt.BorderLayout());

        // Placeholder model for the empty form; initializeCustomizer replaces it with a
        // ConstantsTableModel.
        jtable.setModel(new DefaultTableModel(new Object[][] {

        }, new String[] { "Name", "Value" }) {
            Class[] types = new Class[] {
                java.lang.String.class, java.lang.Double.class
            };

            @Override
            public Class getColumnClass(final int columnIndex)
            {
                return types[columnIndex];
            }
        });
        jScrollPane1.setViewportView(jtable);

        add(jScrollPane1, java.awt.BorderLayout.CENTER);

        addButton.setText("Add");
        addButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt)
            {
                addButtonActionPerformed(evt);
            }
        });

        removeButton.setText("Remove");
        removeButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt)
            {
                removeButtonActionPerformed(evt);
            }
        });

        insertButton.setText("Insert");
        insertButton.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt)
            {
                insertButtonActionPerformed(evt);
            }
        });

        final javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout
                .createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                .addGroup(
                        jPanel1Layout
                                .createSequentialGroup()
                                .addContainerGap()
                                .addComponent(addButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(insertButton)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(removeButton).addGap(754, 754, 754)));
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(
                javax.swing.GroupLayout.Alignment.LEADING).addGroup(
                jPanel1Layout
                        .createSequentialGroup()
                        .addGap(5, 5, 5)
                        .addGroup(
                                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                                        .addComponent(addButton).addComponent(removeButton)
                                        .addComponent(insertButton))));

        add(jPanel1, java.awt.BorderLayout.SOUTH);

        jPanel2.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT));

        fixedCB.setText("Fixed Values");
        fixedCB.addActionListener(new java.awt.event.ActionListener()
        {
            @Override
            public void actionPerformed(final java.awt.event.ActionEvent evt)
            {
                fixedCBActionPerformed(evt);
            }
        });
        jPanel2.add(fixedCB);

        persistCB.setText("Persist values across restart");
        jPanel2.add(persistCB);

        add(jPanel2, java.awt.BorderLayout.PAGE_START);
    }

    private void addButtonActionPerformed(final java.awt.event.ActionEvent evt)
    {
        // Does nothing until initializeCustomizer has created the model.
        if (tableModel != null) {
            tableModel.addEntry();
        }
    }

    private void removeButtonActionPerformed(final java.awt.event.ActionEvent evt)
    {
        if (tableModel == null) { return; }

        final int[] delIndices = jtable.getSelectedRows();
        // Rows are removed from the highest index down so earlier removals do not shift the rest:
        // with rows 1 and 3 selected, 3 goes first, then 1; removing 1 first would move the old
        // row 3 to index 2.
        Arrays.sort(delIndices);
        for (int i = delIndices.length - 1; i >= 0; i--) {
            tableModel.removeEntry(delIndices[i]);
        }
    }

    private void insertButtonActionPerformed(final java.awt.event.ActionEvent evt)
    {
        // The new row goes before the first selected row; without a selection it is appended.
        if (jtable.getSelectedRow() > -1) {
            tableModel.insertEntry(jtable.getSelectedRow());
        } else {
            tableModel.addEntry();
        }
    }

    private void fixedCBActionPerformed(final java.awt.event.ActionEvent evt)
    {
        // Persisting is offered only when values are not fixed.
        persistCB.setEnabled(!fixedCB.isSelected());
    }

    protected void initializeCustomizer()
    {
        if (bean == null) { return; }
        final Constants constants = (Constants) bean;
        // The model holds new NameValuePair objects built from the bean's pairs, so table edits
        // reach the bean only through commitChanges.
        tableModel = new ConstantsTableModel(constants.getDesign(), constants.getConstants());
        jtable.setModel(tableModel);
        // Makes the table stop an open cell edit when focus leaves, so a value being typed is not
        // left behind when the dialog closes.
        jtable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        fixedCB.setSelected(constants.isFixedValues());
        jtable.getColumnModel().getColumn(1)
                .setCellEditor(new VariableTableCellEditor(constants.getDesign(), 1, bean));

        persistCB.setSelected(constants.isPersistValues());
        persistCB.setEnabled(!fixedCB.isSelected());
    }

    /**
     * Rejects an empty result before touching the bean. The flags are written only after
     * setConstants succeeds, so a validation failure leaves them unchanged; persistence is stored
     * as off whenever values are fixed.
     */
    public boolean commitChanges()
    {
        final NameValuePair[] pairs = tableModel.getConstants();
        if (pairs.length < 1) {
            JOptionPane.showMessageDialog(this, "No constants defined.", "Define Constants", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        final Constants constants = (Constants) bean;
        try {
            constants.setConstants(pairs);
        } catch (final Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid variable", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        constants.setFixedValues(fixedCB.isSelected());
        constants.setPersistValues(persistCB.isSelected() && !fixedCB.isSelected());
        return true;
    }

    /**
     * Table model over an editable list of pairs; every cell is editable and every column is shown
     * as text.
     */
    class ConstantsTableModel extends AbstractTableModel
    {

        private final Design design;

        public ConstantsTableModel(final Design design, final NameValuePair[] constants)
        {
            super();
            this.design = design;
            if (constants != null && constants.length > 0) {
                for (int i = 0; i < constants.length; i++) {
                    constantsList.add(new NameValuePair(constants[i]));
                }
            }

        }

        public void addEntry()
        {
            constantsList.add(new NameValuePair());
            fireTableRowsInserted(constantsList.size() - 1, constantsList.size() - 1);
        }

        public void removeEntry(final int index)
        {
            constantsList.remove(index);
            fireTableRowsDeleted(index, index);
        }

        public void insertEntry(final int pos)
        {
            constantsList.add(pos, new NameValuePair());
            fireTableRowsInserted(pos, pos);
        }

        /**
         * Row order in the table equals the order of pairs handed to the bean.
         */
        ArrayList<NameValuePair> constantsList = new ArrayList<NameValuePair>();

        @Override
        public int getRowCount()
        {
            return constantsList.size();
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex)
        {
            return String.class;
        }

        @Override
        public String getColumnName(final int column)
        {
            if (column == 0) { return "Name"; }
            return "Value";
        }

        @Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex)
        {
            return true;
        }

        @Override
        public void setValueAt(final Object aValue, final int rowIndex, final int columnIndex)
        {
            if (columnIndex == 0) {
                constantsList.get(rowIndex).setName(aValue.toString());
            } else {
                try {
                    // A value is stored only if it is a number or a variable reference the design
                    // accepts; any other input is dropped without a message and the old value
                    // stays.
                    if (Design.isANumber(aValue.toString()) || design.isValidNumberVariable(aValue.toString())) {
                        constantsList.get(rowIndex).setValueString(aValue.toString());
                    }
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public int getColumnCount()
        {
            return 2;
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex)
        {
            switch (columnIndex) {
            case 0:
                return constantsList.get(rowIndex).getName();
            default:
                return constantsList.get(rowIndex).getValueString();
            }

        }

        /**
         * Skips rows with a null or blank name and later rows whose name repeats an earlier one
         * exactly (case-sensitive), keeping the first. Rows named "a", "", "a", "A" give "a" and
         * "A". The returned pairs are the model's own objects.
         */
        public NameValuePair[] getConstants()
        {
            final HashSet<String> variables = new HashSet<String>();
            final ArrayList<NameValuePair> returnList = new ArrayList<NameValuePair>();
            for (int i = 0; i < constantsList.size(); i++) {
                final NameValuePair pair = constantsList.get(i);
                if (pair.getName() == null || pair.getName().trim().equals("") || variables.contains(constantsList.get(i)
                        .getName())) {
                    continue;
                }
                returnList.add(constantsList.get(i));
                variables.add(constantsList.get(i).getName());
            }
            return returnList.toArray(new NameValuePair[returnList.size()]);
        }

    }

    private javax.swing.JButton addButton;
    private javax.swing.JCheckBox fixedCB;
    private javax.swing.JButton insertButton;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jtable;
    /**
     * Null until initializeCustomizer runs with a bean.
     */
    ConstantsTableModel tableModel;
    private javax.swing.JCheckBox persistCB;
    private javax.swing.JButton removeButton;
}
