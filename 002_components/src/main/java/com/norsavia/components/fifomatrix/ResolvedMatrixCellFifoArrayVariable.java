/*
 * Presents every value held in one FIFO of a FIFO matrix as a read-only number array. The column
 * and row index variables are resolved on each call, and the column's FifoMatrixColumn supplies
 * both the values and the size.
 */
package com.norsavia.components.fifomatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;

public class ResolvedMatrixCellFifoArrayVariable implements
		IResolvedNumberArrayVariable 
{
	FifoMatrix fifoMatrix;
	IResolvedNumberVariable columnVar;
	IResolvedNumberVariable rowVar;
	String variableName;
	
	public ResolvedMatrixCellFifoArrayVariable(String varName, FifoMatrix fifoMatrix, IResolvedNumberVariable col, IResolvedNumberVariable row) 
	{
		variableName = varName;
		this.fifoMatrix = fifoMatrix;
		columnVar = col;
		rowVar = row;
	}

	public Data[] getNumberArray() throws Exception {
		int col = columnVar.getNumberValue().getIntValue();
		int row = rowVar.getNumberValue().getIntValue();
		
		// The column index is used directly as an array index, and the row is passed on to the
		// column to select the FIFO.
		FifoMatrixColumn fifoCol = fifoMatrix.getColumns()[col];
		return fifoCol.getFifoValues(row);
	}

	public void setNumberArray(Data[] value) throws Exception {
		// Always throws, so the array can only be read.
		throw new UnsupportedOperationException("Operation not supported on a FIFO Matrix.");
	}

	public String getName() {
		return variableName;
	}

	public int getArraySize() {
		try {
			// The size depends only on the column, since getFifoSize is asked of the column rather
			// than of the row's FIFO.
			int col = columnVar.getNumberValue().getIntValue();
			FifoMatrixColumn fifoCol = fifoMatrix.getColumns()[col];
			return fifoCol.getFifoSize();
		}
		catch (Exception ex) {
			// Any failure while resolving the column yields a size of 0 instead of an exception.
			return 0;
		}
	}

	public boolean isValid() {
		return true;
	}

}
