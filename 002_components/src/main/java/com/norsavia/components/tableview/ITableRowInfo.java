/*
 * Supplies a row's entries as strings, looked up by index.
 */
package com.norsavia.components.tableview;

public interface ITableRowInfo {
    public String getVariables(int idx);
}
