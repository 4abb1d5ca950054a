/*
 * Provides the Swing editor for a function start bean's arguments: a three-column table of name,
 * type and description, with Add and Remove buttons. initializeCustomizer copies the bean's
 * arguments into an ArgsTableModel, which holds its own editable rows; edits, additions and
 * removals change only that model. commitChanges then writes the rows back as new FunctionArgument
 * objects through setFunctionArguments, which rebuilds the bean's design variables. The button
 * handlers use the model created in initializeCustomizer, so that call must come first.
 */
package com.norsavia.components.functionstart;

import com.norsavia.design.DesignVariable;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class FunctionStartCustomizer
	extends GAppBeanCustomizer
{
	/**
	 * Holds the rows being edited; the bean only sees them once commitChanges runs.
	 */
	ArgsTableModel tableModel;
	ExcelAdapter excelAdapter;

	/**
	 * Creates new form FunctionStartCustomizer
	 */
	public FunctionStartCustomizer() {
		initComponents();
		// Makes a cell edit in progress commit when the table loses focus, so clicking a button
		// does not drop the last typed value.
		argsJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);		
		excelAdapter = new ExcelAdapter(argsJTable);
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        addButton = new JButton();
        removeButton = new JButton();
        jScrollPane1 = new JScrollPane();
        argsJTable = new JTable();

        addButton.setText("Add");
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        removeButton.setText("Remove");
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        // Empty placeholder model; initializeCustomizer swaps in the real one.
        argsJTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jScrollPane1.setViewportView(argsJTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(addButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(removeButton)
                .addContainerGap(236, Short.MAX_VALUE))
            .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 374, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()                
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 223, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(removeButton)
                    .addComponent(addButton))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void addButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addButtonActionPerformed
        tableModel.addArgument();
    }//GEN-LAST:event_addButtonActionPerformed

    private void removeButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeButtonActionPerformed
        // All selected rows are removed in one call, using the row indices the table reports.
        tableModel.removeArguments(argsJTable.getSelectedRows());
    }//GEN-LAST:event_removeButtonActionPerformed

    protected void initializeCustomizer() {
		FunctionStart funcBean = (FunctionStart)bean;
		tableModel = new ArgsTableModel(funcBean.getFunctionArguments());
		argsJTable.setModel(tableModel);
		// Only type names 1 and 2 are offered, the two codes that callFunction binds. Column 1
		// gets this drop-down as its editor, and setValueAt maps the chosen text back to its
		// index.
		JComboBox cb = new JComboBox(new String[] {DesignVariable.TYPE_NAMES[1],
												   DesignVariable.TYPE_NAMES[2]});
		argsJTable.getColumnModel().getColumn(1).setCellEditor(new javax.swing.DefaultCellEditor(cb));
	}

	public boolean commitChanges() {
		FunctionStart funcBean = (FunctionStart)bean;
		// Always reports success. The model's rows are copied into fresh FunctionArgument objects,
		// so later table edits do not reach the bean.
		funcBean.setFunctionArguments(tableModel.getFunctionArguments());
		return true;
	}


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton addButton;
    private JTable argsJTable;
    private JScrollPane jScrollPane1;
    private JButton removeButton;
    // End of variables declaration//GEN-END:variables


	class ArgsTableModel extends AbstractTableModel {

		/**
		 * Mutable row copy of one argument, so table edits do not touch the bean's
		 * FunctionArgument objects until commit.
		 */
		class ArgInfo {
			public String name;
			public int type;
			public String description;

			public ArgInfo(String name, int type, String description) {
				this.name = name;
				this.type = type;
				this.description = description;
			}
		}

		ArrayList<ArgInfo> arguments = new ArrayList<ArgInfo>();

		public ArgsTableModel(FunctionStart.FunctionArgument[] functionArguments) {
			if (functionArguments != null){
				for (int i = 0; i < functionArguments.length; i++) {
					arguments.add( new ArgInfo(functionArguments[i].name,functionArguments[i].type,functionArguments[i].description));
				}
			}
		}

		@Override
		public int getRowCount() {
			return arguments.size();
		}
		@Override
		public int getColumnCount() {
			return 3;
		}
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0: return arguments.get(rowIndex).name;
			// Type codes are shown by looking them up in TYPE_NAMES, so a stored code is its index
			// in that array.
			case 1: return DesignVariable.TYPE_NAMES[arguments.get(rowIndex).type];
			default: return arguments.get(rowIndex).description;
			}
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public String getColumnName(int column) {
			switch (column) {
			case 0: return "Name";
			case 1: return "Type";
			default: return "Description";
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Typing the current name back changes nothing, which keeps a row from clashing with
			// itself. For other input, each non-alphanumeric character becomes an underscore, so
			// "my arg" becomes "my_arg". The result is rejected with a dialog if another row
			// already uses that name.
			if (columnIndex == 0){
				if (arguments.get(rowIndex).name.equals(aValue.toString()))
					return;
				String argName = aValue.toString().replaceAll("[^a-zA-Z0-9]", "_");
				if (isArgumentNameInUse(argName)) {

					JOptionPane.showMessageDialog(argsJTable, "Argument name already in use", "Invalid name", JOptionPane.ERROR_MESSAGE);
					return;
				}
				arguments.get(rowIndex).name = argName;
				return;
			}
			if (columnIndex == 2) {
				arguments.get(rowIndex).description = aValue.toString();
				return;
			}
			// Column 1: the chosen text is matched against TYPE_NAMES and its index is stored;
			// text with no match leaves the type as it was.
			for (int i = 0; i < DesignVariable.TYPE_NAMES.length; i++) {
				if (DesignVariable.TYPE_NAMES[i].equals(aValue.toString())) {
					arguments.get(rowIndex).type = i;
					return;
				}
			}
		}

		private boolean isArgumentNameInUse(String argName) {
			for (ArgInfo arg : arguments) {
				if (arg.name.equals(argName))
					return true;
			}
			return false;
		}

		public void addArgument() {
			// Finds the lowest free numbered name: with Argument1 and Argument3 present, the new
			// row is Argument2, with type 1.
			int i = 1;
			while (isArgumentNameInUse("Argument"+i))
				i++;
			arguments.add(new ArgInfo("Argument"+i,1,"Argument "+i));
			fireTableRowsInserted(arguments.size()-1,arguments.size()-1);
		}

		public void removeArguments(int[] rows) {
			if (rows == null || rows.length < 1)
				return;
			// Sorting in ascending order lets each removal shift the remaining indices by one. For
			// rows {3,1}, sorted to {1,3}, row 1 is removed and the indices become {0,2}; index 2
			// now holds what was row 3.
			Arrays.sort(rows);
			for (int i = 0; i < rows.length; i++) {
				arguments.remove(rows[i]);
				// later indices shift down by one after each removal
				for (int j = 0; j < rows.length; j++)
					rows[j]--;
			}
			// data change only, so the column setup (type editor) is kept
			fireTableDataChanged();
		}
		public FunctionStart.FunctionArgument[] getFunctionArguments() {
			// Rows are converted in table order, which becomes the argument order and hence the
			// design variable order.
			FunctionStart.FunctionArgument[] result = new FunctionStart.FunctionArgument[arguments.size()];
			for (int i = 0; i < arguments.size(); i++) {
				ArgInfo argInfo = arguments.get(i);
				result[i] = new FunctionStart.FunctionArgument(argInfo.name,argInfo.type,argInfo.description);
			}
			return result;
		}
	}
	
	
}
