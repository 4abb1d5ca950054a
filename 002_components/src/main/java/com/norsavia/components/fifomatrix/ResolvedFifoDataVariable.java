/*
 * Exposes one cell of a FIFO matrix as a number variable, with the cell chosen by column and row
 * index variables that are evaluated again on every read or write. Reads either return a statistic
 * that the selected FifoData computes, or, when no statistic type is set, a single element picked
 * by a third index variable. Writes push the incoming value onto the selected FIFO and mark the
 * whole matrix as modified. Each index is range-checked in turn, column, then row, then element,
 * and a failed check throws an Exception whose message includes the variable name.
 */
package com.norsavia.components.fifomatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.DoubleMath;

public class ResolvedFifoDataVariable implements IResolvedNumberVariable
{
	String variableName;
	FifoMatrix fifoMatrix;
	/**
	 * A null type, or any constant without its own case below, reads a raw element at
	 * fifoIndexVariable rather than a statistic.
	 */
	FifoMatrix.VariableType type;
	/**
	 * The three index variables are resolved on each call, so the same object can follow indices
	 * that change at run time.
	 */
	IResolvedNumberVariable columnIndexVariable;
	IResolvedNumberVariable rowIndexVariable;
	IResolvedNumberVariable fifoIndexVariable;
	
	public ResolvedFifoDataVariable(FifoMatrix fifoMatrix, String variable, FifoMatrix.VariableType type, 
		IResolvedNumberVariable columnIndexVariable,
		IResolvedNumberVariable rowIndexVariable,
		IResolvedNumberVariable fifoIndexVariable) 
	{
		this.fifoMatrix = fifoMatrix;
		this.variableName = variable;
		this.type = type;
		this.columnIndexVariable = columnIndexVariable;
		this.rowIndexVariable = rowIndexVariable;
		this.fifoIndexVariable = fifoIndexVariable;
	}

	public Data getNumberValue() throws Exception {
		// A switch on a null enum throws NullPointerException, so the raw-element path for a null
		// type is handled before the switch.
		if ( null == type) {
			int col = columnIndexVariable.getNumberValue().getIntValue();	
			int row = rowIndexVariable.getNumberValue().getIntValue();
			// Column is checked first because the row bound comes from the chosen column's FIFO
			// count; for example, with 3 columns, col 3 fails here before any row is looked at.
			if ( col >= 0 && col < fifoMatrix.columns.length )
				if ( row >= 0 && row < fifoMatrix.columns[col].getFifos().length )
				{	
					FifoData fifo = fifoMatrix.columns[col].getFifos()[row];
					// The element index is only evaluated once column and row are known valid, and
					// it is checked against that FIFO's data length.
					int fifoIndex = fifoIndexVariable.getNumberValue().getIntValue();
					if ( fifoIndex >= 0 && fifoIndex < fifo.data.length )
						return new Data(System.currentTimeMillis(), fifo.data[fifoIndex], (DoubleMath.IsBad(fifo.data[fifoIndex]) ? 2 : 0));
					else
						throw new Exception(getName() + " FIFO index " + fifoIndex + " out of range for FIFO length " + fifo.data.length);
				}
				else
					throw new Exception(getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
			else
				throw new Exception(getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");			
		}
		else
			switch (type) {
			// The statistic cases hand the result and its status to FifoData and never evaluate
			// fifoIndexVariable.
			case Average: {
				int col = columnIndexVariable.getNumberValue().getIntValue();	
				int row = rowIndexVariable.getNumberValue().getIntValue();
				if ( col >= 0 && col < fifoMatrix.columns.length )
					if ( row >= 0 && row < fifoMatrix.columns[col].getFifos().length )
						return fifoMatrix.columns[col].getFifos()[row].getAverage();
					else
						throw new Exception(getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
				else
					throw new Exception(getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");			
			}
			case Value:
			{
				int col = columnIndexVariable.getNumberValue().getIntValue();	
				int row = rowIndexVariable.getNumberValue().getIntValue();
				if ( col >= 0 && col < fifoMatrix.columns.length )
					if ( row >= 0 && row < fifoMatrix.columns[col].getFifos().length )
						return fifoMatrix.columns[col].getFifos()[row].getLastValue();
					else
						throw new Exception(getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
				else
					throw new Exception(getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");			
			}
			case Min: {
				int col = columnIndexVariable.getNumberValue().getIntValue();	
				int row = rowIndexVariable.getNumberValue().getIntValue();
				if ( col >= 0 && col < fifoMatrix.columns.length )
					if ( row >= 0 && row < fifoMatrix.columns[col].getFifos().length )
						return fifoMatrix.columns[col].getFifos()[row].getMin();
					else
						throw new Exception(getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
				else
					throw new Exception(getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");			
			}
			case Max: {
				int col = columnIndexVariable.getNumberValue().getIntValue();	
				int row = rowIndexVariable.getNumberValue().getIntValue();
				if ( col >= 0 && col < fifoMatrix.columns.length )
					if ( row >= 0 && row < fifoMatrix.columns[col].getFifos().length )
						return fifoMatrix.columns[col].getFifos()[row].getMax();
					else
						throw new Exception(getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
				else
					throw new Exception(getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");			
			}
			case Slope: {
				int col = columnIndexVariable.getNumberValue().getIntValue();	
				int row = rowIndexVariable.getNumberValue().getIntValue();
				if ( col >= 0 && col < fifoMatrix.columns.length )
					if ( row >= 0 && row < fifoMatrix.columns[col].getFifos().length )
						return fifoMatrix.columns[col].getFifos()[row].getSlope();
					else
						throw new Exception(getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
				else
					throw new Exception(getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");			
			}
			// Matches the null-type path exactly, so any constant without a case of its own reads
			// a raw element.
			default: {
				int col = columnIndexVariable.getNumberValue().getIntValue();	
				int row = rowIndexVariable.getNumberValue().getIntValue();
				if ( col >= 0 && col < fifoMatrix.columns.length )
					if ( row >= 0 && row < fifoMatrix.columns[col].getFifos().length )
					{	
						FifoData fifo = fifoMatrix.columns[col].getFifos()[row];
						int fifoIndex = fifoIndexVariable.getNumberValue().getIntValue();
						if ( fifoIndex >= 0 && fifoIndex < fifo.data.length )
							return new Data(System.currentTimeMillis(), fifo.data[fifoIndex], (DoubleMath.IsBad(fifo.data[fifoIndex]) ? 2 : 0));
						else
							throw new Exception(getName() + " FIFO index " + fifoIndex + " out of range for FIFO length " + fifo.data.length);
					}
					else
						throw new Exception(getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
				else
					throw new Exception(getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");			
			}
		}
	}

	/**
	 * Writing ignores type and fifoIndexVariable: the value always goes onto the selected FIFO
	 * through push.
	 */
	public void setNumberValue(Data value) throws Exception {		
		int col = columnIndexVariable.getNumberValue().getIntValue();	
		int row = rowIndexVariable.getNumberValue().getIntValue();	
		if ( col >= 0 && col < fifoMatrix.columns.length ) 
			if ( row >= 0 && row < fifoMatrix.columns[col].getFifos().length )
			{	
				FifoData fifo = fifoMatrix.columns[col].getFifos()[row];
				fifo.push(value);
				// The modified flag is raised only after a successful push; an out-of-range index
				// throws before anything changes.
				fifoMatrix.setValueModified(true);
			}
			else
				throw new Exception(getName() + " FIFO row index " + row + " out of range for " + fifoMatrix.columns[col].getFifos().length + " rows FIFO Matrix");
		else
			throw new Exception(getName() + " FIFO column index " + col + " out of range for " + fifoMatrix.columns.length + " columns FIFO Matrix");			
	}

	public String getName() {
		return variableName;
	}

	public int getStatus() throws Exception {
		// This runs a full read, so it can throw the same range exceptions as getNumberValue.
		return getNumberValue().getStatus();
	}

	public void setStatus(int status) throws Exception {
		throw new UnsupportedOperationException("Status cannot be set on a FIFO Matrix variable.");		
	}

	/**
	 * Returns true whatever the indices are; bad indices only show up as exceptions when a value
	 * is read or written.
	 */
	public boolean isValid() {
		return true;
	}
}
