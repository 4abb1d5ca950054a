/*
 * Stores a two-dimensional grid of strings, indexed [column][row], as a Data[][] held in value.
 * Each cell is a Data object that carries its status. Reads and status updates work on those Data
 * objects in place, and each setter stamps lastModified.
 */
package com.norsavia.design;

import com.norsavia.common.Data;

import java.io.Serializable;

public class StringMatrixVariable extends DesignVariable implements IStringMatrixVariable, Serializable {
	private static final long serialVersionUID = 1L;
	
	public StringMatrixVariable(GAppBean ownerBean, String name, String description, String[][] value) {
		super(ownerBean, name, description);
		type = 6;
		Data[][] data;
		// All cells share one timestamp, taken once before the loop.
		long curTime = System.currentTimeMillis();
		if(value != null) {
			data = new Data[value.length][];
			for(int i = 0; i < value.length; i++) {
				data[i] = new Data[value[i].length];
				// Each string is wrapped in a Data with the constant byte 2 and status 0.
				for(int j = 0; j < data[i].length; j++)
					data[i][j] = new Data(curTime, (byte) 2, value[i][j], 0);
			}
			this.value = data;
		} else {
			// A null input becomes an empty 0x0 matrix, so getStatus returns an empty array.
			this.value = new Data[0][0];
		}
	}
	
	@Override
	public String getStringValue(int colIndex, int rowIndex) throws Exception {
		// The text comes from Data.toString, not from a dedicated string getter.
		return ((Data[][])value)[colIndex][rowIndex].toString();
	}

	@Override
	public void setStringValue(String val, int colIndex, int rowIndex) throws Exception {
		((Data[][])value)[colIndex][rowIndex].setValue(val);
		lastModified = System.currentTimeMillis();
	}

	@Override
	public int[][] getStatus() throws Exception {
		Data[][] data = (Data[][])value;
		int[][] retval = new int[data.length][];
		for(int i = 0; i < data.length; i++) {
			retval[i] = new int[data[i].length];
			for(int j = 0; j < data[i].length; j++) {
				retval[i][j] = data[i][j].getStatus();
			}
		}
		return retval;
	}

	@Override
	public void setStatus(int[][] status) throws Exception {
		Data[][] data = (Data[][])value;
		// The status array must fit inside the matrix; uncovered cells keep their status.
		for(int i = 0; i < status.length; i++) {
			for(int j = 0; j < status[i].length; j++) {
				data[i][j].setStatus(status[i][j]);
			}
		}
		lastModified = System.currentTimeMillis();
	}

	@Override
	public int getStatus(int col, int row) throws Exception {
		return ((Data[][])value)[col][row].getStatus();
	}

	@Override
	public void setStatus(int newStatus, int col, int row) throws Exception {
		((Data[][])value)[col][row].setStatus(newStatus);
		lastModified = System.currentTimeMillis();

	}

	@Override
	public Data[][] getStringMatrixValue() throws Exception {
		// Returns the stored array, not a copy.
		return (Data[][])value;
	}

	@Override
	public void setStringMatrixValue(Data[][] val) throws Exception {
		value = val;
		lastModified = System.currentTimeMillis();
	}

}
