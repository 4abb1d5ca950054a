/*
 * Holds one named matrix column as an array of per-row fifos, each built from the column's data
 * type and the same fifo size. Changing the type, row count or fifo size rebuilds every fifo
 * through setup, which drops any values already held. pushData feeds one value to each row.
 */
package com.norsavia.components.mixedfifomatrix;

import com.norsavia.common.Data;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

/**
 * A mixed fifo matrix column grid.
 * Along with column name, this holds one column of fifo
 * values for all the rows.
 */
public class MixedFifoMatrixColumn implements Serializable {

	/**
	 * Update this version id whenever this class is upadted
	 */
	private static final long serialVersionUID = 1L;
	
	protected String name;
	private int type;
	protected MixedFifoData[] fifos;

	public MixedFifoMatrixColumn(String name, int dataType, int rowSize, int fifoSize) {
		this.name = name;
		type = dataType;

		fifos = new MixedFifoData[rowSize];
		for (int i = 0; i < fifos.length; i++)
			fifos[i] = new MixedFifoData(dataType, fifoSize);
	}
	
	public MixedFifoMatrixColumn(MixedFifoMatrixColumn from) {
		name = from.name;
		type = from.type;
		if (from.fifos != null) {
			fifos = new MixedFifoData[from.fifos.length];
			for (int i = 0; i < fifos.length; i++) {
				fifos[i] = new MixedFifoData(from.fifos[i]);
			}
		}
	}
	

	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
		// The field is assigned first, so setup builds the new fifos with the new type.
		setup(type, getNumRows(), getFifoSize());
	}
	
	public int getNumRows() {
		return fifos.length;
	}
	
	public void setNumRows(int rows) {
		// The fifo size is read from row 0. With zero rows it is 0, so growing from zero rows
		// gives fifos of size 0.
		setup (type, rows, getFifoSize());
	}
	
	public MixedFifoData[] getFifos() {
		return fifos;
	}
	
	public void setFifos(MixedFifoData[] fifos) {
		this.fifos = fifos;
	}

	public int getFifoSize() {
		// Only row 0 is read, because setup gives every row the same size.
		if (fifos != null && fifos.length > 0) return fifos[0].getSize();
		else return 0;
	}
	
	public void setFifoSize(int size) {
		setup (type, getNumRows(), size);
	}
	
	@SuppressWarnings("rawtypes")
	public Data[] getFifoValues(int row) {
		if (fifos == null || fifos.length == 0) return new Data[0];
		// The row must be within 0 to getNumRows() - 1.
		return fifos[row].getFifo();
	}
	
	public void setup(int type, int rowSize, int fifoSize) {
		MixedFifoData[] newData = new MixedFifoData[rowSize];
		for (int i = 0; i < rowSize; i++) {
			newData[i] = new MixedFifoData(type, fifoSize);
		}
		setFifos(newData);
	}
	
	public void pushData(Data[] values) {
		// Stops at the shorter of the two arrays. For example, 5 values with 3 rows pushes only
		// the first 3 values.
		for (int i=0; i < values.length && i < fifos.length; i++) {
			fifos[i].push(values[i]);
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MixedFifoMatrixColumn)) return false;
		MixedFifoMatrixColumn oth = ((MixedFifoMatrixColumn)obj);
		if (type != oth.type) return false;
		if (!TextUtils.equals(name, oth.name)) return false;
		
		// Only the type, the name and the row count are compared, so columns holding different
		// fifo values still count as equal.
		if (fifos == null && oth.fifos == null) return true;
		else if (fifos == null || oth.fifos == null) return false;
		else if (fifos.length != oth.fifos.length) return false;
		else return true;
	}
}
