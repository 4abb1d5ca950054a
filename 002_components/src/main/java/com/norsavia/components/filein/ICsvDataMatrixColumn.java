/*
 * Contract for one matrix column: its name, type, data and number of rows.
 */
package com.norsavia.components.filein;

import com.norsavia.common.Data;

public interface ICsvDataMatrixColumn {
    public String getName();

    public int getColumnType();

    public void setColumnData(Data[] data);

    public void setNumRows(int numRows);
}
