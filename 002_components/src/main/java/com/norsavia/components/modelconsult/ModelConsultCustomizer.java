/*
 * Edits a ModelConsult bean in a Swing panel: a combo box picks a model by name, and a two-column
 * table pairs each of that model's input names with a consult value, typed as a number or a design
 * variable. initializeCustomizer fills the combo from the platform's model names plus the bean's
 * saved model, selects that model, and builds the table through modelSelectionChanged, which loads
 * the model from ModelCache. Edits stay in InputsTableModel until commitChanges checks every value
 * against the design. Only then does it write the inputs, output names and model file name back to
 * the bean; when a check fails, it restores the inputs copied before the table was built.
 */
package com.norsavia.components.modelconsult;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.Design;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.models.IClusteredNNetModel;
import com.norsavia.models.IModel;
import com.norsavia.models.ModelCache;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.HeaderRenderer;
import com.norsavia.utils.ui.ModelInputsTableCellRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class ModelConsultCustomizer extends GAppBeanCustomizer {

	public ModelConsultCustomizer() {
		initComponents();
		// Stops an edit in progress when the table loses focus, so a value that was typed but not
		// confirmed still reaches the table model before commitChanges reads it.
		inputsTable.putClientProperty("terminateEditOnFocusLost", true);
		new ExcelAdapter(inputsTable);
	}
	
	/**
	 * Copy of the bean's consult inputs, taken in modelSelectionChanged before the table model is
	 * built. commitChanges puts it back when a new value fails validation; it stays null if the
	 * bean had no inputs.
	 */
	String[] oldConsultInputs = null;
	/**
	 * Initializes the GUI components and event handlers.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
		jLabel1 = new JLabel();
		modelComboBox = new JComboBox<>();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		inputsTable = new JTable();
		clusterOnlyLabel = new JLabel();

		jLabel1.setText("Model :");

		modelComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				modelComboBoxActionPerformed(evt);
			}
		});

		jPanel1.setBorder(BorderFactory.createTitledBorder("Consult Inputs"));
		jPanel1.setLayout(new BorderLayout());

		// Placeholder four-by-four table shown until a model is selected; modelSelectionChanged
		// replaces it with an InputsTableModel.
		inputsTable.setModel(new DefaultTableModel(
				new Object[][] { { null, null, null, null },
						{ null, null, null, null }, { null, null, null, null },
						{ null, null, null, null } }, new String[] { "Title 1",
						"Title 2", "Title 3", "Title 4" }));
		jScrollPane1.setViewportView(inputsTable);

		jPanel1.add(jScrollPane1, BorderLayout.CENTER);

		clusterOnlyLabel.setForeground(new Color(0, 0, 255));
		clusterOnlyLabel.setText("Blue rows are cluster only inputs");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 443,
						Short.MAX_VALUE)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.LEADING)
												.addGroup(
														GroupLayout.Alignment.TRAILING,
														layout.createSequentialGroup()
																.addComponent(
																		jLabel1)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		modelComboBox,
																		0, 384,
																		Short.MAX_VALUE))
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(
																		clusterOnlyLabel)
																.addGap(0, 0,
																		Short.MAX_VALUE)))
								.addContainerGap()));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
												.addComponent(jLabel1)
												.addComponent(modelComboBox,
														GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE,
														GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(jPanel1,
										GroupLayout.DEFAULT_SIZE, 486,
										Short.MAX_VALUE)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(clusterOnlyLabel)
								.addContainerGap()));
	}// GEN-END:initComponents

	/**
	 * Errors from loading the chosen model are shown as a dialog rather than thrown out of the
	 * Swing listener.
	 */
	private void modelComboBoxActionPerformed(ActionEvent evt) {
		try {
			modelSelectionChanged();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Rebuilt on each new model selection; commitChanges reads its consultInputs array.
	 */
	InputsTableModel tableModel = null;
	VariableTableCellEditor varCellEditor = null;

	@Override
	protected void initializeCustomizer() {
		// Without a bean there is no ModelConsult to read, so the combo and the table stay as
		// initComponents left them.
		if (bean == null)
			return;
			
		// Must exist before a model is selected below, because selecting an item can fire the
		// combo listener, and modelSelectionChanged attaches this editor to column 1.
		varCellEditor = new VariableTableCellEditor(bean.getDesign(),
				1, bean);

		ModelConsult consult = ((ModelConsult) bean);
		String[] modelNames = PlatformSettings.GetModelNames();
		modelNames = TextUtils.AddStringToArrayCheckIgnoreCase(modelNames,
				consult.getModelFileName());
		modelComboBox.setModel(new DefaultComboBoxModel<>(modelNames));
		inputsTable.putClientProperty("terminateEditOnFocusLost", true);
		// A null or empty saved name leaves nothing selected, so modelSelectionChanged returns at
		// once and the placeholder table remains.
		if (consult.getModelFileName() != null && !consult.getModelFileName().equals(""))
			modelComboBox.setSelectedItem(consult.getModelFileName());
		else
			modelComboBox.setSelectedItem(null);
		modelComboBox.setMaximumRowCount(25);		
		// Run directly as well as through the listener; when the listener already handled the same
		// name, the lastModelSelection check makes this call return without rebuilding the table.
		try {
			modelSelectionChanged();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Name last used to build the table; a repeated action event for the same name is ignored, so
	 * neither the table nor oldConsultInputs is rebuilt.
	 */
	private String lastModelSelection = null;

	private void modelSelectionChanged() throws Exception {
		if (modelComboBox.getSelectedItem() == null)
			return;

		String modelSelection = modelComboBox.getSelectedItem().toString();
		if (modelSelection != null
				&& modelSelection.equals(lastModelSelection))
			return;
		lastModelSelection = modelSelection;

		// Throws if the model can't be loaded; both callers turn that into an error dialog, and
		// the earlier table stays in place.
		IModel model = ModelCache.getModel(modelSelection);
		ModelConsult consult = (ModelConsult) bean;
		if (consult.getConsultInputs() != null)
			oldConsultInputs = Arrays.copyOf(consult.getConsultInputs(), consult.getConsultInputs().length);
		// The bean's current inputs are passed on and fitted to the new model's input count inside
		// InputsTableModel.
		tableModel = new InputsTableModel(model, consult.getConsultInputs());

		inputsTable.setModel(tableModel);
		// setModel rebuilds the column model, so the variable editor and the header renderer must
		// be attached again after every table model change.
		inputsTable.getColumnModel().getColumn(1)
				.setCellEditor(varCellEditor);
		inputsTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(inputsTable));
		
		// For a clustered network only the modelling inputs count: with 10 inputs of which 8 are
		// modelling inputs, numInputs is 8, the renderer receives 8, and the label is shown
		// because 10 exceeds 8.
		int numInputs = model.getNumInputs();
		if (model instanceof IClusteredNNetModel)
			numInputs = ((IClusteredNNetModel) model).getNumModellingInputs();
		// InputsTableModel keeps AbstractTableModel's Object column class, so registering the
		// renderer for column 0's class covers both columns.
		inputsTable.setDefaultRenderer(inputsTable.getColumnClass(0), new ModelInputsTableCellRenderer(numInputs));
		clusterOnlyLabel.setVisible(!(model.getNumInputs()<=numInputs));
	}

	/*
	 * Commit any changes done in the customizer to the bean component
	 * 
	 * @see
	 * com.norsavia.design.gui.GAppBeanCustomizer#commitChanges()
	 */
	public boolean commitChanges() {
		Design design = getBean().getDesign();
		IModel model = null;
		ModelConsult consult = (ModelConsult) getBean();
		try {
			// A null selection makes toString throw here; it is caught like a load failure and the
			// commit is refused.
			model = ModelCache.getModel(modelComboBox.getSelectedItem().toString());
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		String[] consultInputs = tableModel.consultInputs;
		// Every row, including rows padded with an empty string, must pass the design's
		// number-or-variable check before anything is written.
		for (int i = 0; i < consultInputs.length; i++) {
			if (!design.isValidNumberVariable(consultInputs[i])) {
				JOptionPane.showMessageDialog(this, "Consult input value for "
						+ tableModel.modelInputNames[i]
						+ " is not a valid variable or number", "Error",
						JOptionPane.ERROR_MESSAGE);
				consult.setConsultInputs(oldConsultInputs);	//Go back to previous inputs if new ones are not valid
				return false;
			}
		}

		// Outputs and file name are written only after all inputs have passed, so a refused commit
		// leaves them as they were.
		consult.setConsultInputs(consultInputs);
		consult.setModelOutputs(model.getOutputNames());
		consult.setModelFileName(modelComboBox.getSelectedItem().toString());

		return true;
	}

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private JLabel clusterOnlyLabel;
	private JTable inputsTable;
	private JLabel jLabel1;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JComboBox modelComboBox;

	// End of variables declaration//GEN-END:variables

	class InputsTableModel extends AbstractTableModel {
		/**
		 * Input names taken from the model, one table row each.
		 */
		String[] modelInputNames;
		/**
		 * Consult values parallel to modelInputNames and of the same length; edits in column 1
		 * write straight into this array.
		 */
		String[] consultInputs;

		public InputsTableModel(IModel model, String[] inputs) {
			modelInputNames = model.getInputNames();
			// When the lengths match, the given array is used as is rather than copied, so table
			// edits change that same array.
			if (inputs != null && modelInputNames.length == inputs.length) {
				consultInputs = inputs;
			} else {
				// Otherwise values are copied by position and the rest are filled with empty
				// strings: with 4 model inputs, 2 saved values give the saved pair and then two
				// empty rows, while 6 saved values keep only the first 4.
				consultInputs = new String[modelInputNames.length];
				int idx = 0;
				// idx advances with i, so it ends at the number of values copied, or at 0 when
				// inputs is null, and the padding loop continues from there.
				for (int i = 0; inputs != null && i < consultInputs.length
						&& i < inputs.length; i++, idx++) {
					consultInputs[i] = inputs[i];
				}
				for (; idx < consultInputs.length; idx++) {
					consultInputs[idx] = "";
				}
			}
		}

		public int getRowCount() {
			return modelInputNames.length;
		}

		public int getColumnCount() {
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0)
				return modelInputNames[rowIndex];
			else
				return consultInputs[rowIndex];
		}

		@Override
		public String getColumnName(int column) {
			if (column == 0)
				return "Model Input";
			else
				return "Consult Value";
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Only the consult value column can be edited; model input names are fixed.
			return columnIndex == 1;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == 1)
				consultInputs[rowIndex] = (String) aValue;
		}

	}
}
