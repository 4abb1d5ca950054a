/*
 * Lets the user edit a private copy of a genetic trainer config in a Swing form. The constructor
 * copies the config and lays out the panels, then showConfig copies every config value into the
 * fields and the genes table. The user edits the fields, browses for a data file or imports gene
 * names from a master IO list. commitChanges checks all fields and writes them back only if every
 * check passes. save, or a host component that hides the Save button, calls commitChanges before
 * the config is used or saved.
 */
package com.norsavia.models.genetictrainer.ui;

import com.norsavia.models.MasterIOList;
import com.norsavia.models.genetictrainer.GeneticTrainerConfig;
import com.norsavia.models.neuralnet.NeuralNetModel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Edits a genetic trainer config (a copy of the one given, see getConfig): its data, the genes
 * of the inputs, the search, the fitness weights and the stopping criterion.
 */
public class GeneticTrainerConfigEditor extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final String HELP = "The genetic trainer trains candidate models of the output on the data file, each using "
			+ "some of the genes (groups of inputs; a mandatory gene is always used) with a hidden layer of a size in the "
			+ "range and a pair of activations. Fitness = DCC weight x directional change correlation - train and test "
			+ "error weights x errors (share of the output range) - gene count weight x share of the genes used. "
			+ "The best candidates are kept; the search ends at the stopping criterion.";

	/**
	 * The editor's own copy, made in the constructor. Only showConfig reads it into the fields,
	 * and only commitChanges (and setModel, through the config) changes it, so field edits stay
	 * out of it until a commit.
	 */
	private GeneticTrainerConfig config;

	private final JTextField nameTF = new JTextField(30);
	private final JLabel nameLabel = new JLabel("Name");
	private final JTextField dataFileTF = new JTextField(40);
	private final JTextField testPercentTF = new JTextField(5);
	private final JLabel outputLabel = new JLabel();
	private final JLabel candidatesLabel = new JLabel();
	/**
	 * Holds one row per config input, in the config's input order; commitChanges relies on this to
	 * pair row i with input i. Only the Gene and Mandatory columns can be edited. Because column 4
	 * reports Boolean, JTable draws and edits it as a check box, and its cells hold Boolean
	 * values.
	 */
	private final DefaultTableModel genes = new DefaultTableModel(new String[] { "Input", "Min", "Max", "Gene", "Mandatory" }, 0) {
		private static final long serialVersionUID = 1L;

		@Override
		public Class<?> getColumnClass(int column) {
			return column == 4 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			return column >= 3;
		}
	};
	private final JTable genesTable = new JTable(genes);
	private final JTextField populationTF = new JTextField(6);
	private final JTextField crossoverTF = new JTextField(6);
	private final JTextField mutationTF = new JTextField(6);
	private final JTextField epochsTF = new JTextField(6);
	private final JTextField minHiddenTF = new JTextField(6);
	private final JTextField maxHiddenTF = new JTextField(6);
	private final JTextField threadsTF = new JTextField(6);
	private final JTextField resultsTF = new JTextField(6);
	private final JTextField dccWeightTF = new JTextField(6);
	private final JTextField trainWeightTF = new JTextField(6);
	private final JTextField testWeightTF = new JTextField(6);
	private final JTextField geneWeightTF = new JTextField(6);
	private final JTextField deadBandsTF = new JTextField(10);
	private final JCheckBox stopCB = new JCheckBox("Stop after");
	private final JTextField stopTF = new JTextField(6);
	private final JComboBox<String> stopCombo = new JComboBox<>(GeneticTrainerConfig.STOPPING_CRITERIA_OPTION_STRINGS);
	private final JTextArea helpText = new JTextArea(HELP, 3, 60);
	private final JButton saveB = new JButton("Save");

	/**
	 * @param owner the window the editor is in, or null (its messages follow the panel)
	 */
	public GeneticTrainerConfigEditor(Window owner, GeneticTrainerConfig cfg) {
		super(new BorderLayout(5, 5));
		// The given config is copied, so the caller's object never changes through this editor;
		// getConfig returns the copy.
		config = new GeneticTrainerConfig(cfg);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel data = new JPanel(new GridBagLayout());
		data.setBorder(BorderFactory.createTitledBorder("Data"));
		JButton browseB = new JButton("Browse...");
		browseB.addActionListener(e -> browse());
		addRow(data, 0, nameLabel, nameTF);
		addRow(data, 1, new JLabel("Data file"), row(dataFileTF, browseB));
		addRow(data, 2, new JLabel("Test data %"), row(testPercentTF));
		addRow(data, 3, new JLabel("Output"), outputLabel);
		addRow(data, 4, new JLabel("Candidates"), candidatesLabel);

		JButton importB = new JButton("Import Gene List...");
		importB.addActionListener(e -> importGenes());
		JPanel genesPanel = new JPanel(new BorderLayout());
		genesPanel.setBorder(BorderFactory.createTitledBorder("Inputs and their genes"));
		genesPanel.add(new JScrollPane(genesTable), BorderLayout.CENTER);
		genesPanel.add(row(importB), BorderLayout.SOUTH);

		JPanel search = new JPanel(new GridBagLayout());
		search.setBorder(BorderFactory.createTitledBorder("Search"));
		addRow(search, 0, new JLabel("Population size"), populationTF);
		addRow(search, 1, new JLabel("Crossover rate"), crossoverTF);
		addRow(search, 2, new JLabel("Mutation rate"), mutationTF);
		addRow(search, 3, new JLabel("Epochs per model"), epochsTF);
		addRow(search, 4, new JLabel("Hidden neurons from"), minHiddenTF);
		addRow(search, 5, new JLabel("Hidden neurons to"), maxHiddenTF);
		addRow(search, 6, new JLabel("Threads"), threadsTF);
		addRow(search, 7, new JLabel("Results kept"), resultsTF);
		JPanel fitness = new JPanel(new GridBagLayout());
		fitness.setBorder(BorderFactory.createTitledBorder("Fitness"));
		addRow(fitness, 0, new JLabel("DCC weight"), dccWeightTF);
		addRow(fitness, 1, new JLabel("Train error weight"), trainWeightTF);
		addRow(fitness, 2, new JLabel("Test error weight"), testWeightTF);
		addRow(fitness, 3, new JLabel("Gene count weight"), geneWeightTF);
		addRow(fitness, 4, new JLabel("DCC dead bands (%)"), deadBandsTF);
		JPanel stopping = new JPanel(new FlowLayout(FlowLayout.LEFT));
		stopping.setBorder(BorderFactory.createTitledBorder("Stopping criterion"));
		stopping.add(stopCB);
		stopping.add(stopTF);
		stopping.add(stopCombo);
		// The count and the unit apply only while the check box is ticked, so they are greyed out
		// otherwise.
		stopCB.addActionListener(e -> {
			stopTF.setEnabled(stopCB.isSelected());
			stopCombo.setEnabled(stopCB.isSelected());
		});
		JPanel right = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		right.add(search, c);
		right.add(fitness, c);
		// Only the last panel takes the spare height, so the search and fitness panels stay packed
		// at the top.
		c.weighty = 1;
		right.add(stopping, c);

		helpText.setLineWrap(true);
		helpText.setWrapStyleWord(true);
		helpText.setEditable(false);
		helpText.setOpaque(false);
		saveB.addActionListener(e -> save());
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(helpText, BorderLayout.CENTER);
		bottom.add(row(saveB), BorderLayout.EAST);

		add(data, BorderLayout.NORTH);
		add(genesPanel, BorderLayout.CENTER);
		add(right, BorderLayout.EAST);
		add(bottom, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(819, 630));
		// Fills the fields from the copied config. This must come after the fields are built and
		// added.
		showConfig();
	}

	/**
	 * Lines components up left to right with no vertical gap, so a wrapped field keeps the height
	 * of a plain one in the grid rows.
	 */
	private static JPanel row(JComponent... components) {
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		for (JComponent component : components)
			panel.add(component);
		return panel;
	}

	/**
	 * Puts the label in the first column and the field in the second, both left-aligned. weightx
	 * is 1 only on the field, so extra width goes to the field column.
	 */
	private static void addRow(JPanel panel, int row, JComponent label, JComponent field) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 8);
		panel.add(label, c);
		c.gridx = 1;
		c.weightx = 1;
		panel.add(field, c);
	}

	/**
	 * In a component the name is set by the component and the config is saved with it: the name
	 * and the Save button are hidden.
	 */
	public void setAppComponentContext(boolean inComponent) {
		nameLabel.setVisible(!inComponent);
		nameTF.setVisible(!inComponent);
		saveB.setVisible(!inComponent);
	}

	public void setHelpVisible(boolean visible) {
		helpText.setVisible(visible);
	}

	/**
	 * Takes the inputs, output, structure and data file of the model (with loadClusterParams,
	 * also the clustering of a compound model); the search settings stay.
	 */
	public void setModel(NeuralNetModel model, boolean loadClusterParams) {
		config.setModel(model, loadClusterParams);
		showConfig();
	}

	/**
	 * True when a stopping criterion is chosen.
	 */
	public boolean isStopping() {
		return stopCB.isSelected();
	}

	/**
	 * The edited config (as of the last commitChanges).
	 */
	public GeneticTrainerConfig getConfig() {
		return config;
	}

	/**
	 * Rewrites every field and table row from config. It is called on construction and after
	 * setModel, so it must fully replace what is shown.
	 */
	private void showConfig() {
		nameTF.setText(config.getName());
		dataFileTF.setText(config.getTrainDataFile());
		testPercentTF.setText("" + config.getTestDataPercent());
		outputLabel.setText(config.getOutputName().isEmpty() ? "(choose a model)"
				: config.getOutputName() + " (" + config.getOutputMin() + " to " + config.getOutputMax() + ")");
		candidatesLabel.setText(config.getClusterBreakpoints() == null ? "Neural models"
				: "Compound models clustered on " + config.getClusterBreakpoints().length + " breakpoint variables");
		// Clearing the rows first keeps repeated calls from appending a second copy of the inputs.
		genes.setRowCount(0);
		String[] inputs = config.getInputNames();
		// The gene name and mandatory arrays may be shorter than the inputs or may hold null gene
		// names. Such inputs show their own name as the gene and are not mandatory. For example,
		// with inputs {A, B} and gene names {"G1"}, row B gets gene "B" and mandatory false.
		for (int i = 0; i < inputs.length; i++)
			genes.addRow(new Object[] { inputs[i], "" + config.getInputMins()[i], "" + config.getInputMaxs()[i],
					i < config.getInputGeneNames().length && config.getInputGeneNames()[i] != null ? config.getInputGeneNames()[i] : inputs[i],
					i < config.getInputMandatory().length && config.getInputMandatory()[i] });
		populationTF.setText("" + config.getPopulationSize());
		crossoverTF.setText("" + config.getCrossoverRate());
		mutationTF.setText("" + config.getMutationRate());
		epochsTF.setText("" + config.getMaxEpochs());
		minHiddenTF.setText("" + config.getMinHiddenNeurons());
		maxHiddenTF.setText("" + config.getMaxHiddenNeurons());
		threadsTF.setText("" + config.getMaxThreads());
		resultsTF.setText("" + config.getMaxResults());
		dccWeightTF.setText("" + config.getDccWeight());
		trainWeightTF.setText("" + config.getTrainErrorWeight());
		testWeightTF.setText("" + config.getTestErrorWeight());
		geneWeightTF.setText("" + config.getGeneCountWeight());
		StringBuilder bands = new StringBuilder();
		// Joins the bands with ", ", for example {1.0, 2.5} gives "1.0, 2.5", which is the form
		// commitChanges splits again.
		for (double band : config.getDccFitnessDeadBands())
			bands.append(bands.length() > 0 ? ", " : "").append(band);
		deadBandsTF.setText(bands.toString());
		// setSelected fires no action event, so the listener that greys out the stop fields does
		// not run; their enabled state is therefore set explicitly below.
		stopCB.setSelected(config.isUseStoppingCriteria());
		stopTF.setText("" + config.getStoppingCriteria());
		// The stored option is clamped to 0..2 before it is selected, so a negative option selects
		// the first item.
		stopCombo.setSelectedIndex(Math.max(0, Math.min(2, config.getStoppingCriteriaOption())));
		stopTF.setEnabled(stopCB.isSelected());
		stopCombo.setEnabled(stopCB.isSelected());
	}

	private void browse() {
		// The chooser opens at the path typed in the field.
		JFileChooser chooser = new JFileChooser(dataFileTF.getText());
		chooser.setFileFilter(new FileNameExtensionFilter("Data files (*.csv)", "csv"));
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			dataFileTF.setText(chooser.getSelectedFile().getPath());
	}

	/**
	 * Takes the gene names and mandatory flags of the inputs from a master IO list (CSV).
	 */
	private void importGenes() {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Master IO lists (*.csv)", "csv"));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		try {
			MasterIOList list = new MasterIOList();
			list.load(chooser.getSelectedFile());
			// Every list row is checked against every table row by input name, ignoring case.
			// Table rows with no match keep their values. If several list rows match one input,
			// the last one wins.
			for (int r = 0; r < list.getNumRows(); r++)
				for (int i = 0; i < genes.getRowCount(); i++)
					if (genes.getValueAt(i, 0).toString().equalsIgnoreCase(list.getValueAt(r, MasterIOList.NAME))) {
						String gene = list.getValueAt(r, MasterIOList.GENE_GROUP_NAME);
						// A blank gene group leaves the current gene name in place.
						if (!gene.isEmpty())
							genes.setValueAt(gene, i, 3);
						// The mandatory flag is always overwritten on a match. After trimming and
						// lower-casing, only "true", "yes" or "1" give true, so " Yes" becomes
						// "yes" and gives true, while a blank cell gives false.
						String mandatory = list.getValueAt(r, MasterIOList.GENE_GROUP_MANDATORY).trim().toLowerCase();
						genes.setValueAt(mandatory.equals("true") || mandatory.equals("yes") || mandatory.equals("1"), i, 4);
					}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Error importing the gene list. " + ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private void save() {
		// Committing first means the name check below sees the name as typed, and nothing is saved
		// if a field is invalid.
		if (!commitChanges())
			return;
		if (config.getName() == null || config.getName().trim().isEmpty()) {
			JOptionPane.showMessageDialog(this, "Enter a name.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			config.save();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Error saving the config. " + ex.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Checks the fields and writes them into the config; false (after a message) when one is wrong.
	 */
	public boolean commitChanges() {
		// A cell still being edited holds its value in the editor and not in the model; stopping
		// the edit pushes it into the model so it is read below.
		if (genesTable.isEditing())
			genesTable.getCellEditor().stopCellEditing();
		// Names the field being parsed, so a NumberFormatException can be reported against the
		// right field.
		String field = "Test data %";
		try {
			int testPercent = Integer.parseInt(testPercentTF.getText().trim());
			field = "Population size";
			int population = Integer.parseInt(populationTF.getText().trim());
			field = "Crossover rate";
			double crossover = Double.parseDouble(crossoverTF.getText().trim());
			field = "Mutation rate";
			double mutation = Double.parseDouble(mutationTF.getText().trim());
			field = "Epochs per model";
			int epochs = Integer.parseInt(epochsTF.getText().trim());
			field = "Hidden neurons from";
			int minHidden = Integer.parseInt(minHiddenTF.getText().trim());
			field = "Hidden neurons to";
			int maxHidden = Integer.parseInt(maxHiddenTF.getText().trim());
			field = "Threads";
			int threads = Integer.parseInt(threadsTF.getText().trim());
			field = "Results kept";
			int results = Integer.parseInt(resultsTF.getText().trim());
			field = "DCC weight";
			double dccWeight = Double.parseDouble(dccWeightTF.getText().trim());
			field = "Train error weight";
			double trainWeight = Double.parseDouble(trainWeightTF.getText().trim());
			field = "Test error weight";
			double testWeight = Double.parseDouble(testWeightTF.getText().trim());
			field = "Gene count weight";
			double geneWeight = Double.parseDouble(geneWeightTF.getText().trim());
			field = "DCC dead bands";
			// A blank field gives no bands. Otherwise the text is split on commas and each part is
			// trimmed, so "1, 2.5" gives {1.0, 2.5}. An empty part, as in "1,,2", fails to parse
			// and is reported as "DCC dead bands".
			String[] parts = deadBandsTF.getText().trim().isEmpty() ? new String[0] : deadBandsTF.getText().split(",");
			double[] bands = new double[parts.length];
			for (int i = 0; i < parts.length; i++)
				bands[i] = Double.parseDouble(parts[i].trim());
			field = "Stop after";
			double stopAfter = Double.parseDouble(stopTF.getText().trim());
			// The checks run in this order and only the first failing one is reported. The stop
			// value is checked only when the check box is ticked, and !(stopAfter > 0) also
			// rejects NaN.
			String problem = null;
			if (config.getInputNames().length == 0)
				problem = "Choose a model first.";
			else if (dataFileTF.getText().trim().isEmpty() || !new File(dataFileTF.getText().trim()).canRead())
				problem = "Choose a readable data file.";
			else if (testPercent < 0 || testPercent > 99)
				problem = "The test data % must be 0 to 99.";
			else if (population < 2 || epochs < 1 || threads < 1 || results < 1)
				problem = "The population must be at least 2, and the epochs, threads and results at least 1.";
			else if (crossover < 0 || crossover > 1 || mutation < 0 || mutation > 1)
				problem = "The crossover and mutation rates must be 0 to 1.";
			else if (minHidden < 1 || maxHidden < minHidden)
				problem = "The hidden neurons must be at least 1, the first number not above the second.";
			else if (Arrays.stream(bands).anyMatch(b -> b < 0))
				problem = "The dead bands must not be negative.";
			else if (stopCB.isSelected() && !(stopAfter > 0))
				problem = "The stopping criterion must be above 0.";
			// Nothing has been written to the config up to here, so a false result leaves it
			// exactly as it was.
			if (problem != null) {
				JOptionPane.showMessageDialog(this, problem, "Error", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// A null gene cell becomes "", and any mandatory cell other than Boolean.TRUE counts
			// as false.
			int n = genes.getRowCount();
			String[] geneNames = new String[n];
			boolean[] mandatory = new boolean[n];
			for (int i = 0; i < n; i++) {
				Object gene = genes.getValueAt(i, 3);
				geneNames[i] = gene == null ? "" : gene.toString().trim();
				mandatory[i] = Boolean.TRUE.equals(genes.getValueAt(i, 4));
			}
			config.setName(nameTF.getText().trim());
			config.setTrainDataFile(dataFileTF.getText().trim());
			config.setTestDataPercent(testPercent);
			// The input names and ranges are passed back unchanged from the config; only the gene
			// names and mandatory flags come from the table.
			config.setInputs(config.getInputNames(), config.getInputMins(), config.getInputMaxs(), geneNames, mandatory);
			config.setPopulationSize(population);
			config.setCrossoverRate(crossover);
			config.setMutationRate(mutation);
			config.setMaxEpochs(epochs);
			config.setMinHiddenNeurons(minHidden);
			config.setMaxHiddenNeurons(maxHidden);
			config.setMaxThreads(threads);
			config.setMaxResults(results);
			config.setDccWeight(dccWeight);
			config.setTrainErrorWeight(trainWeight);
			config.setTestErrorWeight(testWeight);
			config.setGeneCountWeight(geneWeight);
			config.setDccFitnessDeadBands(bands);
			config.setUseStoppingCriteria(stopCB.isSelected());
			// The option and count are stored even when the check box is off, so they return when
			// it is ticked again.
			config.setStoppingCriteriaOption(stopCombo.getSelectedIndex());
			config.setStoppingCriteria(stopAfter);
			return true;
		} catch (NumberFormatException ex) {
			JOptionPane.showMessageDialog(this, field + " is not a valid number.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}
}
