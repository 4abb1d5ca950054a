/*
 * Links a named file column to a variable name and records whether the column holds numbers or
 * strings. A type name is turned into its type index by searching COLUMN_TYPE_NAMES, and two pairs
 * count as equal when their column names match.
 */
package com.norsavia.components.filein;

import java.io.Serializable;

public class ColumnVariablePair implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int COLUMN_TYPE_NUMBER = 0;
	public static final int COLUMN_TYPE_STRING = 1;
	
	/**
	 * The array index of each name is its type code, so this order must stay in step with the
	 * constants above.
	 */
	public static final String[] COLUMN_TYPE_NAMES = new String[] { "Number", "String" };

	/**
	 * Case-insensitive lookup, so "string" gives 1; an unknown name or null gives
	 * COLUMN_TYPE_NUMBER.
	 */
	public static int getColumnType(String typeName) {
		for ( int i=0; i<COLUMN_TYPE_NAMES.length; i++)
			if ( COLUMN_TYPE_NAMES[i].equalsIgnoreCase(typeName) )
				return i;
		return COLUMN_TYPE_NUMBER;
	}
	
	public String columnName;
	public String variableName;
	public int columnType = COLUMN_TYPE_NUMBER;
	
	public ColumnVariablePair() {		
	}
	
	public ColumnVariablePair(String colName, String varName) {
		columnName = colName;
		variableName = varName;
	}
	
	/**
	 * Copies all three fields, including the column type, which the two-argument constructor
	 * leaves at its default.
	 */
	ColumnVariablePair(ColumnVariablePair columnVariablePair) {
		columnName = columnVariablePair.columnName;
		variableName = columnVariablePair.variableName;
		columnType = columnVariablePair.columnType;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the column name is compared, so pairs with the same column but different variables
		// or types are equal.
		if ( obj instanceof ColumnVariablePair )
			return ((ColumnVariablePair)obj).columnName.equals(this.columnName);
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// The hash uses only columnName, in line with equals, and a null name counts as 0.
		hash = 37 * hash + (this.columnName != null ? this.columnName.hashCode() : 0);
		return hash;
	}
}
