/*
 * Describes a table to display: its name, title, rows, column definitions and which columns can be
 * edited.
 */
package com.norsavia.components.tableview;

public interface ITableView {
    public abstract String getName();
    public abstract String getTitle();
    public abstract boolean isFirstColumnHeader();
    public abstract ITableRowInfo[] getRows();
    public abstract ITableColumnInfo[] getColumnInfos();
    public abstract boolean[] getEditableColumns();
}
