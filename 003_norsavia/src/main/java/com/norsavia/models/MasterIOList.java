/*
 * Holds an editable table of named input/output tags, one String[] per row with the 14 columns
 * indexed by the constants below. It is loaded from and saved to CSV using CSV_COLUMN_NAMES as the
 * file header, while COLUMN_DISPLAY_NAMES supplies localized titles. Rows are edited in place
 * through setValueAt, sync, addRow, deleteRows and importFile, and each of these sets the modified
 * flag. Only load and saveAs clear that flag. importFile builds new rows from a separate data CSV,
 * using each selected column's observed numeric range.
 */
package com.norsavia.models;

import com.norsavia.models.ui.LocaleData;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.file.CsvFileReader;
import com.norsavia.utils.ui.StringSelectionList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;

public class MasterIOList {
	public static final int NAME = 0;
	public static final int PROCESS_MIN = 1;
	public static final int PROCESS_MAX = 2;
	public static final int OPT_MIN = 3;
	public static final int OPT_MAX = 4;
	public static final int OPT_FIXED = 5;
	public static final int OPT_FIXED_VALUE = 6;
	public static final int OPT_CURRENT_VALUE = 7;
	public static final int OPT_TARGET_TYPE = 8;
	public static final int OPT_TARGET_PARAM1 = 9;
	public static final int OPT_TARGET_PARAM2 = 10;
	public static final int OPT_TARGET_WEIGHT = 11;
	public static final int GENE_GROUP_NAME = 12;
	public static final int GENE_GROUP_MANDATORY = 13;

	public static final String[] CSV_COLUMN_NAMES = { "Name", "ProcessMin", "ProcessMax", "OptMin", "OptMax", "OptFixed",
			"OptFixedValue", "OptCurrentValue", "OptTargetType", "OptTargetParam1", "OptTargetParam2", "OptTargetWeight",
			"GeneName", "GeneMandatory" };

	/**
	 * Holds message keys at first; the static block below replaces each entry in place with its
	 * localized text when the class loads. CSV_COLUMN_NAMES stays fixed, so saved headers do not
	 * depend on locale.
	 */
	public static final String[] COLUMN_DISPLAY_NAMES = { "name", "processmin", "processmax", "optmin", "optmax",
			"optfixed", "optfixedvalue", "optcurrentvalue", "opttargettype", "opttargetparam1", "opttargetparam2",
			"opttargetweight", "genename", "genemandatory" };

	// localize
	static {
		for (int i = 0; i < COLUMN_DISPLAY_NAMES.length; i++)
			COLUMN_DISPLAY_NAMES[i] = LocaleData.getMessage(COLUMN_DISPLAY_NAMES[i]);
	}

	/**
	 * Every row array has exactly COLUMN_DISPLAY_NAMES.length cells, and all the methods here fill
	 * every cell.
	 */
	ArrayList<String[]> rows = new ArrayList<String[]>();

	public MasterIOList() {
	}

	boolean modified = false;

	public boolean isModified() {
		return modified;
	}

	/**
	 * Appends the file's rows to any rows already held rather than replacing them. It returns
	 * silently, loading nothing, if the file cannot be read.
	 */
	public void load(File csvFile) throws IOException {
		if (!csvFile.canRead())
			return;

		// The reader is given the expected column names, and readRowStrings returns null at end of
		// file, which ends the loop.
		try (CsvFileReader csvReader = new CsvFileReader(csvFile.getAbsolutePath(), CSV_COLUMN_NAMES)) {
			String row[];
			while ((row = csvReader.readRowStrings()) != null) {
				String rowData[] = new String[COLUMN_DISPLAY_NAMES.length];
				for (int i = 0; i < COLUMN_DISPLAY_NAMES.length; i++) {
					// Missing cells become empty strings and present ones are trimmed, so later
					// code never meets a null cell from a loaded file.
					rowData[i] = row[i] != null ? row[i].trim() : "";
				}
				rows.add(rowData);
			}
		}
		modified = false;
	}

	/**
	 * Writes one header line, then one line per row, with cells separated by ", ". A null cell is
	 * written as nothing, leaving an empty field.
	 */
	public void saveAs(File csvFile) throws IOException {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile))) {
			for (int i = 0; i < CSV_COLUMN_NAMES.length; i++) {
				if (i != 0)
					writer.write(", ");
				writer.write(CSV_COLUMN_NAMES[i]);
			}
			writer.newLine();

			for (String[] row : rows) {
				for (int i = 0; i < COLUMN_DISPLAY_NAMES.length; i++) {
					if (i != 0)
						writer.write(", ");
					if (row[i] != null) {
						writer.write(row[i]);
					} else {
						writer.write("");
					}
				}
				writer.newLine();
			}

		}
		modified = false;

	}

	public int getNumRows() {
		return rows.size();
	}

	public int getNumColumns() {
		return COLUMN_DISPLAY_NAMES.length;
	}

	public String getValueAt(int rowIndex, int columnIndex) {
		return rows.get(rowIndex)[columnIndex];
	}

	// / <summary>
	// / SetValueAt - stores the cell value and marks the list as modified.
	// / </summary>
	// / <param name="value"></param>
	// / <param name="rowIndex"></param>
	// / <param name="columnIndex"></param>
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		// A null value would throw NullPointerException here before the flag is set.
		rows.get(rowIndex)[columnIndex] = value.toString();
		modified = true;
	}

	// / <summary>
	// / Update the given columns of the row with a matching name, or add a new row
	// / </summary>
	// / <param name="name"></param>
	// / <param name="colTypes"></param>
	// / <param name="colValues"></param>
	public void sync(String name, int[] colTypes, String[] colValues) {
		// Rows are matched on column 0 without regard to case, and only the first match is
		// updated. colTypes and colValues are parallel arrays. For example, sync("T1",
		// {PROCESS_MIN}, {"0"}) sets column 1 of the "t1" row, or adds a new row
		// {"T1","0","",...}.
		boolean foundMatch = false;
		for (String[] row : rows) {
			if (row[0].equalsIgnoreCase(name)) {
				for (int i = 0; i < colTypes.length; i++)
					row[colTypes[i]] = colValues[i];
				foundMatch = true;
				modified = true;
				break;
			}
		}
		if (!foundMatch) {
			// add row
			String[] rowData = new String[COLUMN_DISPLAY_NAMES.length];
			rowData[0] = name;
			for (int i = 0; i < colTypes.length; i++)
				rowData[colTypes[i]] = colValues[i];
			// fill blanks
			for (int i = 0; i < COLUMN_DISPLAY_NAMES.length; i++) {
				if (rowData[i] == null)
					rowData[i] = "";
			}
			rows.add(rowData);
			modified = true;
		}
	}

	// / <summary>
	// / Insert an empty row
	// / </summary>
	// / <param name="insertPos"></param>
	public void addRow(int insertPos) {
		String[] rowData = new String[COLUMN_DISPLAY_NAMES.length];
		for (int i = 0; i < COLUMN_DISPLAY_NAMES.length; i++)
			rowData[i] = "";
		// Any negative position, as importFile passes with -1, means append at the end.
		if (insertPos < 0)
			insertPos = rows.size();
		rows.add(insertPos, rowData);
		modified = true;
	}

	// / <summary>
	// / Delete one or more rows
	// / </summary>
	// / <param name="delRows"></param>
	public void deleteRows(int[] delRows) {
		if (delRows == null || delRows.length < 1)
			return;
		// Sorts the caller's array in place, then removes from the highest index down, so earlier
		// removals do not shift indices still to be removed. For example, [3,1] becomes [1,3]; row
		// 3 is removed, then row 1.
		Arrays.sort(delRows);
		for (int i = delRows.length - 1; i >= 0; i--)
			rows.remove(delRows[i]);
		modified = true;
	}

	/**
	 * Reads a data CSV's header and asks the user to pick columns; cancelling returns before any
	 * row is added. It then scans all numeric data for each column's min and max. Each picked
	 * column becomes a new row whose process and opt ranges both equal that observed range.
	 * IOExceptions are printed rather than thrown.
	 */
	public void importFile(File csvFile) {
		try {
			try (CsvFileReader csvReader = new CsvFileReader(csvFile.getAbsolutePath())) {
				csvReader.readHeader();
				String[] colNames = csvReader.getColumnNames();

				StringSelectionList selectList = new StringSelectionList(colNames);

				if (JOptionPane.showConfirmDialog(null, selectList, "Select", JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
					return;

				double min[] = new double[colNames.length];
				double max[] = new double[colNames.length];
				for (int i = 0; i < min.length; i++) {
					// Sentinels: a column with no values that pass the IsBad check keeps them,
					// which is detected below.
					min[i] = Double.MAX_VALUE;
					max[i] = -Double.MAX_VALUE;
				}

				double data[];
				while ((data = csvReader.readData()) != null) {
					for (int i = 0; i < colNames.length; i++) {
						if (!DoubleMath.IsBad(data[i])) {
							if (min[i] > data[i])
								min[i] = data[i];
							if (max[i] < data[i])
								max[i] = data[i];
						}
					}
				}

				// add a row for each selected column
				String[] selectedTags = selectList.getSelectedList();
				for (String selectedTag : selectedTags) {
					for (int j = 0; j < colNames.length; j++) {
						if (selectedTag.equals(colNames[j])) {
							this.addRow(-1);
							int rowIdx = rows.size() - 1;
							// A column with no usable data gets the default range 0 to 100. A
							// column with values 2, 7 and 5 gets min 2 and max 7.
							if (min[j] == Double.MAX_VALUE)
								min[j] = 0;
							if (max[j] == -Double.MAX_VALUE)
								max[j] = 100;
							this.rows.get(rowIdx)[0] = selectedTag;
							// Columns 1 to 4 are PROCESS_MIN, PROCESS_MAX, OPT_MIN and OPT_MAX;
							// both pairs start from the same observed range.
							this.rows.get(rowIdx)[1] = "" + min[j];
							this.rows.get(rowIdx)[2] = "" + max[j];
							this.rows.get(rowIdx)[3] = "" + min[j];
							this.rows.get(rowIdx)[4] = "" + max[j];
							break;
						}
					}
				}
				modified = true;

			}
		} catch (IOException ex) {
			System.err.println(ex.getMessage());
			ex.printStackTrace(System.err);
		}
	}

}
