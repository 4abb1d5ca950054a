/*
 * A Swing editor for a CallFunction bean. A combo box lists the function names of the design's
 * FunctionStart beans, and a Name/Type/Value table shows the chosen function's arguments.
 * initializeCustomizer fills the combo and selects the bean's current function. Each selection
 * rebuilds an ArgsTableModel from that FunctionStart, carrying over values the bean already holds
 * under matching argument names. commitChanges validates every value first and only then writes
 * values, names and function name back to the bean. Arguments of type 1 must be valid number
 * variables in the design.
 */
package com.norsavia.components.callfunction;

import com.norsavia.components.functionstart.FunctionStart;
import com.norsavia.design.Design;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class CallFunctionCustomizer extends GAppBeanCustomizer{

    ExcelAdapter excelAdapter;
    /** Creates new form CallFunctionCustomizer */
    public CallFunctionCustomizer() {
        initComponents();
        
        excelAdapter = new ExcelAdapter(argsJTable);
        // Makes the JTable end an edit in progress when focus leaves it, so a value typed just
        // before committing still reaches setValueAt.
        argsJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jLabel1 = new javax.swing.JLabel();
        functionCombo = new javax.swing.JComboBox<>();
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        argsJTable = new javax.swing.JTable();

        jLabel1.setText("Function :");

        // Every selection change, including the programmatic one in initializeCustomizer, rebuilds
        // the argument table.
        functionCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                functionComboActionPerformed(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Function Arguments"));
        jPanel1.setLayout(new java.awt.BorderLayout());

        // Empty until a function is selected and found.
        argsJTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {

            }
        ));
        jScrollPane1.setViewportView(argsJTable);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(functionCombo, 0, 310, Short.MAX_VALUE)
                .addContainerGap())
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 382, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel1)
                    .addComponent(functionCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 284, Short.MAX_VALUE))
        );
    }//GEN-END:initComponents

    /**
     * Stays null until a selected function is first found; commitChanges treats null as no valid
     * selection.
     */
    ArgsTableModel tableModel = null;
    private void functionComboActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_functionComboActionPerformed
        updateArgumentTable();
}//GEN-LAST:event_functionComboActionPerformed

    /**
     * Builds the model from the bean's stored values and names, so values survive a function
     * switch when names match. The Value column gets a variable cell editor bound to the design
     * and the bean. With no selection or no matching function, the table shows an empty model.
     */
    private void updateArgumentTable(){
        if(functionCombo.getSelectedItem()!=null){
            
            CallFunction funcCall = (CallFunction)this.bean;
            String funcName = functionCombo.getSelectedItem().toString();
            
            FunctionStart call = CallFunction.getFunctionCall(this.bean.getDesign(),funcName);
            if(call!=null){
                String[] oldArgNames = funcCall.getArgumentNames();
                tableModel = new ArgsTableModel(this.bean.getDesign(),call,funcCall.getArguments(),oldArgNames);
                argsJTable.setModel(tableModel);
                argsJTable.getColumnModel().getColumn(2).setCellEditor(new VariableTableCellEditor(this.bean.getDesign(),1,this.bean));
            }
            else
                argsJTable.setModel(new DefaultTableModel());
        }
        else
            argsJTable.setModel(new DefaultTableModel());
    }
    
    
    
    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTable argsJTable;
    private javax.swing.JComboBox functionCombo;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
    
    protected void initializeCustomizer(){
        CallFunction callBean = (CallFunction)this.bean;
        
        // Names come from the design's FunctionStart stream in order; a repeated name appears
        // repeatedly.
        String[] funcNames = callBean.getDesign().getBeanStream(FunctionStart.class).map(b->b.getFunctionName()).toArray(String[]::new);
        
        functionCombo.setModel(new DefaultComboBoxModel<String>(funcNames));
        // Without a stored name, the combo keeps the model's default selection. The explicit
        // rebuild covers the case where selecting fires no action.
        if(callBean.getFunctionName()!=null)
            functionCombo.setSelectedItem(callBean.getFunctionName());
        updateArgumentTable();
        
    }
    
    /**
     * On the first invalid value, checkConfiguration throws and its message is shown, leaving the
     * bean unchanged. The method returns true only after all three fields are written.
     */
    public boolean commitChanges(){
        try{
            if(tableModel!=null) {
                tableModel.checkConfiguration();

                CallFunction callBean = (CallFunction)this.getBean();
                callBean.setArguments(tableModel.argumentValues);
                // Stores the function's current argument names, which isConfigured later compares
                // against the function.
                callBean.setArgumentNames(tableModel.argumentNames);
                callBean.setFunctionName(functionCombo.getSelectedItem().toString());
                return true;
            }
            else {
                JOptionPane.showMessageDialog(this,
					  "Select a valid function",
					  "Invalid function",
					  JOptionPane.ERROR_MESSAGE);
            }
            
            return false;
        }
        catch(Exception ex){
            JOptionPane.showMessageDialog(this,
					  ex.getMessage(),
					  "Invalid argument",
					  JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }
    
    
    
    /**
     * Table rows map one-to-one onto index positions of the parallel arrays argumentNames,
     * argumentTypes, argTypes and argumentValues.
     */
    class ArgsTableModel extends AbstractTableModel{
        
        Design design;
        FunctionStart function;
        String[] argumentNames;
        String[] argumentTypes;
        int[] argTypes;
        String[] argumentValues;
    
        public ArgsTableModel(Design design,FunctionStart function, String[] argValues, String[] oldArgNames){
            this.design = design;
            this.function = function;
            
            // Names and types come from the function, while values start empty and are filled by
            // name. For example, old names {Count,label} with values {"x","y"} and new names
            // {label,count,extra} give {"y","x",null}. Matching ignores case, and with repeated
            // old names the last match wins.
            this.argumentNames=function.getArgumentNames();
            this.argumentTypes = new String[argumentNames.length];
                    
            this.argTypes = function.getArgumentTypes();
            this.argumentValues = new String[argumentNames.length];
            
            for(int i=0;i<argTypes.length;i++){
                // type 1 marks a numeric argument
                this.argumentTypes[i] = argTypes[i]==1? "Number" : "String";

                // carry over previously set values by matching argument names
                if(argValues!=null && oldArgNames!=null){

                    for(int j=0;j<oldArgNames.length;j++){
                        if(oldArgNames[j].equalsIgnoreCase(argumentNames[i]))
                            argumentValues[i] = argValues[j];
                    }
                }
            }
            
        }
        
        
        @Override
        public int getRowCount() {
            return argumentNames.length;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            switch(columnIndex){
                case 0:
                    return argumentNames[rowIndex];
                case 1:
                    return argumentTypes[rowIndex];
                default:
                    return argumentValues[rowIndex];
            }
        }
        
        public int getArgType(int row){
            return this.argTypes[row];
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            switch(column){
                case 0:
                    return "Name";
                case 1:
                    return "Type";
                default:
                    return "Value";
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Only the Value column is editable; name and type follow the function.
            return columnIndex==2? true : false;
        }
        
        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            // A null or invalid entry is dropped silently and the previous value stays, with no
            // message.
            if(aValue==null)return;
            
            if(checkValidValue(rowIndex,aValue.toString()))
                this.argumentValues[rowIndex]=aValue.toString();
        }
        
        private boolean checkValidValue(int rowIndex,String aValue){
            if(aValue==null)return false;
            
            // Any non-null text is accepted for non-number arguments. A null value fails for every
            // type, so an argument never given a value blocks commit.
            if(argTypes[rowIndex]==1){
                return this.design.isValidNumberVariable(aValue);
            }
            
            return true;
        }
     
        public FunctionStart getFunction(){
            return this.function;
        }
        
        /**
         * Sets a value without validation and refreshes the Value cell; checkConfiguration still
         * catches bad values at commit.
         */
        public void setArgumentValue(int row, String value){
            argumentValues[row] = value;
            fireTableCellUpdated(row, 2);
        }
        
        /**
         * Throws for the first argument whose value is null or, for a number argument, is not a
         * valid number variable.
         */
        public void checkConfiguration() throws Exception{
            for(int i=0;i<this.argumentNames.length;i++){
                if(this.checkValidValue(i, this.argumentValues[i])==false)
                    throw new Exception("Invalid argument for "+this.argumentNames[i]);
            }
        }
    }
    
    
}
