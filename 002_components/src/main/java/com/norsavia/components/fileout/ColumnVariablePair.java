/*
 * Pairs one CSV column header with the design variable that fills it, plus a column type that
 * decides whether the variable is looked up as a string or a number. FileOut keeps an array of
 * these, calls resolveVariable once to cache the looked-up variable in the transient fields, then
 * reads those fields on each write. Until resolveVariable succeeds, both cached fields are null,
 * and FileOut reads that as an invalid variable.
 */
package com.norsavia.components.fileout;

import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

public class ColumnVariablePair implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final int COLUMN_TYPE_NUMBER = 0;
	public static final int COLUMN_TYPE_STRING = 1;
	public static final int COLUMN_TYPE_TIMESTAMP = 2;
	
	/**
	 * Indexed by the COLUMN_TYPE_ constants, so each name's position is its type code.
	 */
	public static final String[] COLUMN_TYPE_NAMES = { "Number", "String", "Timestamp" };
	
	/**
	 * Matches ignoring case, so "timestamp" gives 2; a null or unknown name falls back to number.
	 */
	public static int getColumnType(String typeName) {
		for (int i=0; i<COLUMN_TYPE_NAMES.length; i++) {
			if (COLUMN_TYPE_NAMES[i].equalsIgnoreCase(typeName)) {
				return i;
			}
		}
		return COLUMN_TYPE_NUMBER;
	}
	
	public ColumnVariablePair() {
	}
	
	public ColumnVariablePair(String colName, String varName) {
		this.columnName = colName;
		this.variableName = varName;
	}
	
	/**
	 * Copies only the three configured fields; the cached variables stay null until resolved
	 * again.
	 */
	ColumnVariablePair(ColumnVariablePair from) {
		this.columnName = from.columnName;
		this.variableName = from.variableName;
		this.columnType = from.columnType;
	}
	
	public String columnName;
	public String variableName;
	public int columnType = COLUMN_TYPE_NUMBER;
	
	public void designComponentNameChanged(String oldName, String newName) {
		variableName = VariableUtilities.updateVariableComponentName(variableName, oldName, newName);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ColumnVariablePair)) {
			return false;
		}
		ColumnVariablePair oth = (ColumnVariablePair)obj;
		return (TextUtils.equals(columnName, oth.columnName) && 
				TextUtils.equals(variableName, oth.variableName) && 
				columnType == oth.columnType);				
	}
	
	@Override
	public int hashCode() {
		// Only columnName is hashed; this still agrees with equals, since equal pairs always share
		// a column name.
		int hash = 7;
		hash = 37 * hash + (this.columnName != null ? this.columnName.hashCode() : 0);
		return hash;
	}
	
	/**
	 * Transient caches filled by resolveVariable, so they are empty again after deserialization.
	 */
	transient IResolvedNumberVariable resolvedNumberVariable = null;
	transient IResolvedStringVariable resolvedStringVariable = null;
	
	/**
	 * Timestamp columns take the number branch, because their value is read as a number holding
	 * epoch milliseconds. If the name is not valid for the chosen kind, the cache is left as it
	 * was.
	 */
	public void resolveVariable(Design design) throws Exception {
		if (this.columnType == COLUMN_TYPE_STRING) {
			if (design.isValidStringVariable(variableName)) {
				resolvedStringVariable = design.resolveStringVariable(variableName);
			}
		} else {
			if (design.isValidNumberVariable(variableName)) {
				this.resolvedNumberVariable = design.resolveNumberVariable(variableName);
			}
		}
	}
}
