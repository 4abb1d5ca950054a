/*
 * Presents one matrix column as a number array variable, delegating reads and writes to the column
 * and marking the matrix modified after each write.
 */
package com.norsavia.components.matrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;

/// Resolves a matrix column variable - an array of values
public class ResolvedMatrixColumnVariable implements IResolvedNumberArrayVariable
{
  String name;
  Matrix matrix;

  MatrixColumn column;

  public ResolvedMatrixColumnVariable(String variable, Matrix matrix, MatrixColumn column)
  {
    name = variable;
    this.matrix = matrix;
    this.column = column;
  }


  @Override
  public Data[] getNumberArray() throws Exception
  {
    return column.getColumnData();  
  }

  @Override
  public void setNumberArray(Data[] value) throws Exception
  {
    column.setColumnData(value);
    matrix.setValueModified(true);
  }

  @Override
  public String getName()
  {
    return name;
  }

  /**
   * Counts rows through getColumnData and gives 0 when it is null; in variable mode this builds a
   * fresh array first.
   */
  @Override
  public int getArraySize()
  {
    if (column.getColumnData() != null)
    {
      return column.getColumnData().length;
    }
    else
    {
      return 0;
    }
  }

  public boolean isValid()
  {
    return true;  
  }
}
