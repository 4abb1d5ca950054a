/*
 * Swing panel for editing a NeuralBatchTrainer's batch-training configuration.
 * initializeCustomizer fills the base-model combo with saved model files whose recorded class is
 * CompoundNeuralModel or NeuralNetModel. Each selection change loads the model through ModelCache
 * and chooses a working BatchTrainConfiguration. That configuration comes from the trainer when
 * its base model matches, otherwise from the model's stored configuration, otherwise it is built
 * from the model itself. The structures table and the file, percent and thread fields are then
 * bound to that configuration, and commitChanges validates the fields, writes them back and hands
 * the configuration to the trainer. The inner editors and renderers turn the integer indices kept
 * in the table into option labels and back.
 */
package com.norsavia.components.neuralbatchtrainer;

import com.norsavia.common.PlatformSettings;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.models.ModelCache;
import com.norsavia.models.ModelFile;
import com.norsavia.models.compoundneural.CompoundNeuralModel;
import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.batchtrain.BatchTrainConfiguration;
import com.norsavia.utils.ui.ExtFileChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;

/**
 * Every handler casts getBean() to NeuralBatchTrainer, so the customizer only works on beans of
 * that type; any other bean fails with ClassCastException.
 */
public class NeuralBatchTrainerCustomizer extends GAppBeanCustomizer {

	private JButton addButton;
	private JButton browseButton;
	private ButtonGroup buttonGroup1;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel7;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel6;
	private JScrollPane jScrollPane;
	private JSpinner maxThreadsSpinner;
	private JComboBox neuralModelCB;
	private JButton removeButton;
	private JTable structureJTable;
	private JButton testBrowseButton;
	private JRadioButton testFileRB;
	private JTextField testFileTF;
	private JRadioButton testPercentRB;
	private JSpinner testPercentSpinner;
	private JTextField trainingFileTF;
	/**
	 * Stays null until a base model has been loaded successfully, and the Add button does nothing
	 * while it is null.
	 */
	NeuralStructuresTableModel tableModel;

	public NeuralBatchTrainerCustomizer() {
		initComponents();
	}

	/**
	 * Builds and lays out the widgets and wires each control to its handler; the structures table
	 * starts with an empty model that onModelSelectionChanged replaces.
	 */
	private void initComponents() {
		buttonGroup1 = new ButtonGroup();
		trainingFileTF = new JTextField();
		jLabel7 = new JLabel();
		jPanel2 = new JPanel();
		jPanel3 = new JPanel();
		addButton = new JButton();
		removeButton = new JButton();
		jPanel4 = new JPanel();
		jScrollPane = new JScrollPane();
		structureJTable = new JTable();
		browseButton = new JButton();
		jLabel2 = new JLabel();
		maxThreadsSpinner = new JSpinner();
		jLabel1 = new JLabel();
		jPanel6 = new JPanel();
		testFileRB = new JRadioButton();
		testPercentRB = new JRadioButton();
		testPercentSpinner = new JSpinner();
		testBrowseButton = new JButton();
		testFileTF = new JTextField();
		neuralModelCB = new JComboBox<>();

		jLabel7.setText("Training File :");

		jPanel2.setBorder(BorderFactory.createTitledBorder("Neural Structures"));
		jPanel2.setLayout(new BorderLayout());

		jPanel3.setLayout(new FlowLayout(FlowLayout.LEFT));

		addButton.setText("Add");
		addButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				addButtonActionPerformed(evt);
			}
		});
		jPanel3.add(addButton);

		removeButton.setText("Remove");
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				removeButtonActionPerformed(evt);
			}
		});
		jPanel3.add(removeButton);

		jPanel2.add(jPanel3, BorderLayout.SOUTH);

		jPanel4.setLayout(new BorderLayout());

		structureJTable.setModel(new DefaultTableModel(
				new Object[][] {
				},
				new String[] {

				}
				));
		jScrollPane.setViewportView(structureJTable);

		jPanel4.add(jScrollPane, BorderLayout.CENTER);

		jPanel2.add(jPanel4, BorderLayout.CENTER);

		browseButton.setText("Browse");
		browseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				browseButtonActionPerformed(evt);
			}
		});

		jLabel2.setText("Max. Simultaneous Training : ");

		// Allows 1 to 64 concurrent trainings, starting at 4 until a configuration's value is
		// loaded.
		maxThreadsSpinner.setModel(new SpinnerNumberModel(4, 1, 64, 1));

		jLabel1.setText("Base Neural Network :");

		jPanel6.setBorder(BorderFactory.createTitledBorder("Test Data"));

		buttonGroup1.add(testFileRB);
		testFileRB.setText("File");
		testFileRB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				testFileRBActionPerformed(evt);
			}
		});

		buttonGroup1.add(testPercentRB);
		// The percent option starts selected; the radio buttons share buttonGroup1, so selecting
		// one clears the other.
		testPercentRB.setSelected(true);
		testPercentRB.setText("% of Train Data");
		testPercentRB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				testPercentRBActionPerformed(evt);
			}
		});

		// The test share of the training data may range from 1 to 80 percent, starting at 4.
		testPercentSpinner.setModel(new SpinnerNumberModel(4, 1, 80, 1));

		testBrowseButton.setText("Browse");
		testBrowseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				testBrowseButtonActionPerformed(evt);
			}
		});

		GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
		jPanel6.setLayout(jPanel6Layout);
		jPanel6Layout.setHorizontalGroup(
				jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel6Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(testPercentRB)
								.addComponent(testFileRB))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(testPercentSpinner, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
										.addComponent(testFileTF, GroupLayout.DEFAULT_SIZE, 473, Short.MAX_VALUE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(testBrowseButton))
				);
		jPanel6Layout.setVerticalGroup(
				jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel6Layout.createSequentialGroup()
						.addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(testFileTF, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
								.addComponent(testFileRB)
								.addComponent(testBrowseButton))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel6Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(testPercentRB)
										.addComponent(testPercentSpinner, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)))
				);

		// A JComboBox reports a change as a DESELECTED event and then a SELECTED event, and both
		// reach onModelSelectionChanged. The second call finds config already matching the
		// selection and keeps it.
		neuralModelCB.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				neuralModelCBItemStateChanged(evt);
			}
		});

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addContainerGap()
										.addComponent(jLabel2)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(maxThreadsSpinner, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
										.addGroup(layout.createSequentialGroup()
												.addGap(12, 12, 12)
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(jLabel1)
														.addComponent(jLabel7))
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
																		.addComponent(trainingFileTF, GroupLayout.DEFAULT_SIZE, 463, Short.MAX_VALUE)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(browseButton))
																		.addComponent(neuralModelCB, 0, 536, Short.MAX_VALUE))))
																		.addContainerGap())
																		.addComponent(jPanel2, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 669, Short.MAX_VALUE)
																		.addComponent(jPanel6, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jLabel1)
								.addComponent(neuralModelCB, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel7)
										.addComponent(trainingFileTF, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
										.addComponent(browseButton))
										.addGap(9, 9, 9)
										.addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(maxThreadsSpinner, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
												.addComponent(jLabel2))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, 213, Short.MAX_VALUE))
				);
	}

	/**
	 * Rows can only be added once a configuration is loaded and bound to tableModel.
	 */
	private void addButtonActionPerformed(ActionEvent evt) {

		if (tableModel == null)
			return;

		tableModel.addNewEntry();
	}

	/**
	 * All selected rows are removed in one call; with no row sorter installed, the view indices
	 * equal the model indices.
	 */
	private void removeButtonActionPerformed(ActionEvent evt) {

		int[] selectedRows = structureJTable.getSelectedRows();

		if (selectedRows == null || selectedRows.length < 1)
			return;

		tableModel.removeEntries(selectedRows);
	}

	private void browseButtonActionPerformed(ActionEvent evt) {

		// Only cancelling is handled; the chosen path is just copied into the field, and its
		// existence is checked later in commitChanges.
		ExtFileChooser chooser = new ExtFileChooser("csv", "CSV Training Data");
		if (chooser.showOpenDialog(this) == ExtFileChooser.CANCEL_OPTION) return;

		trainingFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	/**
	 * The two radio buttons share the same toggle logic, so either one re-syncs the enabled state
	 * of the test fields.
	 */
	private void testFileRBActionPerformed(ActionEvent evt) {

		updateTestFields();
	}

	private void testPercentRBActionPerformed(ActionEvent evt) {

		updateTestFields();
	}

	/**
	 * Same chooser as the training file; the path is validated only when the file option is
	 * selected at commit time.
	 */
	private void testBrowseButtonActionPerformed(ActionEvent evt) {

		ExtFileChooser chooser = new ExtFileChooser("csv", "CSV Training Data");
		if (chooser.showOpenDialog(this) == ExtFileChooser.CANCEL_OPTION) return;

		testFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	private void neuralModelCBItemStateChanged(ItemEvent evt) {

		onModelSelectionChanged();
	}

	/**
	 * Working configuration edited by this panel. It is null when no model could be loaded, and
	 * commitChanges rejects that state.
	 */
	BatchTrainConfiguration config;

	@Override
	protected void initializeCustomizer() {

		NeuralBatchTrainer trainer = (NeuralBatchTrainer)getBean();

		// Scans every model file the platform knows and keeps only those recorded as a neural or
		// compound neural model.
		File[] files =  PlatformSettings.GetModelFiles();
		ArrayList<String> neuralModelNames = new ArrayList<String>();

		for (File file : files) {

			try {
				// A file that cannot be read as a ModelFile, or that lacks a class name, throws
				// and is skipped silently by the empty catch.
				ModelFile modelFile = new ModelFile(file.getAbsoluteFile());

				// The class names must match exactly, so a model saved under any other class,
				// including a subclass, is left out.
				if (modelFile.getModelClassName().equals(CompoundNeuralModel.class.getName()) ||
						modelFile.getModelClassName().equals(NeuralNetModel.class.getName()))
					neuralModelNames.add(PlatformSettings.GetModelNameFromFile(file));

			} catch (Exception ex) { }
		}

		neuralModelCB.setModel(new DefaultComboBoxModel<>(neuralModelNames.toArray(new String[neuralModelNames.size()])));	

		// Stored base-model names use underscores where the combo shows spaces; for example
		// "My_Net" selects "My Net". If no item matches, the combo keeps its current selection.
		if (trainer.getConfiguration() != null && trainer.getConfiguration().getBaseModel() != null)
			neuralModelCB.setSelectedItem(trainer.getConfiguration().getBaseModel().replace('_', ' '));

		// Called directly so the table is built even when loading the combo fired no selection
		// event.
		onModelSelectionChanged();
	}

	private void onModelSelectionChanged() {

		NeuralBatchTrainer trainer = (NeuralBatchTrainer)getBean();
		// The selection is null when no neural model files were found, and the table is then
		// cleared.
		String selectedModel = neuralModelCB.getSelectedItem() != null ? neuralModelCB.getSelectedItem().toString() : null;

		if (selectedModel == null) {
			structureJTable.setModel(new DefaultTableModel());
			return;
		}

		NeuralNetModel model;

		try {

			// If the cache lookup or the cast fails, the working configuration is dropped and an
			// empty table is shown, so commitChanges will refuse to save.
			model = (NeuralNetModel)ModelCache.getModel(selectedModel);

		} catch (Exception ex) {

			this.config = null;
			structureJTable.setModel(new DefaultTableModel());
			return;
		}

		// Reuses the working copy while it still belongs to the selected model, so unsaved table
		// edits survive the repeated selection events. A new configuration is made only when the
		// base model differs.
		if (this.config == null || !this.config.getBaseModel().replace('_', ' ').equals(selectedModel))
		{
			// The trainer's saved configuration has priority when it names the selected model;
			// otherwise the model's own batch configuration is used, or a default one is built
			// from the model.
			if (trainer.getConfiguration() != null && trainer.getConfiguration().getBaseModel() != null
					&& selectedModel.equals(trainer.getConfiguration().getBaseModel().replace('_', ' ')))
				this.config = new BatchTrainConfiguration(trainer.getConfiguration());
			else {
				try {
					if (model.getBatchTrainConfiguration() != null)
						this.config = new BatchTrainConfiguration(model.getBatchTrainConfiguration());
					else
						this.config = new BatchTrainConfiguration(model);
				} catch (Exception ex) {
					// If building the configuration fails, config is cleared and the check below
					// leaves the table empty.
					this.config = null;
					structureJTable.setModel(new DefaultTableModel());
				}
			}
		}

		// Reached with null only when building a configuration failed above.
		if (this.config == null)
			return;

		// Replacing the model makes the JTable recreate its columns, which drops any editors and
		// renderers, so they are attached again below after each rebuild.
		tableModel = new NeuralStructuresTableModel(this.config);
		structureJTable.setModel(tableModel);

		// Ends any cell edit in progress when the table loses focus, so a value still being edited
		// is stored before the user moves on to commit.
		structureJTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// Column 1 holds the model type index, 3 and 4 activation indices, 5 and 6 normalization
		// indices. The table model must therefore expose at least seven columns.
		structureJTable.getColumnModel().getColumn(1).setCellEditor(new ModelTypeCellEditor());
		structureJTable.getColumnModel().getColumn(1).setCellRenderer(new ModelTypeCellRenderer());

		structureJTable.getColumnModel().getColumn(3).setCellEditor(new ActivationFuncCellEditor());
		structureJTable.getColumnModel().getColumn(3).setCellRenderer(new ActivationFuncCellRenderer());

		structureJTable.getColumnModel().getColumn(4).setCellEditor(new ActivationFuncCellEditor());
		structureJTable.getColumnModel().getColumn(4).setCellRenderer(new ActivationFuncCellRenderer());

		structureJTable.getColumnModel().getColumn(5).setCellEditor(new NormalizationCellEditor());
		structureJTable.getColumnModel().getColumn(5).setCellRenderer(new NormalizationCellRenderer());

		structureJTable.getColumnModel().getColumn(6).setCellEditor(new NormalizationCellEditor());
		structureJTable.getColumnModel().getColumn(6).setCellRenderer(new NormalizationCellRenderer());

		trainingFileTF.setText(config.getTrainingDataFile());

		// Both buttons are set explicitly from the configuration rather than relying on the button
		// group to clear the other one.
		testFileRB.setSelected(config.isUseTestDataFile());
		testPercentRB.setSelected(!config.isUseTestDataFile());

		testFileTF.setText(config.getTestDataFile());
		testPercentSpinner.setValue(config.getTestDataPercent());

		maxThreadsSpinner.setValue(config.getMaxTrainThreads());

		// Compound models cannot use a separate test file, so that option is disabled and the
		// percent option is forced. Other models re-enable both options.
		if (model instanceof CompoundNeuralModel) {

			testFileRB.setEnabled(false);
			testFileRB.setSelected(false);
			testBrowseButton.setEnabled(false);

			testPercentRB.setEnabled(true);
			testPercentRB.setSelected(true);
		} else {

			testFileRB.setEnabled(true);
			testBrowseButton.setEnabled(true);

			testPercentRB.setEnabled(true);			
		}

		// Run last so the enabled state of the fields matches whichever radio button ended up
		// selected.
		updateTestFields();
	}

	/**
	 * Enables the file field and its Browse button for the file option, or the percent spinner for
	 * the percent option, never both.
	 */
	private void updateTestFields() {

		boolean fileOption =  testFileRB.isSelected();

		testFileTF.setEnabled(fileOption);
		testBrowseButton.setEnabled(fileOption);

		testPercentSpinner.setEnabled(!fileOption);;
	}

	@Override
	public boolean commitChanges() {

		NeuralBatchTrainer trainer = (NeuralBatchTrainer)getBean();

		if (config == null) {
			JOptionPane.showMessageDialog(this, "Select a neural model", "No base model", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The trimmed path must be non-empty and exist on disk; for example "  " or a deleted file
		// is rejected.
		if (trainingFileTF.getText().trim().equals("") || !new File(trainingFileTF.getText().trim()).exists()) {
			JOptionPane.showMessageDialog(this, "Invalid training file", "Training File doesn't exists", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		config.setTrainingDataFile(trainingFileTF.getText().trim());

		// The test file is validated only when the file option is selected; with the percent
		// option any text in the field is accepted.
		if (testFileRB.isSelected() && (testFileTF.getText().trim().equals("") || !new File(testFileTF.getText().trim()).exists())) {
			JOptionPane.showMessageDialog(this, "Invalid test file", "Test File doesn't exists", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The file path is always recorded with the flag set to true. The percent branch below
		// then turns the flag back off, so the path is kept even when a percentage is used.
		config.setUseTestDataFile(true);
		config.setTestDataFile(testFileTF.getText().trim());

		if (testPercentRB.isSelected()) {
			config.setUseTestDataFile(false);
			// The spinners were built with int arguments, so their values are Integer and the cast
			// unboxes directly.
			config.setTestDataPercent((int)testPercentSpinner.getValue());
		}

		config.setMaxTrainThreads((int)maxThreadsSpinner.getValue());

		// At least one structure must exist; only then is the working configuration passed to the
		// trainer.
		if (config.getStructures()!= null && config.getStructures().length >= 1)
			trainer.setConfiguration(config);
		else
		{
			JOptionPane.showMessageDialog(this, "No training structures defined", "No structures defined", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * The integer stored in the model-type column is an index into this array; for example 2 is
	 * shown as "Exponential Functional Link".
	 */
	private static String[] modelTypeOptions =  new String[] {"Regular", "Trignometric Functional Link", "Exponential Functional Link", "Chebyshev Functional Link"};

	/**
	 * Edits the model-type column as a combo box, converting between the stored index and the
	 * visible label.
	 */
	class ModelTypeCellEditor extends AbstractCellEditor implements TableCellEditor {  

		JComboBox optionCB = new JComboBox<>(modelTypeOptions);

		public ModelTypeCellEditor() {

		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {  

			// The cell value must be a non-null Integer within the option range, or unboxing or
			// setSelectedIndex throws.
			optionCB.setSelectedIndex((int)value);
			return optionCB;
		}

		@Override
		public Object getCellEditorValue() {  

			// The selected position is returned as the new cell value, so the table stores an
			// index, not the label text.
			return optionCB.getSelectedIndex();
		}  

	}

	class ModelTypeCellRenderer extends DefaultTableCellRenderer {

		public ModelTypeCellRenderer() {

		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// Replaces the stored index with its label before the default rendering; an index
			// outside the four options throws ArrayIndexOutOfBoundsException.
			return super.getTableCellRendererComponent(table, modelTypeOptions[(Integer)value], isSelected, hasFocus, row, column);
		}

	}

	/**
	 * Index labels for the two activation columns: 0 is Linear, 1 is Tanh and 2 is Sigmoid.
	 */
	private static String[] activationOptions =  new String[] { "Linear", "Tanh", "Sigmoid" };

	/**
	 * Shared by both activation columns; it maps the stored index to a combo position and back.
	 */
	class ActivationFuncCellEditor extends AbstractCellEditor implements TableCellEditor {  

		JComboBox optionCB = new JComboBox<>(activationOptions);

		public ActivationFuncCellEditor() {

		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {  

			// A null or out-of-range cell value throws here instead of opening the editor.
			optionCB.setSelectedIndex((Integer)value);
			return optionCB;
		}

		@Override
		public Object getCellEditorValue() {  

			return optionCB.getSelectedIndex();
		}  

	}

	/**
	 * Shows the activation label for the stored index, for example 1 as "Tanh".
	 */
	class ActivationFuncCellRenderer extends DefaultTableCellRenderer {

		public ActivationFuncCellRenderer() {

		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			return super.getTableCellRendererComponent(table, activationOptions[(Integer)value], isSelected, hasFocus, row, column);
		}

	}

	/**
	 * Normalization choices come from NeuralNetModel's label array, so the stored indices follow
	 * that array's order.
	 */
	class NormalizationCellEditor extends AbstractCellEditor implements TableCellEditor {  

		JComboBox optionCB = new JComboBox<>(NeuralNetModel.NORMALIZATION_OPTION_STRINGS);

		public NormalizationCellEditor() {

		}

		@Override
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {  

			// The stored value is used directly as the combo position in the shared label array.
			optionCB.setSelectedIndex((Integer)value);
			return optionCB;
		}

		@Override
		public Object getCellEditorValue() {  

			return optionCB.getSelectedIndex();
		}  

	}

	/**
	 * Shared by both normalization columns, turning the stored index into its label.
	 */
	class NormalizationCellRenderer extends DefaultTableCellRenderer {

		public NormalizationCellRenderer() {

		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// The index must lie inside NORMALIZATION_OPTION_STRINGS or rendering the cell throws.
			return super.getTableCellRendererComponent(table, NeuralNetModel.NORMALIZATION_OPTION_STRINGS[(Integer)value], isSelected, hasFocus, row, column);
		}

	}
}
