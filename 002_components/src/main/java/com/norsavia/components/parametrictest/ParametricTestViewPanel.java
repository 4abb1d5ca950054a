/*
 * Shows a parametric test as a read-only table with one row per test: its name, its duration, then
 * one column per output and one per input. The constructor fills rows from the test's output file
 * and then registers with the runtime data. Each "RealtimeData" event refreshes the status label,
 * the shared active test index and the active row's cells from runtime values named "<test
 * name>.<variable>". The cell renderer reads the same index to highlight that row, and close must
 * be called to remove the listener added in the constructor.
 */
package com.norsavia.components.parametrictest;

import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.TextUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

@SuppressWarnings("serial")
public class ParametricTestViewPanel extends RuntimeViewPanel implements PropertyChangeListener{
	ParametricTest test;
    /**
     * Source of live values; this panel stays registered on it as a listener from construction
     * until close.
     */
    transient IAppRuntimeData realtimeData;
	
	TableModel tableModel;
	
	/** Creates new form ParametricTestViewPanel */
	public ParametricTestViewPanel(ParametricTest test, IAppRuntimeData data) {
		initComponents();
		
		// Starts with auto-resize off so a wide table scrolls sideways; the resize listener below
		// turns stretching on only when the table fits.
		testTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		statusL.setText("");
		
		this.test = test;
		this.realtimeData = data;
		
		// The test must be assigned before this line, because the model's constructor reads the
		// outer test field to size its rows and columns.
		tableModel = new TableModel();
		tableModel.updateTableDataFromFile();
		testTable.setModel(tableModel);
		// The model reports String.class for every column, so this renderer draws every cell.
		testTable.setDefaultRenderer(String.class, new CellRenderer());
		
		//start listening
		realtimeData.addPropertyChangeListener(this);
		
		// Listens on the table's parent, the scroll viewport. For example, a preferred width of
		// 300 in a 500-wide viewport stretches the columns to fill it, while 600 in 500 keeps them
		// fixed and scrolls.
		testTable.getParent().addComponentListener(new ComponentAdapter(){
            public void componentResized(ComponentEvent e) {
            	if(testTable.getPreferredSize().width < testTable.getParent().getWidth()){
            		testTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            	}else{
            		testTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            	}
            }
		});
		
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
    @SuppressWarnings("unused")
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        testTable = new JTable();
        jLabel1 = new JLabel();
        statusL = new JLabel();

        testTable.setFont(new java.awt.Font("Tahoma", 0, 14));
        // Placeholder model; the constructor replaces it with the real TableModel.
        testTable.setModel(new javax.swing.table.DefaultTableModel(new Object[][] {{null, null, null, null}, {null, null, null, null}, {null, null, null, null}, {null, null, null, null}}, new String[] {"Title 1", "Title 2", "Title 3", "Title 4"}));
        jScrollPane1.setViewportView(testTable);

        jLabel1.setFont(new java.awt.Font("Tahoma", 0, 16));
        jLabel1.setText("Test Status :");

        statusL.setFont(new java.awt.Font("Tahoma", 0, 16));
        statusL.setText("jLabel2");

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        	.addComponent(jScrollPane1, -1, 400, 32767)
        	.addGroup(layout.createSequentialGroup()
        		.addComponent(jLabel1)
        		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        		.addComponent(statusL, -1, -1, 32767)
        		.addContainerGap())
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
        	.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        		.addGap(4, 4, 4)
        		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        			.addComponent(jLabel1)
        			.addComponent(statusL))
        		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        		.addComponent(jScrollPane1, -1, 270, 32767))
        );
    }
                  
	/**
	 * Without this call the runtime data keeps a reference to the panel and goes on pushing
	 * updates to it.
	 */
	@Override
	public void close(	) {
		//stop listening
		realtimeData.removePropertyChangeListener(this);
	}

	public void propertyChange(PropertyChangeEvent evt){
		// Other property names are ignored, so only this event refreshes the table.
		if(evt.getPropertyName().equals("RealtimeData")){
			tableModel.updateTableRealtimeData();
		}
	}

	/**
	 * Shared by the model, which sets it, and the renderer, which reads it; -1 means no row is
	 * active.
	 */
	int activeTestIndex = -1;
    class TableModel extends AbstractTableModel
    {
    	/**
    	 * One row per test: column 0 holds the name, column 1 the duration, then the outputs, then
    	 * the inputs, all stored as text.
    	 */
    	String[][] values;
    	String[] outputNames;
    	String[] inputNames;
    	
    	public TableModel()
        {
    		int numTests = test.getTests().length;
    		int numOutputs = test.getOutputs().length;
    		int numInputs = test.getInputs().length;
    		
            // For example, 3 tests with 2 outputs and 1 input give a 3 by 5 array.
            values = new String[numTests][2+numOutputs+numInputs];
            outputNames = test.getOutputs();
            inputNames = test.getInputs();
            
            for(int i=0;i<numTests;i++){
            	values[i][0] = test.getTests()[i].getName();
            	values[i][1] = test.getTests()[i].getDurationInSeconds() + "";
            	for(int j=0;j<numOutputs+numInputs;j++){
            		// Value cells stay blank until the output file or live data fills them.
            		values[i][2+j] = "";
            	}
            }
        }
        
    	/**
         * Returns the number of rows 
         */
        public int getRowCount()
        {
            return values.length;
        }

        /**
         * Returns the number of columns
         */
        public int getColumnCount()
        {
            // Must match the width of each values row, or getValueAt would index past the array.
            return 2 + outputNames.length + inputNames.length;
        }

        /**
         * Returns the value at the specified row /column position.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            return values[rowIndex][columnIndex];
        }

        /**
         * Is the cell at the specified row/column position an editable cell?
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }

        /**
         * Return the class type for objects contained in specified column.
         * This is used primarily by the DefaultTableCellRender to determine 
         * how the contents of the cells are rendered.
         */
        public Class<?> getColumnClass(int columnIndex)
        {
            return String.class;
        }
        
        public String getColumnName(int column){
        	if(column == 0){
        		return "Test Name";
        	}else if(column == 1){
        		return "Duration(secs)";
        	}else if(column-2 < outputNames.length){
        		return outputNames[column-2];
        	}else if(column-2-outputNames.length < inputNames.length){
        		return inputNames[column-2-outputNames.length];
        	}
        	
        	return "";
        }
        
        public void updateTableDataFromFile(){
        	File outputFile = new File(test.getTestOutputFilename());
        	if(outputFile.canRead()){
        		try(BufferedReader reader = new BufferedReader(new FileReader(outputFile))){
	        		// The first line is read and discarded as a header.
	        		String line = reader.readLine();
	        		while((line = reader.readLine()) != null){
	        			String[] tokens = line.split(",");
	        			
	        			int i=0,j;
	        			for(i=0;i<values.length;i++){
	        				// A line belongs to the test whose name equals its second field,
	        				// ignoring case; its fields from index 2 on go into the same columns
	        				// of that row, and lines naming no test are skipped.
	        				if(tokens[1].trim().equalsIgnoreCase(values[i][0])){
	        					for(j=2;j<tokens.length;j++){
	        						values[i][j] = tokens[j];
	        					}
	        					break;
	        				}
	        			}
	        		}
        		}catch(Exception ex){
        			ex.printStackTrace(System.err);
    			}
        	}
        	// Listeners are notified even when the file was missing or unreadable.
        	fireTableDataChanged();
        }
        
        public void updateTableRealtimeData(){
        	Double val = realtimeData.getDoubleValue(test.getName() + "." + ParametricTest.ON_HOLD_VARIABLE_NAME);
    		// A missing on-hold value aborts the whole refresh, leaving the label, index and cells
    		// as they were.
    		if(val == null){
    			return;
    		}
    		// Only a good value of 1 shows "On hold"; a bad value or any other number clears the
    		// label.
    		if(!DoubleMath.IsBad(val) && val.intValue() == 1){
    			statusL.setText("On hold");
    		}else{
    			statusL.setText("");
    		}
    		
        	val = realtimeData.getDoubleValue(test.getName() + "." + ParametricTest.ACTIVE_TEST_VARIABLE_NAME);
        	if(val == null){
        		return;
        	}
        	// A bad value becomes -1, so no row is highlighted.
        	activeTestIndex = DoubleMath.IsBad(val) ? -1 : val.intValue();
        	
        	// The label is empty only when the test is not on hold; then a bad index means
        	// "Complete" and a good one "In progress".
        	if(statusL.getText().equals("")){
        		if(DoubleMath.IsBad(val)){
        			statusL.setText("Complete");
        		}else{
        			statusL.setText("In progress");
        		}
        	}
        	
        	// An index outside the rows, such as 5 when there are 3 tests, skips the cell updates
        	// but still repaints so the old highlight is cleared.
        	if(activeTestIndex < 0 || activeTestIndex >= values.length){
        		fireTableDataChanged();
        		return;
        	}
        	
        	// Only the active row takes live values, and a variable with no value leaves its
        	// cell's earlier text in place.
        	for(int i=0;i<outputNames.length;i++){
        		val = realtimeData.getDoubleValue(test.getName() + "." + outputNames[i]);
        		if(val != null){
        			values[activeTestIndex][2+i] = TextUtils.FormatDouble(val);
        		}
        	}
        	
        	for(int i=0;i<inputNames.length;i++){
        		val = realtimeData.getDoubleValue(test.getName() + "." + inputNames[i]);
        		if(val != null){
        			// Input columns start after all output columns.
        			values[activeTestIndex][2+outputNames.length+i] = TextUtils.FormatDouble(val);
        		}
        	}
        	
        	fireTableDataChanged();
        }
    }
    
    public class CellRenderer extends DefaultTableCellRenderer implements TableCellRenderer {

        /**
         * Pale yellow fill for the active test's row.
         */
        Color highlightColor = new Color(255, 255, 100);

        public CellRenderer() {
            setOpaque(true);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The single renderer instance is reused for every cell, so the colors are reset on
            // each call; selection and focus are not shown.
            setBackground(Color.white);
            
        	setForeground(Color.black);
            setText(value.toString());

        	if(activeTestIndex >= 0 && row == activeTestIndex){
        		setBackground(highlightColor);
            }
        	return this;
        }
    }

    // Variables declaration
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JLabel statusL;
    private JTable testTable;
    // End of variables declaration
}
