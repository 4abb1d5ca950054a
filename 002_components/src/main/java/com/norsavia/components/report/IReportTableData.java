/*
 * Read-only table view: column names, row count and each cell as text. getCellStyle returns null
 * unless an implementation overrides it.
 */
package com.norsavia.components.report;

public interface IReportTableData {
    int getNumberOfColumns();
    int getNumberOfRows();
    String getColumnName(int col);
    String getCellValue(int row, int col);
    default String getCellStyle(int row, int col, String cellValue) {
        return null;
    }
}
