/*
 * Two-dimensional counterpart of the number array: every accessor takes the column before the row,
 * matching the [column][row] layout, and the setters put the value first. Statuses and Data can be
 * handled per cell or for the whole matrix.
 */
package com.norsavia.design;

import com.norsavia.common.Data;

/**
 * A matrix of numbers indexed [column][row].
 */
public interface INumberMatrixVariable {
	int getIntValue(int colIndex, int rowIndex) throws Exception;
	void setIntValue(int val, int colIndex, int rowIndex) throws Exception;
	double getDoubleValue(int colIndex, int rowIndex) throws Exception;
	void setDoubleValue(double val, int colIndex, int rowIndex) throws Exception;
	int[][] getStatus() throws Exception;
	void setStatus(int[][] status) throws Exception;
	int getStatus(int col, int row) throws Exception;
	void setStatus(int newStatus, int col, int row) throws Exception;
	Data[][] getData() throws Exception;
	Data getData(int col, int row) throws Exception;
	void setData(Data[][] val) throws Exception;
}
