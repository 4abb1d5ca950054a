/*
 * Presents a whole matrix as a two-dimensional number variable, passing reads and writes straight
 * to the matrix's column and row data without copying here.
 */
package com.norsavia.components.matrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberMatrixVariable;

public class ResolvedMatrixVariable implements IResolvedNumberMatrixVariable
{
  String name;
  Matrix matrix;

  public ResolvedMatrixVariable(String variable, Matrix matrix)
  {
    name = variable;
    this.matrix = matrix;
  }

  public String getName()
  {
    return name;
  }

  public boolean isValid()
  {
    return true;
  }

  @Override
  public Data[][] getNumberMatrix() throws Exception
  {
    return this.matrix.getMatrixColumnRowData();
  }

  public void setNumberMatrix(Data[][] value) throws Exception
  {
    this.matrix.setMatrixColumnRowData(value);
  }
  
}
