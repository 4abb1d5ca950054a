/*
 * Contract for a matrix that exposes its columns and accepts row names.
 */
package com.norsavia.components.filein;

public interface ICsvDataMatrix {
    public ICsvDataMatrixColumn[] getColumns();

    public void setRowNames(String[] rowNames);
}
