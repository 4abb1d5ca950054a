/*
 * Describes one sort key for a filtered matrix, a column name plus a direction, and orders two
 * rows of a MatrixSource by that column. String columns are compared case-insensitively. Numeric
 * columns compare cell Data as doubles, and null or bad cells go after every good cell in both
 * directions. Equality and hashing use the column name and the direction.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.common.Data;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

public class Sort implements Serializable {
	private static final long serialVersionUID = 1L;
	private String columnName;
	private boolean descending;
	
	public Sort(){
		
	}
	
	public Sort(String col, boolean descending) {
		this.columnName = col;
		this.descending = descending;
	}
	
	public Sort(Sort from){
		columnName = from.columnName;
		descending = from.descending;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String col) {
		this.columnName = col;
	}

	public boolean isDescending() {
		return descending;
	}

	public void setDescending(boolean desc) {
		this.descending = desc;
	}
	
	/**
	 * Returns a negative, zero or positive value, like a Comparator. Bad numeric cells return 1 or
	 * -1 without passing through applyDirection, so they stay last even when descending. For
	 * example, descending with A=3 and B=5 gives Double.compare -1, negated to 1, so row A follows
	 * row B.
	 */
	int compare(MatrixSource source, int columnIndex, int rowA, int rowB) {
		if (source.isStringColumn(columnIndex)) {
			final String a = source.getCellStringValue(columnIndex, rowA);
			final String b = source.getCellStringValue(columnIndex, rowB);
			return applyDirection(a.compareToIgnoreCase(b));
		}

		Data dataA = source.getCellData(columnIndex, rowA);
		Data dataB = source.getCellData(columnIndex, rowB);
		final boolean badA = dataA == null || dataA.isBad();
		final boolean badB = dataB == null || dataB.isBad();
		if (badA && badB) {
			return 0;
		}
		if (badA) {
			return 1;
		}
		if (badB) {
			return -1;
		}
		
		return applyDirection(Double.compare(dataA.getDoubleValue(), dataB.getDoubleValue()));
	}

	private int applyDirection(int result) {
		return descending ? -result : result;
	}
	
	@Override
	public String toString() {
		return columnName+(descending?" (Descending)":" (Ascending)");
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Sort)) {
			return false;
		}
		final var oth = (Sort) obj;
		
		return TextUtils.equals(columnName, oth.columnName) && descending==oth.descending;
	}
	
	@Override
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + (columnName == null ? 0 : columnName.hashCode());
		hash = 31 * hash + (descending ? 1 : 0);
		return hash;
	}
}
