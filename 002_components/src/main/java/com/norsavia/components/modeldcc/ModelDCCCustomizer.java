/*
 * Lets the user configure a ModelDCC bean: pick a model from a combo box, choose a CSV data file
 * by typing or browsing, and set a deadband percentage for each of the model's outputs in a
 * two-column table. initializeCustomizer loads the bean's model name and data file into the
 * controls and builds the table through onModelSelectionChanged, which also rebuilds it on every
 * selection change. commitChanges writes nothing until a model with a loaded table and a non-blank
 * file are present. It then stores the model name, the file and the deadbands on the bean, in that
 * order.
 */
package com.norsavia.components.modeldcc;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExtFileChooser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class ModelDCCCustomizer extends GAppBeanCustomizer {

	/** Creates new Customizer */
	public ModelDCCCustomizer() {
		initComponents();
	}

	/**
	 * Initializes the GUI components and event handlers.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		jLabel1 = new JLabel();
		modelCB = new JComboBox<>();
		jLabel2 = new JLabel();
		fileTF = new JTextField();
		fileBrowseB = new JButton();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		dbJTable = new JTable();

		jLabel1.setText("Model :");

		modelCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				modelCBActionPerformed(evt);
			}
		});

		jLabel2.setText("Data File :");

		fileBrowseB.setText("...");
		fileBrowseB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				fileBrowseBActionPerformed(evt);
			}
		});

		jPanel1.setBorder(BorderFactory
				.createTitledBorder("Model Output Deadband"));
		jPanel1.setLayout(new BorderLayout());

		dbJTable.setModel(new DefaultTableModel(
				new Object[][] {  },
				new String[] {  }));
		jScrollPane1.setViewportView(dbJTable);

		jPanel1.add(jScrollPane1, BorderLayout.CENTER);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.LEADING)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(jLabel1)
																.addGap(18, 18, 18)
																.addComponent(
																		modelCB,
																		0, 250,
																		Short.MAX_VALUE))
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(jLabel2)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		fileTF,
																		GroupLayout.DEFAULT_SIZE,
																		211,
																		Short.MAX_VALUE)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		fileBrowseB,
																		GroupLayout.PREFERRED_SIZE,
																		33,
																		GroupLayout.PREFERRED_SIZE)))
								.addContainerGap())
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 323,
						Short.MAX_VALUE));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
												.addComponent(jLabel1)
												.addComponent(modelCB,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
												.addComponent(jLabel2)
												.addComponent(fileTF,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE)
												.addComponent(fileBrowseB))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jPanel1,
										GroupLayout.DEFAULT_SIZE, 143,
										Short.MAX_VALUE)));
	}// GEN-END:initComponents

	
	private void modelCBActionPerformed(ActionEvent evt) {
		onModelSelectionChanged();
	}

	private void fileBrowseBActionPerformed(ActionEvent evt) {
		ExtFileChooser chooser = new ExtFileChooser("csv","CSV Training Data");
		// Only a cancelled dialog is ignored; any other result writes the selected file's absolute
		// path into the field.
		if (chooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
			return;
		}
		fileTF.setText(chooser.getSelectedFile().getAbsolutePath());
	}
	
	@Override
	protected void initializeCustomizer() {
		ModelDCC modelDCC = (ModelDCC)getBean();
		String[] models = PlatformSettings.GetModelNames();
		models = TextUtils.AddStringToArrayCheckIgnoreCase(models,
				modelDCC.getModelName());
		modelCB.setModel(new DefaultComboBoxModel<>(models));
		
		// A blank saved name clears the selection, so onModelSelectionChanged returns without
		// building a table, and tableModel stays null until the user picks a model.
		if (modelDCC.getModelName()!=null && !modelDCC.getModelName().trim().equals(""))
			modelCB.setSelectedItem(modelDCC.getModelName());
		else
			modelCB.setSelectedItem(null);
		
		fileTF.setText(modelDCC.getDataFile());
		
		// Called directly as well, so the table is built from the final selection whether or not
		// the listener already ran.
		onModelSelectionChanged();
	}

	@Override
	public boolean commitChanges() {
		ModelDCC modelDCC = (ModelDCC)getBean();
		
		// tableModel is null when no model has loaded successfully, so that case is rejected like
		// a missing selection.
		if (modelCB.getSelectedItem() == null || tableModel == null) {
			JOptionPane.showMessageDialog(this, "Select a valid model", "Invalid model", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (fileTF.getText().trim().equals("")) {
			JOptionPane.showMessageDialog(this, "Enter a valid data file", "Invalid data file", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// setModelName runs first and resizes the bean's DCC variable to the new model's outputs;
		// the deadbands then come from the table in output order.
		modelDCC.setModelName(modelCB.getSelectedItem().toString());
		modelDCC.setDataFile(fileTF.getText());
		modelDCC.setDeadbands(tableModel.getDeadbands());
		
		return true;
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JTable dbJTable;
	private JButton fileBrowseB;
	private JTextField fileTF;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JComboBox modelCB;

	// End of variables declaration//GEN-END:variables

	private void onModelSelectionChanged() {
		if (modelCB.getSelectedItem()==null || modelCB.getSelectedItem().toString().equals(""))
			return;
		
		try {
			IModel selectedModel = ModelCache.getModel(modelCB.getSelectedItem().toString());
			ModelDCC dccBean = (ModelDCC)getBean();
			// Saved deadbands are reused only when the selected model's name equals the bean's
			// saved model name; any other model starts from the defaults.
			if (selectedModel.getName().equals(dccBean.getModelName())) {
				tableModel = new DeadbandTableModel(selectedModel.getOutputNames(), dccBean.getDeadbands());
			} else {
				tableModel = new DeadbandTableModel(selectedModel.getOutputNames(), null);
			}
			dbJTable.setModel(tableModel);
			// Stops an edit in progress when the table loses focus, so a typed deadband reaches
			// the table model before commitChanges reads it.
			dbJTable.putClientProperty("terminateEditOnFocusLost", true);
		} catch (Exception ex) {
			// A model that fails to load leaves the previous table and tableModel in place.
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	
	/**
	 * Current deadband table; null until a model loads, which commitChanges checks.
	 */
	DeadbandTableModel tableModel;
	
	class DeadbandTableModel extends AbstractTableModel {
		String[] outputNames;
		/**
		 * Boxed values for the table; the constructor fills every entry, and setValueAt never
		 * stores null, so no entry is ever null.
		 */
		Double[] deadbands;

		public DeadbandTableModel(String[] outputNames, double[] values) {
			this.outputNames = outputNames;
			deadbands = new Double[outputNames.length];
			// Every output defaults to 5.0 percent, then saved values overwrite by position up to
			// the shorter length: 3 outputs with a saved {2.0} give {2.0, 5.0, 5.0}, and 4 saved
			// values keep only the first 3.
			for (int i=0;i<deadbands.length;i++) 
				deadbands[i] = 5.0;
			
			if (values!=null) {
				for (int i=0;i<values.length;i++)
					if (i<deadbands.length) deadbands[i] = values[i];
			}
		}
		
		public int getRowCount() {
			return outputNames.length;
		}

		public int getColumnCount() {
			return 2;
		}
		
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			// Declaring Double makes JTable use its numeric editor, so edited cells arrive as
			// Double values.
			if (columnIndex==1) return Double.class;
			return String.class;
		}
		
		@Override
		public String getColumnName(int column) {
			if (column==1) return "Deadband %";
			return "Output";
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return columnIndex == 1;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Only column 1 is editable, so the value here is that column's Double, or null for a
			// cleared cell, which keeps the previous value.
			if (aValue != null) deadbands[rowIndex] = (Double)aValue;
		}

		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
			case 0:
				return outputNames[rowIndex];
			default:
				return deadbands[rowIndex];
			}
		}

		/**
		 * Unboxes into a new array with one value per output row, so the table's own array is
		 * never handed out.
		 */
		public double[] getDeadbands() {
			double[] retval = new double[deadbands.length];
			for (int i=0;i<retval.length;i++)
				retval[i] = (double)deadbands[i];
			return retval;
		}
	}
}
