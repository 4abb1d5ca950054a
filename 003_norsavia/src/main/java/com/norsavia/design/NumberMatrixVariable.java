/*
 * Stores a two-dimensional grid of numbers indexed [column][row], in one of two modes. Either the
 * grid lives here as a Data[][] in value, or each column is delegated to an INumberArrayVariable
 * in proxyVariables. Every accessor checks proxyVariables first, so a non-null proxy array takes
 * over all reads and writes. In local mode each setter stamps lastModified. In proxy mode only the
 * proxied columns record the change.
 */
package com.norsavia.design;

import com.norsavia.common.Data;
import com.norsavia.utils.DoubleMath;

import java.io.Serializable;

public class NumberMatrixVariable extends DesignVariable implements INumberMatrixVariable, Serializable {
	private static final long serialVersionUID = 1L;
	private INumberArrayVariable[] proxyVariables = null;

	public NumberMatrixVariable(GAppBean ownerBean, String name, String description, Data[][] value) {
		super(ownerBean, name, description);
		// A null matrix is replaced by an empty 0x0 one, so getStatus and getData return empty
		// arrays instead of failing on a null value.
		this.value = value;
		if(this.value == null)
			this.value = new Data[0][0];
		type = 5;
	}

	public NumberMatrixVariable(GAppBean ownerBean, String name, String description, Double[][] val) {
		super(ownerBean, name, description);
		type = 5;
		if(val != null) {
			Data[][] data = new Data[val.length][];
			for(int i = 0; i < val.length; i++) {
				data[i] = new Data[val[i].length];
				for(int j = 0; j < val[i].length; j++) {
					// Each cell gets status 2 when DoubleMath.IsBad accepts it or it is NaN,
					// otherwise 0. For example {{1.0, NaN}} becomes one column holding statuses 0
					// and 2. Rows keep their own lengths, so a ragged input stays ragged.
					if(DoubleMath.IsBad(val[i][j]) || Double.isNaN(val[i][j].doubleValue()))
						data[i][j] = new Data(System.currentTimeMillis(), val[i][j].doubleValue(), 2);
					else
						data[i][j] = new Data(System.currentTimeMillis(), val[i][j].doubleValue(), 0);
				}
			}
			value = data;
		}
		else {
			value = new Data[0][0];
		}
	}
	
	public NumberMatrixVariable(GAppBean ownerBean, String name, String description, INumberArrayVariable[] proxyVariables) {
		super(ownerBean, name, description);
		type = 5;
		// Proxy mode: column i of the matrix is proxyVariables[i], and row j is index j within
		// that column.
		this.proxyVariables = proxyVariables;
	}
	
	/*
	 * Patch up the embedded array elements. 
	 */
	void restoreOwnerBean(GAppBean ownerBean) {
		super.restoreOwnerBean(ownerBean);
		if(proxyVariables == null)
			return;
		// Proxied columns that are not DesignVariable instances are skipped, since only
		// DesignVariable exposes restoreOwnerBean.
		for(INumberArrayVariable var : proxyVariables) {
			if(var instanceof DesignVariable) {
				((DesignVariable)var).restoreOwnerBean(ownerBean);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberMatrixVariable#getIntValue(int, int)
	 */
	@Override
	public int getIntValue(int colIndex, int rowIndex) throws Exception { 
		// For a NumberArrayVariable column this truncates its double value, so 2.9 reads as 2.
		if(proxyVariables != null)
			return proxyVariables[colIndex].getIntValue(rowIndex);
		
		return ((Data[][])value)[colIndex][rowIndex].getIntValue();
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberMatrixVariable#setIntValue(int, int, int)
	 */
	@Override
	public void setIntValue(int val, int colIndex, int rowIndex) throws Exception {
		// In proxy mode this variable's lastModified is not touched; the proxied column updates
		// its own.
		if(proxyVariables != null)
			proxyVariables[colIndex].setIntValue(val, rowIndex);
		else {
			((Data[][])value)[colIndex][rowIndex].setIntValue(val);
			lastModified = System.currentTimeMillis();
		}
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberMatrixVariable#getDoubleValue(int, int)
	 */
	@Override
	public double getDoubleValue(int colIndex, int rowIndex) throws Exception {
		if(proxyVariables != null)
			return proxyVariables[colIndex].getDoubleValue(rowIndex);
		
		return ((Data[][])value)[colIndex][rowIndex].getDoubleValue();
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberMatrixVariable#setDoubleValue(double, int, int)
	 */
	@Override
	public void setDoubleValue(double val, int colIndex, int rowIndex) throws Exception {
		if(proxyVariables != null)
			proxyVariables[colIndex].setDoubleValue(val, rowIndex);
		else {
			((Data[][])value)[colIndex][rowIndex].setDoubleValue(val);
			lastModified = System.currentTimeMillis();
		}
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberMatrixVariable#getStatus()
	 */
	@Override
	public int[][] getStatus() throws Exception {
		// In proxy mode the result holds whatever each column's getStatus returns. In local mode a
		// fresh array is built from every cell's status, so editing it does not change the matrix.
		if(proxyVariables != null) {
			int[][] retval = new int[proxyVariables.length][];
			for(int i = 0; i < proxyVariables.length; i++) {
				retval[i] = proxyVariables[i].getStatus();
			}
			return retval;
		}
		else {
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
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberMatrixVariable#setStatus(int[][])
	 */
	@Override
	public void setStatus(int[][] status) throws Exception {
		if(proxyVariables != null) {
			// Only the overlap of status and proxyVariables is applied. Three status rows against
			// two columns sets two, and the third is ignored.
			for(int i = 0; i < status.length && i < proxyVariables.length; i++) {
				proxyVariables[i].setStatus(status[i]);
			}
		}
		else {
			Data[][] data = (Data[][])value;
			// The status array must not be larger than the matrix in either dimension. Cells it
			// does not cover keep their old status.
			for(int i = 0; i < status.length; i++) {
				for(int j = 0; j < status[i].length; j++) {
					data[i][j].setStatus(status[i][j]);
				}
			}
			lastModified = System.currentTimeMillis();
		}
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberMatrixVariable#getStatus(int, int)
	 */
	@Override
	public int getStatus(int col, int row) throws Exception {
		if(proxyVariables != null)
			return proxyVariables[col].getStatus(row);
		else
			return ((Data[][])value)[col][row].getStatus();
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberMatrixVariable#setStatus(int, int, int)
	 */
	@Override
	public void setStatus(int newStatus, int col, int row) throws Exception {
		if(proxyVariables != null)
			proxyVariables[col].setStatus(newStatus, row);
		else {
			((Data[][])value)[col][row].setStatus(newStatus);
			lastModified = System.currentTimeMillis();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberMatrixVariable#getData()
	 */
	@Override
	public Data[][] getData() throws Exception {
		// Proxy mode builds a new matrix from each column's getData. Local mode returns the stored
		// array itself, so changes to its cells change this variable.
		if(proxyVariables != null) {
			Data[][] retval = new Data[proxyVariables.length][];
			for(int i = 0; i < proxyVariables.length; i++) {
				retval[i] = proxyVariables[i].getData();
			}
			return retval;
		}
		return (Data[][])value;
	}

	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberMatrixVariable#getData(int, int)
	 */
	@Override
	public Data getData(int column, int row) throws Exception {
		if(proxyVariables != null) {
			return proxyVariables[column].getData(row);
		}
		return ((Data[][])value)[column][row];
	}	
	
	/* (non-Javadoc)
	 * @see com.norsavia.design.INumberMatrixVariable#setData(com.norsavia.common.Data[][])
	 */
	@Override
	public void setData(Data[][] val) throws Exception {
		if(proxyVariables != null) {
			// As in setStatus, only min(val.length, proxyVariables.length) columns are written.
			for(int i = 0; i < val.length && i < proxyVariables.length; i++) {
				proxyVariables[i].setData(val[i]);
			}
		}
		else {
			// The given array is kept as the new value rather than copied into the old one, so its
			// dimensions replace the previous ones.
			value = val;
			lastModified = System.currentTimeMillis();
		}
	}

}
