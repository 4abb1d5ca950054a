/*
 * Adapts the neural structures held by a batch training configuration to a Swing table, with one
 * row per structure and seven columns for its fields. The constructor copies the configuration's
 * array into a local list. Adding or removing rows edits that list, writes it back to the
 * configuration as a new array, then fires the matching table event. Cell edits go straight into
 * the structure objects in the list.
 */
package com.norsavia.components.neuralbatchtrainer;

import com.norsavia.models.neuralnet.NeuralNetModel;
import com.norsavia.models.neuralnet.batchtrain.BatchTrainConfiguration;
import com.norsavia.models.neuralnet.batchtrain.NeuralStructure;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

public class NeuralStructuresTableModel extends AbstractTableModel {
	NeuralNetModel model;

	String[] columnNames = new String[] { "Name", "Type", "Hidden Layers",
			"Hidden Activation", "Output Activation", 
			"Input Normalization", "Output Normalization" };
	ArrayList<NeuralStructure> structures = new ArrayList<NeuralStructure>();
	BatchTrainConfiguration batchConfig;

	public NeuralStructuresTableModel(BatchTrainConfiguration config) {
		batchConfig = config;
		// A null array from the configuration leaves the table empty instead of failing in
		// Arrays.asList.
		if (batchConfig.getStructures() != null)
			structures.addAll(Arrays.asList(batchConfig.getStructures()));
	}

	public void addNewEntry() {
		structures.add(new NeuralStructure(batchConfig.getDefaultHiddenLayers()));

		// update the batch trainer so that it sees the new configuration
		batchConfig.setStructures(structures.toArray(new NeuralStructure[structures
				.size()]));

		fireTableRowsInserted(structures.size() - 1, structures.size() - 1);
	}

	public void removeEntries(int[] rows) {
		// Sorting reorders the caller's array in place and lets the loop remove from the highest
		// index down, so a removal never shifts a row still to be removed; e.g. rows {3, 1} become
		// {1, 3}, and row 3 goes first.
		Arrays.sort(rows);
		for (int i=rows.length-1; i >= 0; i--) 
			structures.remove(rows[i]);

		// update the batch trainer so that it sees the new configuration
		batchConfig.setStructures(structures.toArray(new NeuralStructure[structures
				.size()]));

		// A whole-table change is fired because the removed rows need not be contiguous.
		fireTableDataChanged();
	}

	public void entryUpdated(int row) {
		fireTableRowsUpdated(row, row);
	}

	public int getRowCount() {
		return structures.size();
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * Column 2 (hidden layers) is text, while the type, activation and normalization columns hold
	 * integer codes, so the table picks its editors and renderers to match.
	 */
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
			
			return Integer.class;
		default:
			return String.class;
		}
	}

	public String getColumnName(int column) {
		return columnNames[column];
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}

	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		NeuralStructure ns = structures.get(rowIndex);

		switch (columnIndex) {
		case 0:
			// A value that is not a String throws ClassCastException here, while column 2 accepts
			// any object through toString.
			ns.name = ((String) aValue).toString();
			break;
		case 1:
			ns.networkType = (Integer) aValue;
			break;
		case 2:
			ns.hiddenLayers = aValue.toString();
			break;
		case 3:
			ns.hiddenActivation = (Integer) aValue;
			break;
		case 4:
			ns.outputActivation = (Integer) aValue;
			break;
		case 5:
			ns.inputNormalization = (Integer) aValue;
			break;
		case 6:
			ns.outputNormalization = (Integer) aValue;
			break;
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex) {
		NeuralStructure ns = structures.get(rowIndex);

		switch (columnIndex) {
		case 0:
			return ns.name;
		case 1:
			return ns.networkType;
		case 2:
			return ns.hiddenLayers;
		case 3:
			return ns.hiddenActivation;
		case 4:
			return ns.outputActivation;
		case 5:
			return ns.inputNormalization;
		case 6:
			return ns.outputNormalization;
		default:
			return "";
		}
	}
}
