/*
 * Abstract adapter over matrix beans, so that filters and the runtime panel can read column
 * metadata, cells, formatting and coloring, and write cells, without knowing the bean type. create
 * picks the concrete implementation from the bean's class. The concrete methods here are built
 * only from the abstract accessors.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.common.Data;
import com.norsavia.components.matrix.Matrix;
import com.norsavia.components.mixedmatrix.MixedMatrix;
import com.norsavia.components.tableview.ValueColorPair;
import com.norsavia.design.GAppBean;

import java.util.ArrayList;

public abstract class MatrixSource {
    /**
     * Returns null for any other bean type, so callers such as the runtime panel check the source
     * for null before use.
     */
    public static MatrixSource create(GAppBean bean) {
        if (bean instanceof Matrix)
            return new PlainMatrixSource((Matrix) bean);
        else if (bean instanceof MixedMatrix)
            return new MixedMatrixSource((MixedMatrix) bean);
        else
            return null;
    }

    public abstract GAppBean getBean();
    public abstract int getColumnCount();

    public abstract int getRowCount();

    public abstract String getColumnName(int column);

    public abstract String getColumnDisplayHeader(int column);
    public abstract boolean isStringColumn(int column);
    public abstract boolean isDisplayColumn(int column);
    public abstract int getColumnHorizontalAlign(int column);
    public abstract boolean isValueBasedBackgroundColor(int column);
    public abstract ArrayList<ValueColorPair> getValueColors(int column);
    public abstract ArrayList<ValueColorPair> getStringValueColors(int column);
    public abstract String getHeaderHyperLink(int column);
    public abstract String[] getRowNames();
    public abstract String getRowNameTitle();

    public abstract Data getCellData(int column, int row);

    public abstract String getCellStringValue(int column, int row);

    public abstract String formatNumber(int column, double value);
    
    public abstract void setCellData(int column, int row, Data value) throws Exception;
    public abstract void setCellStringValue(int column, int row, String value) throws Exception;
    public abstract void setCellStatus(int column, int row, int status) throws Exception;

    /**
     * String columns return their raw text. Numeric columns return formatted numbers, with null or
     * bad data shown as "BAD". Filter's string comparisons test exactly this text.
     */
    public String getFormattedCellValue(int col, int row) {
        if (isStringColumn(col))
            return getCellStringValue(col, row);
        else {
            Data value = getCellData(col, row);
            return value == null || value.isBad() ? "BAD" : formatNumber(col, value.getDoubleValue());
        }
    }
    
    /**
     * Trims the name and compares it case-insensitively, returning the first match, so " price "
     * finds a column named "PRICE". A null name or no match gives -1.
     */
    public int getColumnIndex(String columnName) {
        if (columnName == null)
            return -1;

        columnName = columnName.trim();
        for (int i=0; i<getColumnCount(); ++i)
            if (columnName.equalsIgnoreCase(getColumnName(i)))
                return i;

        return -1;
    }
    
    /**
     * Names in column index order, so position i in the result matches source column i.
     */
    public String[] getColumnNames() {
        String retval[] = new String[getColumnCount()];
        for (int i=0; i<retval.length; ++i)
            retval[i] = getColumnName(i);
        
        return retval;
    }

    /**
     * getRowNames is dereferenced directly, so it must not return null. An out-of-range row or a
     * null entry gives an empty string.
     */
    public String getRowName(int row) {
        String rowNames[] = getRowNames();
        if (row < 0 || row >= rowNames.length || rowNames[row]==null)
            return "";
        else
            return rowNames[row];
    }
}
