/*
 * Exposes string cells by column then row, one at a time or as a Data grid, with a status per cell
 * that is read or written for one cell or as a whole int grid; every member may throw.
 */
package com.norsavia.design;

import com.norsavia.common.Data;

/**
 * A matrix of strings indexed [column][row].
 */
public interface IStringMatrixVariable {
	String getStringValue(int colIndex, int rowIndex) throws Exception;
	void setStringValue(String val, int colIndex, int rowIndex) throws Exception;
	int[][] getStatus() throws Exception;
	void setStatus(int[][] status) throws Exception;
	int getStatus(int col, int row) throws Exception;
	void setStatus(int newStatus, int col, int row) throws Exception;
	Data[][] getStringMatrixValue() throws Exception;
	void setStringMatrixValue(Data[][] val) throws Exception;
}
