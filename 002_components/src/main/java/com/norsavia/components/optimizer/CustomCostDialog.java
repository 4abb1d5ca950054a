/*
 * Presents a modal dialog where custom cost code is edited, compiled and tried out against one
 * model. The constructor reads the model's input and output names, draws a random value for each
 * input between the model's minimum and maximum, consults the model for matching outputs, and
 * shows all of them in an editable two-column table. Compile builds a CustomCost from the text,
 * then adds one table row per variable it declares. Test needs a prior successful compile. The
 * arrays held by the dialog are read and written directly by the inner table model, so any array
 * that is replaced must be followed by a table refresh.
 */
package com.norsavia.components.optimizer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.models.IModel;
import com.norsavia.utils.Randomizer;
import com.norsavia.utils.dyncompiler.DynamicCompilerException;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class CustomCostDialog extends javax.swing.JDialog{

	/**
	 * These are the codes returned by getResult. The action field starts at CANCEL_ACTION, so
	 * closing the window or pressing Cancel leaves it unchanged.
	 */
	public static int APPROVE_ACTION = 0;
	public static int CANCEL_ACTION = 1;
	
	Design design;
	/**
	 * The name arrays and the value arrays are parallel: each value sits at the same index as its
	 * name. The variable arrays stay empty until a compile succeeds.
	 */
	String[] inputNames, outputNames, variableNames;
	double[] inputValues, outputValues, variableValues;
	TestTableModel testTableModel;
	
	/**
	 * Only a successful OK press changes this to APPROVE_ACTION.
	 */
	int action = CANCEL_ACTION;
	/**
	 * This stays null until Compile or OK builds it, and Test refuses to run while it is null.
	 */
	CustomCost customCostFunction;
	
	/* 
	 * CONSTRUCTORS
	 */
	
	public CustomCostDialog(Window parent, boolean enable, String code, Design design, IModel model){
		// The dialog is application-modal, so a caller's setVisible(true) blocks until dispose
		// runs, and the getters can then be read.
		super(parent, Dialog.ModalityType.APPLICATION_MODAL);
		
		this.design = design;
		this.inputNames = model.getInputNames();
		this.outputNames = model.getOutputNames();
		// These start empty so the table's row count and lookups work before any compile.
		this.variableNames = new String[0];
		this.variableValues = new double[0];
		
		// This must run before enableCB and codeTextArea are touched, because it creates them.
		initComponents();
		enableCB.setSelected(enable);
		if (code != null){
			codeTextArea.setText(code);
		}
		testTableModel = new TestTableModel();

		//set up the test table
		inputValues = new double[inputNames.length];
		outputValues = new double[outputNames.length];
		
		// Each input is drawn between that input's minimum and maximum bounds, so the test point
		// lies inside the model's declared range.
		for (int i=0; i<inputValues.length; i++){
			inputValues[i] = Randomizer.getInstance().Uniform(model.getInputMins(i), model.getInputMaxs(i));
		}
		// If the consult throws, outputValues keeps the zero-filled array sized to outputNames,
		// and the table still shows one row per output.
		try{
			outputValues = model.consult(inputValues, null);
		}catch(Exception ex){
			//outputs stay at zero if the model can't be consulted
		}
		// This replaces the placeholder model set in initComponents.
		testJTable.setModel(testTableModel);
		
		// A proportional location is used here; it is honoured because pack has already given the
		// split pane a size.
		splitPane.setDividerLocation(0.5);
		// This brings the controls in line with the starting checkbox state.
		enableDisableForm();
	}
	
	/*
	 * PUBLIC METHODS
	 */
	
	public String getCustomCode(){
		return codeTextArea.getText();
	}
	
	public boolean isCustomCostEnabled(){
		return enableCB.isSelected();
	}
	
	public int getResult(){
		return action;
	}
	
	/* 
	 * PRIVATE METHODS
	 */
	
	
	private void initComponents() {
		cancelButton = new JButton();
		okButton = new JButton();
		helpButton = new JButton();
		testButton = new JButton();
		splitPane = new JSplitPane();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		codeTextArea = new JTextArea();
		jPanel3 = new JPanel();
		jScrollPane2 = new JScrollPane();
		testJTable = new JTable();
		jPanel2 = new JPanel();
		jLabel1 = new JLabel();
		costResultTF = new JTextField();
		enableCB = new JCheckBox();
		compileButton = new JButton();

		// Closing through the window frame disposes the dialog without touching action, so the
		// result reads as cancelled.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		helpButton.setText("Help");
		helpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				helpButtonActionPerformed(evt);
			}
		});

		testButton.setText("Test");
		testButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				testButtonActionPerformed(evt);
			}
		});

		jPanel1.setBorder(BorderFactory.createTitledBorder("Code"));
		jPanel1.setLayout(new BorderLayout());

		codeTextArea.setColumns(20);
		codeTextArea.setRows(5);
		jScrollPane1.setViewportView(codeTextArea);

		jPanel1.add(jScrollPane1, BorderLayout.CENTER);

		splitPane.setLeftComponent(jPanel1);

		jPanel3.setBorder(BorderFactory.createTitledBorder("Test Result"));
		jPanel3.setLayout(new BorderLayout());

		// This four-column placeholder is shown only until the constructor installs
		// TestTableModel.
		testJTable.setModel(new DefaultTableModel(
				new Object[][] {
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null}
				},
				new String [] {
						"Title 1", "Title 2", "Title 3", "Title 4"
				}
		));
		jScrollPane2.setViewportView(testJTable);

		jPanel3.add(jScrollPane2, BorderLayout.CENTER);

		jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

		jLabel1.setText("Cost Value :");
		jPanel2.add(jLabel1);

		costResultTF.setColumns(10);
		jPanel2.add(costResultTF);

		jPanel3.add(jPanel2, BorderLayout.PAGE_END);

		splitPane.setRightComponent(jPanel3);

		enableCB.setText("Enable Custom Cost");
		enableCB.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				enableCBActionPerformed(evt);
			}
		});

		compileButton.setText("Compile");
		compileButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				compileButtonActionPerformed(evt);
			}
		});

		// The button row keeps Help on the left, while a stretchable gap pushes Compile, Test, OK
		// and Cancel to the right. The checkbox sits alone above the split pane.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(splitPane, GroupLayout.Alignment.TRAILING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addComponent(helpButton)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
										.addComponent(compileButton)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(testButton)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(okButton)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(cancelButton))
										.addGroup(layout.createSequentialGroup()
												.addComponent(enableCB)
												.addGap(0, 0, Short.MAX_VALUE)))
												.addContainerGap())
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addGap(8, 8, 8)
						.addComponent(enableCB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(splitPane, GroupLayout.DEFAULT_SIZE, 453, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(cancelButton)
								.addComponent(okButton)
								.addComponent(helpButton)
								.addComponent(testButton)
								.addComponent(compileButton))
								.addContainerGap())
				);

		pack();
	}

	private void helpButtonActionPerformed(ActionEvent evt) {
		// The help page is looked up as optimizer/customcost.html under the platform documentation
		// directory, and the desktop's default handler opens it.
		File helpFile = new File(PlatformSettings.GetDocsDirectory(), "optimizer"+System.getProperty("file.separator")+"customcost.html");
		try{
			java.awt.Desktop.getDesktop().open(helpFile);
		}catch (IOException ex){
			System.err.println(ex.getMessage());
			ex.printStackTrace(System.err);
		}
	}

	private void testButtonActionPerformed(ActionEvent evt) {
		if (customCostFunction == null){
			JOptionPane.showMessageDialog(this, "Compile before testing.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Variable values edited in the table are pushed into the compiled function before every
		// evaluation.
		customCostFunction.setVariableValues(variableValues);
		double res = customCostFunction.getCost(inputValues, outputValues, inputValues);
		costResultTF.setText(TextUtils.FormatDouble(res));
	}

	private void okButtonActionPerformed(ActionEvent evt) {
		
		try{
			// When the checkbox is off, OK approves without compiling anything. When it is on, a
			// compile exception skips the approve-and-dispose steps, so the dialog stays open with
			// action unchanged.
			if (enableCB.isSelected()){
				customCostFunction = new CustomCost(design, "test", codeTextArea.getText(),
						inputNames, outputNames);
			}
			action = APPROVE_ACTION;
			dispose();
		}catch(Exception ex){
			JOptionPane.showMessageDialog(this, "Error compiling code: "+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void cancelButtonActionPerformed(ActionEvent evt) {
		dispose();
	}
	
	private void enableDisableForm(){
		boolean enable = enableCB.isSelected();
		
		// All children of the split pane follow the checkbox, and editability and the Test button
		// are set explicitly as well. The Compile button is not changed here.
		GuiUtilities.setChildrenEnabled(splitPane, enable);
		codeTextArea.setEditable(enable);
		testButton.setEnabled(enable);
	}

	private void enableCBActionPerformed(ActionEvent evt) {
		enableDisableForm();
	}

	private void compileButtonActionPerformed(ActionEvent evt) {
		
		try{
			customCostFunction = new CustomCost(design, "test", codeTextArea.getText(),
					inputNames, outputNames);
			
			// Every compile rebuilds the variable values at zero and sized to the new names. The
			// structure-change event then makes the table re-read its row count.
			variableNames = customCostFunction.getVariableNames();
			variableValues = new double[variableNames.length];
			testTableModel.fireTableStructureChanged();
			JOptionPane.showMessageDialog(this, "Successfully compiled");
		}catch(DynamicCompilerException rcEx){
			JOptionPane.showMessageDialog(this, "Error compiling code: "+rcEx.getDiagnostics(), "Error", JOptionPane.ERROR_MESSAGE);
		}
		catch(Exception ex){
			JOptionPane.showMessageDialog(this, "Error compiling code: "+ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/*
	 * TEST TABLE MODEL
	 */
	
	class TestTableModel extends AbstractTableModel{
		
		/**
		 * Column 0 holds names and column 1 holds values.
		 */
		String[] columnNames = new String[]{"Input / Output Name", "Value"};
		
		public TestTableModel(){
			
		}

		public int getRowCount() {
			// Rows are laid out as inputs, then outputs, then variables. For example, 2 inputs, 1
			// output and 3 variables give 6 rows.
			return inputNames.length+outputNames.length+variableNames.length;
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			// A row is mapped to its segment by subtracting the lengths of the earlier segments.
			// With 2 inputs and 1 output, row 4 gives 4-2-1=1, which is variable index 1. Rows
			// past the end show an empty name and a value of 0.
			switch(columnIndex){
			case 0:
				if (rowIndex < inputNames.length){
					return inputNames[rowIndex];
				}else if (rowIndex -inputNames.length < outputNames.length){
					return outputNames[rowIndex-inputNames.length];
				}else if (rowIndex - inputNames.length - outputNames.length < variableNames.length){
					return variableNames[rowIndex- inputNames.length-outputNames.length];
				}else{
					return "";
				}
			case 1:
				if (rowIndex < inputNames.length){
					return inputValues[rowIndex];
				}else if (rowIndex -inputNames.length < outputNames.length){
					return outputValues[rowIndex-inputNames.length];
				}else if (rowIndex - inputNames.length - outputNames.length < variableValues.length){
					return variableValues[rowIndex- inputNames.length-outputNames.length];
				}else{
					return 0;
				}
			default:
				return "";
			}
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Only value-column edits are stored, and null edits are ignored. The cast relies on
			// getColumnClass reporting Double for that column, so JTable hands back Double values.
			if (columnIndex == 1 && aValue != null){
				if (rowIndex < inputNames.length){
					inputValues[rowIndex] = (Double)aValue;
				}else if (rowIndex - inputNames.length < outputValues.length){
					outputValues[rowIndex-inputNames.length] = (Double)aValue;
				}else if (rowIndex - inputNames.length - outputNames.length < variableValues.length){
					variableValues[rowIndex - inputNames.length - outputNames.length] = (Double)aValue;
				}
				this.fireTableCellUpdated(rowIndex, columnIndex);
				
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Names stay read-only, while every value, including a model output, can be
			// overwritten for testing.
			return (columnIndex == 1);
		}

		public Class<?> getColumnClass(int columnIndex){
			// Reporting Double for the value column makes JTable use its numeric renderer and
			// editor.
			if (columnIndex == 0){
				return String.class;
			}else{
				return Double.class;
			}
		}
		
		public String getColumnName(int column){
			return columnNames[column];
		}
	}
	
	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JButton cancelButton;
	private JTextArea codeTextArea;
	private JButton compileButton;
	private JTextField costResultTF;
	private JCheckBox enableCB;
	private JButton helpButton;
	private JLabel jLabel1;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JButton okButton;
	private JSplitPane splitPane;
	private JButton testButton;
	private JTable testJTable;
	// End of variables declaration//GEN-END:variables
	
}
