/*
 * Holds the variable expressions for one table row, one string per column, and supports copying,
 * reordering columns and renaming referenced design components.
 */
package com.norsavia.components.tableview;

import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;

public class TableRowInfo implements Serializable, ITableRowInfo {
    private static final long serialVersionUID = 1L;

    public TableRowInfo() {}

    public TableRowInfo(TableRowInfo from) {
        // Copies the array so the two rows can be edited independently; a source without variables
        // leaves this one null.
        if (from.variables != null) {
            variables = Arrays.copyOf(from.variables, from.variables.length);
        }
    }

    /**
     * oldIndices[i] names the old column that moves to position i: with variables [a,b,c] and
     * oldIndices [2,0,1] the result is [c,a,b]. The new array keeps the old length.
     */
    public void rearrangeColumns(int[] oldIndices) {
        String[] rearrangedVariables = new String[variables.length];
        for (int i = 0; i < oldIndices.length; i++) {
            rearrangedVariables[i] = variables[oldIndices[i]];
        }
        this.variables = rearrangedVariables;
    }

    protected String[] variables;

    public String[] getVariables() {
        return variables;
    }

    public void setVariables(String[] variables) {
        this.variables = variables;
    }

    @Override
    public String getVariables(int index) {
        return this.variables[index];
    }

    public void setVariables(int index, String newVariables) {
        this.variables[index] = newVariables;
    }

    public void designComponentNameChanged(String oldName, String newName) {
        VariableUtilities.updateVariableComponentName(this.variables, oldName, newName);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TableRowInfo)) {
            return false;
        }
        TableRowInfo oth = (TableRowInfo) obj;

        // Equality depends only on the contents of the variable array.
        return TextUtils.deepEquals(this.variables, oth.variables);
    }

}
