/*
 * Exposes one cell of a matrix, held as an array of columns, as a number variable. The row and the
 * column are each either a fixed index or, while that fixed index is negative as it is by default,
 * the current integer value of another variable, read again on every access. Reads and writes go
 * through the column's getColumnData and setters, so a column in variable mode passes them on to
 * its own variables, and writes mark the matrix as modified.
 */
package com.norsavia.components.matrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberVariable;

public class ResolvedMatrixCellVariable implements IResolvedNumberVariable
{
  String name;
  Matrix matrix;
  MatrixColumn columns[];
  /**
   * The default -1 means the index comes from the variable set by setRowIndexVariable.
   */
  int rowIndex = -1;
  int columnIndex = -1;
  IResolvedNumberVariable rowIndexVariable;
  IResolvedNumberVariable columnIndexVariable;

  public ResolvedMatrixCellVariable(String variable, Matrix matrix, MatrixColumn[] columns)
  {
    name = variable;
    this.matrix = matrix;
    this.columns = columns;
  }

  public void setRowIndex(int rowIndex)
  {
    this.rowIndex = rowIndex;
  }

  public void setColumnIndex(int columnIndex)
  {
    this.columnIndex = columnIndex;
  }

  public void setRowIndexVariable(IResolvedNumberVariable rowIndexVariable)
  {
    this.rowIndexVariable = rowIndexVariable;
  }

  public void setColumnIndexVariable(IResolvedNumberVariable columnIndexVariable)
  {
    this.columnIndexVariable = columnIndexVariable;
  }



  /**
   * Locates the cell and returns its Data; an index variable whose value is -99999 counts as BAD
   * and throws. For example, rowIndex -1 with a row variable at 3 and columnIndex 2 reads row 3 of
   * columns[2]. An index past the last column or row throws and reports the highest allowed index.
   */
  @Override
  public Data getNumberValue() throws Exception
  {
    int ri;
    if (rowIndex < 0)
    {
      ri = rowIndexVariable.getNumberValue().getIntValue();
      if (ri == -99999)
        throw new Exception("Row array index variable "+rowIndexVariable.getName()+" is BAD");
    }
    else
    {
      ri = rowIndex;
    }

    int ci;
    if (columnIndex < 0)
    {
      ci = columnIndexVariable.getNumberValue().getIntValue();
      if (ci == -99999)
        throw new Exception("Column array index variable "+columnIndexVariable.getName()+" is BAD");
    }
    else
    {
      ci = columnIndex;
    }

    if (ci >= columns.length)
    {
      throw new Exception("Column Array Index "+ci+" greater than "+(columns.length-1));
    }
    if (ri >= columns[ci].getColumnData().length)
    {
      throw new Exception("Row Array Index "+ri+" greater than "+(columns[ci].getColumnData().length-1));
    }
    return columns[ci].getColumnData()[ri];
  }

  /**
   * Finds the cell the same way as getNumberValue, then writes the value and status into that
   * column and flags the matrix as modified.
   */
  @Override
  public void setNumberValue(Data value) throws Exception
  {
    int ri;
    if (rowIndex < 0)
    {
      ri = rowIndexVariable.getNumberValue().getIntValue();
      if (ri == -99999)
        throw new Exception("Row index variable "+rowIndexVariable.getName()+" has BAD value.");
    }
    else
    {
      ri = rowIndex;
    }

    int ci;
    if (columnIndex < 0)
    {
      ci = columnIndexVariable.getNumberValue().getIntValue();
      if (ci == -99999)
        throw new Exception("Column index variable "+columnIndexVariable.getName()+" has BAD value.");
    }
    else
    {
      ci = columnIndex;
    }

    if (ci >= columns.length)
    {
      throw new Exception("Column Array Index "+ci+" greater than "+(columns.length-1));
    }
    if (ri >= columns[ci].getColumnData().length)
    {
      throw new Exception("Row Array Index "+ri+" greater than "+(columns[ci].getColumnData().length-1));
    }
    columns[ci].setColumnDataValue(ri, value.getDoubleValue(), value.getStatus());
    matrix.setValueModified(true);
  }

  /**
   * Locates the cell like the setters above but without the BAD check, then sets only the status
   * and flags the matrix.
   */
  @Override
  public void setStatus(int status) throws Exception
  {
    int ri;
    if (rowIndex < 0)
    {
      ri = rowIndexVariable.getNumberValue().getIntValue();
    }
    else
    {
      ri = rowIndex;
    }

    int ci;
    if (columnIndex < 0)
    {
      ci = columnIndexVariable.getNumberValue().getIntValue();
    }
    else
    {
      ci = columnIndex;
    }

    if (ci >= columns.length)
    {
      throw new Exception("Column Array Index "+ci+" greater than "+(columns.length-1));
    }
    if (ri >= columns[ci].getColumnData().length)
    {
      throw new Exception("Row Array Index "+ri+" greater than "+(columns[ci].getColumnData().length-1));
    }
    columns[ci].setColumnDataStatus(ri, status);
    matrix.setValueModified(true);
  }

  @Override
  public String getName()
  {
    return name;
  }

  /**
   * Reads the whole cell value to get its status, so it throws in the same cases as
   * getNumberValue.
   */
  @Override
  public int getStatus() throws Exception
  {
    return getNumberValue().getStatus();
  }


  public boolean isValid()
  {
    return true;  
  }
}
