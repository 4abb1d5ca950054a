/*
 * Edits a NumberArray bean through a panel with a size field and Update button, two checkboxes and
 * a one-column table that shows and edits each element of an array of doubles.
 * initializeCustomizer copies the bean's array and flags into the panel. The table model reads and
 * writes that shared array in place, Update replaces it with a resized copy, and commitChanges
 * hands it back to the bean together with the checkbox states. Update reads the current array's
 * length, so initializeCustomizer has to have loaded an array first.
 */
package com.norsavia.components.numberarray;

import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.NumberFormatter;

public class NumberArrayCustomizer extends GAppBeanCustomizer
{

    ExcelAdapter valuesExcelAdapter;
    ValuesTableModel tableModel;
    /**
     * Shared by the table model and both handlers; its length is the table's row count, and null
     * shows zero rows.
     */
    double[] arrayValues;


    public NumberArrayCustomizer()
    {
        initComponents();
        valuesExcelAdapter = new ExcelAdapter(valuesJTable);
        tableModel = new ValuesTableModel();
        // The generated 4-by-4 placeholder model is replaced here; setModel rebuilds the columns,
        // so column 0 has to be fetched after this call or the renderer and editor would go on a
        // discarded column.
        valuesJTable.setModel(tableModel);
        TableColumn column = valuesJTable.getColumnModel().getColumn(0);

        DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer();
        // JTable right-aligns Double columns by default; this renderer left-aligns the values to
        // match the left-aligned editor.
        cellRenderer.setHorizontalAlignment(DefaultTableCellRenderer.LEFT);
        column.setCellRenderer(cellRenderer);
        
        // getNumberInstance follows the default locale, so the decimal and grouping separators
        // accepted while editing are the locale's. setValueClass makes parsed values come back as
        // Double.
        NumberFormatter formatter = new NumberFormatter(NumberFormat.getNumberInstance());
        formatter.setValueClass(Double.class);
        // Every edit that parses as a number becomes the field's value at once, so
        // getCellEditorValue reads what was typed; text that does not parse leaves the last
        // number. (Refusing such keystrokes refused the "." of "4.5" and the "-" of "-4".)
        formatter.setCommitsOnValidEdit(true);

        final JFormattedTextField formattedField = new JFormattedTextField(formatter);
        formattedField.setHorizontalAlignment(JFormattedTextField.LEFT);

        DefaultCellEditor formattedEditor = new DefaultCellEditor(formattedField)
        {
            @Override
            public Object getCellEditorValue()
            {
                // Returns a Double, or null if the field holds no number; setValueAt ignores null,
                // so the cell keeps its previous value.
                Object value = formattedField.getValue();

                return value instanceof Number ? ((Number) value).doubleValue() : null;
            }
        };

        column.setCellEditor(formattedEditor);
        // Makes the table stop an open edit when focus leaves it, for example when another control
        // is clicked, so the typed value goes through setValueAt instead of staying in the editor.
        valuesJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

    }


    private void initComponents()
    {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        jLabel1 = new JLabel();
        sizeTextField = new JTextField();
        updateButton = new JButton();
        fixedCheckBox = new JCheckBox();
        persistCB = new JCheckBox();
        jScrollPane1 = new JScrollPane();
        valuesJTable = new JTable();

        jLabel1.setText("Array Size :");

        updateButton.setText("Update");
        updateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                updateButtonActionPerformed(evt);
            }
        });

        fixedCheckBox.setText(" Values in array are fixed");
        fixedCheckBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                fixedCheckBoxActionPerformed(evt);
            }
        });

        persistCB.setText("Persist values across restarts");

        // Placeholder only; the constructor swaps in ValuesTableModel right after initComponents.
        valuesJTable.setModel(new DefaultTableModel(
            new Object [][]
            {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String []
            {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane1.setViewportView(valuesJTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(jLabel1)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(sizeTextField, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(ComponentPlacement.RELATED)
                            .addComponent(updateButton))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(fixedCheckBox)
                            .addGap(18, 18, 18)
                            .addComponent(persistCB)))
                    .addContainerGap(26, Short.MAX_VALUE))
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE) 
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel1)
                        .addComponent(sizeTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(updateButton))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(fixedCheckBox)
                        .addComponent(persistCB))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 408, Short.MAX_VALUE))
        );
        // </editor-fold>
    }//GEN-END:initComponents

    /**
     * Keeps the first min(old, new) values and pads with 0.0, e.g. [1, 2, 3] resized to 5 gives
     * [1, 2, 3, 0, 0] and resized to 2 gives [1, 2]. parseInt runs before the array is replaced,
     * so text such as "4.5" or an empty field shows the dialog and leaves the array unchanged.
     */
    private void updateButtonActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_updateButtonActionPerformed

        try
        {
            int arraySize = Integer.parseInt(sizeTextField.getText());
            double[] oldArray = arrayValues;
            arrayValues = new double[arraySize];
            for (int idx = 0; idx < arraySize; idx++)
            {
                if (idx < oldArray.length)
                    arrayValues[idx] = oldArray[idx];
                else
                    arrayValues[idx] = 0.0;
            }
            // Row count depends on the array length, so a full data-changed event is needed for
            // the table to add or drop rows.
            tableModel.fireTableDataChanged();
        } catch (NumberFormatException ex)
        {
            JOptionPane.showMessageDialog(this, "Enter a valid number for array size.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }//GEN-LAST:event_updateButtonActionPerformed

    private void fixedCheckBoxActionPerformed(ActionEvent evt)
    {//GEN-FIRST:event_fixedCheckBoxActionPerformed
        // Persisting only matters for non-fixed values; commitChanges also stores persist as false
        // whenever fixed is selected.
        persistCB.setEnabled(!fixedCheckBox.isSelected());
    }//GEN-LAST:event_fixedCheckBoxActionPerformed
    
    @Override
    protected void initializeCustomizer()
    {
        // Without a bean the fields keep whatever they hold.
        if (bean == null)
            return;

        try
        {
            NumberArray numberArray = (NumberArray) bean;

            arrayValues = numberArray.getArrayValues();
            sizeTextField.setText("" + arrayValues.length);
            fixedCheckBox.setSelected(numberArray.isFixed());
            persistCB.setSelected(numberArray.isPersistValues());
            // setSelected does not fire the checkbox's ActionListener, so the enabling rule from
            // fixedCheckBoxActionPerformed is applied here by hand.
            persistCB.setEnabled(!fixedCheckBox.isSelected());
            tableModel.fireTableDataChanged();
        } catch (Exception ex)
        {
            // Any failure, including a ClassCastException if the bean is not a NumberArray, is
            // shown as a dialog and leaves the fields partly filled.
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public boolean commitChanges()
    {
        NumberArray numberArray = (NumberArray) bean;

        numberArray.setArrayValues(arrayValues);
        numberArray.setFixed(fixedCheckBox.isSelected());
        // A persist box left checked while fixed is selected is still stored as false; only the
        // non-fixed, checked case stores true.
        numberArray.setPersistValues(!fixedCheckBox.isSelected() && persistCB.isSelected());
        return true;
    }

    /**
     * Presents arrayValues as one editable Double column titled "Values", one row per element, and
     * reads and writes the array directly by row index.
     */
    class ValuesTableModel extends AbstractTableModel
    {

        @Override
        public int getRowCount()
        {
            return arrayValues != null ? arrayValues.length : 0;
        }

        @Override
        public int getColumnCount()
        {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return arrayValues[rowIndex];            
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            // A Double arrives from the formatted editor; a String is parsed, and unparsable text
            // is dropped without changing the element. Any other type, null included, is ignored.
            if(aValue instanceof Double)
                arrayValues[rowIndex] = (Double)aValue;
            else if(aValue instanceof String)
                try
                {
                    arrayValues[rowIndex] = Double.parseDouble((String)aValue);
                } catch(NumberFormatException ex)
                {}
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return true;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            return Double.class;
        }

        @Override
        public String getColumnName(int column)
        {
            return "Values";
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables

    private JCheckBox fixedCheckBox;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JCheckBox persistCB;
    private JTextField sizeTextField;
    private JButton updateButton;
    private JTable valuesJTable;
    // End of variables declaration//GEN-END:variables
}
