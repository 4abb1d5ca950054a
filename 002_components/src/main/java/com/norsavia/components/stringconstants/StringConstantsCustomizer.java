/*
 * Edits a string constants component in a table of name and value rows, with Add, Insert and
 * Remove buttons and a Fixed Values check box. initializeCustomizer copies the bean's pairs into a
 * ConstantsTableModel, which replaces the placeholder model from initComponents, and attaches a
 * variable cell editor to the value column. Edits change only those copies until commitChanges
 * filters them, passes them to the bean with setConstants and then stores the fixed flag. The
 * button handlers do nothing until initializeCustomizer has built the model.
 */
package com.norsavia.components.stringconstants;

import com.norsavia.components.constants.NameValuePair;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class StringConstantsCustomizer extends GAppBeanCustomizer {

    ExcelAdapter excelAdapter;
    ConstantsTableModel tableModel;
    private JButton addButton;
    private JCheckBox fixedCB;
    private JButton insertButton;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JTable jtable;
    private JButton removeButton;

    public StringConstantsCustomizer() {
        initComponents();
        excelAdapter = new ExcelAdapter(jtable);
    }


    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jtable = new JTable();
        jPanel1 = new JPanel();
        addButton = new JButton();
        removeButton = new JButton();
        insertButton = new JButton();
        jPanel2 = new JPanel();
        fixedCB = new JCheckBox();

        setLayout(new BorderLayout());

        // This placeholder has no rows and is shown only until initializeCustomizer installs
        // ConstantsTableModel, which reports String for both columns.
        jtable.setModel(new DefaultTableModel(
                new Object[0][], new String[]{"Name", "Value"}) {
            Class[] types = new Class[]{
                    String.class, Double.class
            };

            @Override
            public Class getColumnClass(int columnIndex) {
                return types[columnIndex];
            }
        });
        jScrollPane1.setViewportView(jtable);

        add(jScrollPane1, BorderLayout.CENTER);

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

        insertButton.setText("Insert");
        insertButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                insertButtonActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(addButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(insertButton)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(removeButton)
                                .addGap(754, 754, 754))
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addGap(5, 5, 5)
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(addButton)
                                        .addComponent(removeButton)
                                        .addComponent(insertButton)))
        );

        add(jPanel1, BorderLayout.SOUTH);

        jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

        fixedCB.setText("Fixed Values");
        jPanel2.add(fixedCB);

        add(jPanel2, BorderLayout.PAGE_START);
    }

    private void addButtonActionPerformed(ActionEvent evt) {
        if (tableModel!=null) {
            tableModel.addEntry();
        }
    }//end addButtonActionPerformed

    private void removeButtonActionPerformed(ActionEvent evt) {
        if (tableModel==null) return;
        int[] delIndices = jtable.getSelectedRows();
        // Rows are removed from the highest index down so that earlier removals do not shift the
        // ones still to go. With rows 1 and 3 selected, removing 1 first would move old row 3 to
        // index 2, and the next call would delete the wrong row or go out of range.
        Arrays.sort(delIndices);
        for (int i=delIndices.length-1;i>=0;i--) {
            tableModel.removeEntry(delIndices[i]);
        }
    }//end removeButtonActionPerformed

    private void insertButtonActionPerformed(ActionEvent evt) {
        if (tableModel==null) return;
        // A blank row goes in at the first selected row's index and pushes that row down; with no
        // selection it is appended, as Add does.
        if (jtable.getSelectedRow()>-1) {
            tableModel.insertEntry(jtable.getSelectedRow());
        } else {
            tableModel.addEntry();
        }
    }


    protected void initializeCustomizer() {
        // Without a bean the placeholder model stays and tableModel stays null, so the buttons do
        // nothing.
        if (bean == null) {
            return;
        }
        StringConstants constants = (StringConstants) bean;
        tableModel = new ConstantsTableModel(constants.getConstants());
        jtable.setModel(tableModel);
        // Makes the table end an open cell edit when focus leaves it, so a value still being typed
        // is kept when another control takes focus.
        jtable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        fixedCB.setSelected(constants.isFixedValues());
        // Value cells get a VariableTableCellEditor bound to the bean's design, while names in
        // column 0 keep the default editor.
        jtable.getColumnModel().getColumn(1).setCellEditor(new VariableTableCellEditor(constants.getDesign(), 2, bean));
    }

    public boolean commitChanges() {
        // Blank and duplicate names are already gone at this point, so a table holding only empty
        // rows counts as having no constants.
        NameValuePair[] pairs = tableModel.getConstants();
        if (pairs.length<1) {
            JOptionPane.showMessageDialog(this, "No constants defined.", "Define Constants", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        StringConstants constants = (StringConstants) bean;
        try {
            // setConstants rebuilds the bean's design variables and may throw. The fixed flag is
            // written only after it succeeds, so a rejected commit leaves the bean's flag as it
            // was.
            constants.setConstants(pairs);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Invalid variable", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        constants.setFixedValues(fixedCB.isSelected());
        return true;
    }

    class ConstantsTableModel extends AbstractTableModel {
        /**
         * Each pair is copied into a new object, so table edits leave the bean's own pairs alone
         * until commitChanges; a null or empty array gives an empty table.
         */
        public ConstantsTableModel(NameValuePair[] constants) {
            if (constants!=null && constants.length>0) {
                for(NameValuePair constant: constants) {
                    constantsList.add(new NameValuePair(constant));
                }
            }
        }//end constructor

        public void addEntry() {
            constantsList.add(new NameValuePair());
            // The new row is last, so both bounds of the insert event are size - 1.
            fireTableRowsInserted(constantsList.size() - 1, constantsList.size() - 1);
        }

        public void removeEntry(int index) {
            constantsList.remove(index);
            fireTableRowsDeleted(index, index);
        }

        public void insertEntry(int pos) {
            // List.add at pos shifts the row at pos and all later rows down by one, which matches
            // the single-row insert event.
            constantsList.add(pos, new NameValuePair());
            fireTableRowsInserted(pos, pos);
        }

        ArrayList<NameValuePair> constantsList = new ArrayList<>();

        @Override
        public int getRowCount() {
            return constantsList.size();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            if (column == 0) return "Name";
            return "Value";
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (columnIndex == 0) {
                // The value is stored through toString, so every cell ends up as text.
                constantsList.get(rowIndex).setName(aValue.toString());
            } else {
                constantsList.get(rowIndex).setValueString(aValue.toString());
            }
        }


        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return constantsList.get(rowIndex).getName();
                default:
                    return constantsList.get(rowIndex).getValueString();
            }
        }

        public NameValuePair[] getConstants() {
            //remove variables that are set to null or blank names
            //also, remove duplicate variable names
            HashSet<String> variables = new HashSet<>();
            ArrayList<NameValuePair> returnList = new ArrayList<>();
            // Keeps the first row for each name and skips rows whose name is null or only
            // whitespace; for rows a, blank, a, b it returns the first a and b. Duplicates match
            // on the exact untrimmed name, so "a" and "A" are both kept. The returned pairs are
            // the table's own objects, not copies.
            for(int i=0; i<constantsList.size(); i++){
                NameValuePair pair = constantsList.get(i);
                if (pair.getName()==null || pair.getName().trim().equals("")){
                    continue;
                }
                if (variables.contains(constantsList.get(i).getName())) {
                    continue;
                }
                returnList.add(constantsList.get(i));
                variables.add(constantsList.get(i).getName());
            }

            return returnList.toArray(new NameValuePair[returnList.size()]);
        }
    }//end ConstantsTableModel
}
