/*
 * Edits a FifoArray bean's list of FIFOs and its FIFO size in a Swing panel. initializeCustomizer
 * loads the bean's FifoInfo array into a FifoTableModel, installs that model on the table with a
 * variable cell editor on the Variable column, and sets the size spinner from the bean. The Add,
 * Bulk Add and Remove buttons change only the model's list, while table edits change the listed
 * FifoInfo objects in place. commitChanges checks the list, then writes it and the spinner value
 * back to the bean. It returns false without writing at the first failed check.
 */
package com.norsavia.components.fifoarray;

import com.norsavia.design.Design;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.InputDialogs;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class FifoArrayCustomizer extends GAppBeanCustomizer {
    
    public FifoArrayCustomizer() {
        initComponents();
        dataTableAdapter = new ExcelAdapter(fifoTable);
        // With this JTable client property set, an edit in progress is stopped and its value
        // passed to setValueAt when the table loses focus. A cell still being typed into is then
        // not lost when the user moves on to a button or to the commit.
        fifoTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        fifoSizeSpinner = new JSpinner();
        jLabel4 = new JLabel();
        jPanel2 = new JPanel();
        addButton = new JButton();
        bulkAddB = new JButton();
        removeButton = new JButton();
        jPanel1 = new JPanel();
        jScrollPane2 = new JScrollPane();
        fifoTable = new JTable();

        // Starts at 10, allows no value below 1, has no upper bound and steps by 1, so the size
        // read back in commitChanges is at least 1.
        fifoSizeSpinner.setModel(new SpinnerNumberModel(Integer.valueOf(10), Integer.valueOf(1), null, Integer.valueOf(1)));

        jLabel4.setText("FIFO Size :");

        jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

        addButton.setText("Add");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        jPanel2.add(addButton);

        bulkAddB.setText("Bulk Add");
        bulkAddB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                bulkAddBActionPerformed(evt);
            }
        });

        jPanel2.add(bulkAddB);

        removeButton.setText("Remove");
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        jPanel2.add(removeButton);

        jPanel1.setBorder(BorderFactory.createTitledBorder("FIFOs"));
        // initializeCustomizer replaces this model with a FifoTableModel and assigns tableModel,
        // which every button handler uses, so the handlers depend on initializeCustomizer having
        // run first.
        fifoTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane2.setViewportView(fifoTable);

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 477, Short.MAX_VALUE)
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane2)
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel4)
                .addGap(4, 4, 4)
                .addComponent(fifoSizeSpinner, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(3, 3, 3)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(fifoSizeSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
    }

    /**
     * Appends one row with an empty name and an empty variable.
     */
    private void addButtonActionPerformed(ActionEvent evt) {
        tableModel.addFifo();
    }

    private void removeButtonActionPerformed(ActionEvent evt) {
        // The selected row indices go straight to the model, which sorts them and removes from the
        // highest index down; with nothing selected the model returns without change.
        int[] selIndices = fifoTable.getSelectedRows();
        tableModel.removeFiFos(selIndices);

    }

    private void bulkAddBActionPerformed(java.awt.event.ActionEvent evt) {

        // A null result from the dialog adds no rows; otherwise that many empty rows are appended
        // in one step.
        Integer val = InputDialogs.readIntegerValue(SwingUtilities.getWindowAncestor(this),"Enter number of elements",10,1,1000,1);
        if (val == null)
            return;

        tableModel.addFifo(val);
    }
    
    @Override
    protected void initializeCustomizer() {
        // The bean must be a FifoArray, or the cast throws.
        FifoArray fifoArray = (FifoArray)getBean();
        // The model holds the FifoInfo objects returned by getFifos, so cell edits change those
        // objects directly, while additions and removals stay in the model's own list until
        // commitChanges.
        tableModel = new FifoTableModel(fifoArray.getFifos());
        fifoTable.setModel(tableModel);
        fifoSizeSpinner.setValue(fifoArray.getFifoSize());

        // Column 1 is the Variable column of FifoTableModel, so only variable cells get this
        // editor; name cells keep the table's default editor.
        VariableTableCellEditor varCellEditor = new VariableTableCellEditor(bean.getDesign(),1,bean);
        fifoTable.getColumnModel().getColumn(1).setCellEditor(varCellEditor);

    }

    /**
     * Checks run in this order: at least one row, then for each row its variable before its name,
     * so a row failing both reports the variable. Names are compared exactly through a HashSet:
     * rows named "A", "B", "A" fail at the third row, and two rows still holding the empty name
     * from Add also count as duplicates. The FIFOs and the spinner size reach the bean only after
     * every row passes.
     */
    @Override
    public boolean commitChanges() {
        FifoArray fifoArray = (FifoArray)getBean();
        FifoInfo[] fifos = tableModel.getFifoInfos();

        //Error checks
        if (fifos.length < 1) {
            JOptionPane.showMessageDialog(this, "Configure at least one FIFO." , "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        Design design = fifoArray.getDesign();

        HashSet<String> nameSet = new HashSet<>();
        for (FifoInfo fifo: fifos) {
            if (!design.isValidNumberVariable(fifo.getVariable())) {
                JOptionPane.showMessageDialog(this, "FIFO variable " + fifo.getVariable() + " is not a valid number variable." , "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (nameSet.contains(fifo.getName())) {
                JOptionPane.showMessageDialog(this, "Duplicate FIFO name: " + fifo.getName() + "\n FIFO name must be unique." , "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }

            nameSet.add(fifo.getName());


        }

        fifoArray.setFifos(fifos);
        fifoArray.setFifoSize((Integer)fifoSizeSpinner.getValue());

        
        return true;
    }


    /**
     * Two-column table model over an ArrayList of FifoInfo, with column 0 the name and column 1
     * the variable; every cell is editable and every column is typed as String.
     */
    class FifoTableModel extends AbstractTableModel {

        private final String []COLUMN_NAMES = {"Name","Variable"};
        ArrayList<FifoInfo> fifoList = new ArrayList<>();

        public FifoTableModel(FifoInfo[] fifos) {
            super();
            // A null array gives an empty list, which commitChanges then rejects.
            if (fifos != null)
                fifoList.addAll(Arrays.asList(fifos));
        }

        @Override
        public String getColumnName(int column) {
            return COLUMN_NAMES[column];
        }

        @Override
        public int getRowCount() {
            return fifoList.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Any column other than 0 is read as the variable.
            if (columnIndex == 0)
                return fifoList.get(rowIndex).getName();
            return fifoList.get(rowIndex).getVariable();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // Names pass through TextUtils.ToAlphaNumericAndUnderscore before they are stored, so
            // the stored name can differ from what was typed; variables are stored as the given
            // text.
            if (columnIndex == 0)
                fifoList.get(rowIndex).setName(TextUtils.ToAlphaNumericAndUnderscore(aValue.toString()));
            else
                fifoList.get(rowIndex).setVariable(aValue.toString());

        }

        public FifoInfo[] getFifoInfos() {
            // Returns a new array on each call, holding the same FifoInfo objects as the list.
            return fifoList.toArray(new FifoInfo[fifoList.size()]);
        }

        public void addFifo() {
            fifoList.add(new FifoInfo("",""));
            fireTableDataChanged();
        }

        public void addFifo(int numElements) {
            // A count of zero or less adds nothing but still notifies the table.
            for (int i=0;i<numElements;i++)
                fifoList.add(new FifoInfo("",""));
            fireTableDataChanged();
        }

        public void removeFiFos(int[] idxs) {
            if (idxs == null || idxs.length < 1)
                return;

            // Sorting ascending and then removing from the last index keeps the lower indices
            // valid. For rows {3, 1}, removing 3 and then 1 takes the right rows, while removing 1
            // first would shift old row 3 to index 2. The sort reorders the caller's array.
            Arrays.sort(idxs);

            for (int i=idxs.length-1;i>=0;i--)
                fifoList.remove(idxs[i]);

            // Signals that all data changed, so the table re-reads every row after the removals.
            fireTableDataChanged();

        }
        
    }



    private JButton addButton;
    private JButton bulkAddB;
    private JSpinner fifoSizeSpinner;
    private JTable fifoTable;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane2;
    private JButton removeButton;


    /**
     * Assigned in initializeCustomizer and read by the button handlers and commitChanges.
     */
    FifoTableModel tableModel;

    /**
     * Holds the ExcelAdapter built on fifoTable in the constructor; this class does not read it
     * afterwards.
     */
    ExcelAdapter dataTableAdapter;


}
