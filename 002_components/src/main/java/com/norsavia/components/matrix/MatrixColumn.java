/*
 * Holds one named column of numeric Data values for a Matrix, along with how the column appears in
 * a table: header, display type, alignment, date pattern, string map, value-based colors and
 * header link. Each row's value comes either from the local columnData array or, when
 * useVariableValues is set, from a per-row variable expression. That expression is resolved lazily
 * through the owning matrix's design and cached in a transient array, so the matrix reference must
 * be set before variable mode is used. Serialization keeps plain doubles in initialData, and
 * readResolve rebuilds columnData from them. The format and lookup methods turn stored doubles
 * into display text and back.
 */
package com.norsavia.components.matrix;

import com.norsavia.common.Data;
import com.norsavia.common.serialization.RebuiltOnLoad;
import com.norsavia.components.filein.ICsvDataMatrixColumn;
import com.norsavia.components.tableview.ValueColorPair;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.ResolvedConstant;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.text.Html2Text;
import com.norsavia.utils.text.TextUtils;

import java.awt.Color;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class MatrixColumn implements Serializable, ICsvDataMatrixColumn
{
  private static final long serialVersionUID = 1L;

  
  /**
   * Display type codes; each one equals the index of its label in COLUMN_TYPE_STRINGS, which
   * getColumnType(String) relies on.
   */
  public static final int NUMBER_TYPE = 0;
  public static final int DATE_TIME_TYPE = 1;
  public static final int STRING_MAPPED_TYPE = 2;

  public static String[] COLUMN_TYPE_STRINGS =
  {
    "Number", "Date Time", "String Mapped"
  };

  /**
   * Maps a label back to its type code by position, e.g. "Date Time" gives 1; matching is exact
   * and case-sensitive, and an unknown label throws.
   */
  public static int getColumnType(String s) throws Exception
  {
    for(int i = 0; i < COLUMN_TYPE_STRINGS.length; i++)
    {
      if (COLUMN_TYPE_STRINGS[i].equals(s)) return i;
    }
    
    throw new Exception("Invalid column type value");
  }
  
  
  

  /**
   * Swing alignment constants paired by position with TEXT_HORIZONTAL_ALIGN_STRINGS; the two
   * lookups below translate between them in either direction.
   */
  public static int[] TEXT_HORIZONTAL_ALIGN =
  {
      javax.swing.JLabel.LEFT, javax.swing.JLabel.CENTER, javax.swing.JLabel.RIGHT
  };

  public static String[] TEXT_HORIZONTAL_ALIGN_STRINGS =
  {
      "Left", "Center", "Right"
  };

  /**
   * Returns the label at the position of the matching Swing constant, e.g. JLabel.CENTER gives
   * "Center"; any other value throws.
   */
  public static String getHorizontalAlignString(int val) throws Exception
  {
    for(int i = 0; i < TEXT_HORIZONTAL_ALIGN.length; i++)
    {
      if (val == TEXT_HORIZONTAL_ALIGN[i]) return TEXT_HORIZONTAL_ALIGN_STRINGS[i];
    }

    throw new Exception("Invalid horizontal align value");
  }

  public static int getHorizontalAlignType(String value) throws Exception
  {
    for(int i = 0; i < TEXT_HORIZONTAL_ALIGN_STRINGS.length; i++)
    {
      if (TEXT_HORIZONTAL_ALIGN_STRINGS[i].equals(value)) return TEXT_HORIZONTAL_ALIGN[i];
    }

    throw new Exception("Invalid horizontal align value");
  }

  
  
  
  
  /**
   * When true, rows are read and written through the variables named in columnDataVariables
   * instead of through columnData.
   */
  private boolean useVariableValues;




  @RebuiltOnLoad
  private Matrix matrix;




  protected String name;
  /**
   * Plain values written by serialization in place of the Data objects; readResolve builds
   * columnData from them.
   */
  private double[] initialData;
  @RebuiltOnLoad
  protected Data[] columnData;
  /**
   * Per-row cache of resolved variables, aligned with columnDataVariables. Being transient, it is
   * null after loading and filled again on the first variable-mode access. An entry stays null
   * when its variable failed to resolve.
   */
  private transient IResolvedNumberVariable[] resolvedColumnDataVariableValues;
  String[] columnDataVariables;
  
  // store the initial data in simple double array - then rebuild the 
  // Data array at deserialization

  public MatrixColumn()
  {
    
  }
  
  /**
   * Creates rowsize rows, each a Data stamped with the current time in milliseconds, value 0.0 and
   * status 0; the variable names start as nulls and the display header starts as the column name.
   */
  public MatrixColumn(String columnname, int rowsize)
  {
    name = columnname;
    columnDisplayHeader = columnname;
    columnDisplayType = NUMBER_TYPE;
    initialData = new double[rowsize];
    columnData = new Data[rowsize];
    columnDataVariables = new String[rowsize];

    for (int i = 0; i < columnData.length; i++)
    {
      columnData[i] = new Data(new java.util.Date().getTime(), 0.0, 0);
    }
  }

  /**
   * Copies data, initial values, string map, variable names and value colors into new arrays or
   * objects, while the matrix reference is shared. The resolved-variable cache is not copied, so
   * the copy resolves its own variables on first use.
   */
  public MatrixColumn(MatrixColumn from)
  {
    name = from.name;
    matrix = from.matrix;
    if (from.columnData != null)
    {
      columnData = new Data[from.columnData.length];
      for(int i=0;i<columnData.length;i++)
      {
        columnData[i] = new Data(from.columnData[i]);
      }
    }
    if (from.initialData != null)
    {
      initialData = Arrays.copyOf(from.initialData, from.initialData.length);
    }
    displayColumn = from.displayColumn;
    columnDisplayHeader = from.columnDisplayHeader;
    columnDisplayType = from.columnDisplayType;
    userEditable = from.userEditable;
    if (from.displayStringMap != null)
    {
      displayStringMap = new String[from.displayStringMap.length];
      System.arraycopy(from.displayStringMap, 0, displayStringMap, 0, from.displayStringMap.length);
    }
    displayDateFormat = from.displayDateFormat;
    displayHorizontalAlign = from.displayHorizontalAlign;
    useVariableValues = from.useVariableValues;
    if (from.columnDataVariables != null)
    {
      columnDataVariables = new String[from.columnDataVariables.length];
      System.arraycopy(from.columnDataVariables, 0, columnDataVariables, 0, columnDataVariables.length);
    }
    valueBasedBackgroundColor = from.valueBasedBackgroundColor;
    // Each pair is copied so the two columns can change their colors independently;
    // from.valueColors must not be null.
    for(ValueColorPair pair : from.valueColors)
    {
      valueColors.add(new ValueColorPair(pair));
    }
    headerHyperLink = from.headerHyperLink;    
  }

  /**
   * Links the column to its matrix; variable resolution and error messages both go through this
   * reference.
   */
  void setMatrix(Matrix m)
  {
    matrix = m;
  }
  
  /**
   * Runs after deserialization, and the returned object takes the place of the one read from the
   * stream.
   */
  private Object readResolve()
  {
    // A stream without a value color list gets an empty one. If value-based coloring was on, the
    // list is seeded with two pairs from the start and end fields, e.g. 0.0 for white and 100.0
    // for black with the defaults.
    if (valueColors == null)
    {
      valueColors = new ArrayList<ValueColorPair>();
      if (valueBasedBackgroundColor) // convert
      {
        valueColors.add(new ValueColorPair(backgroundColorStartValue, backgroundColorStart));
        valueColors.add(new ValueColorPair(backgroundColorEndValue, backgroundColorEnd));
      }
    }
    // Trims every string map entry, so later lookups compare without surrounding spaces.
    if (displayStringMap != null)
    {
      for(int i=0;i<displayStringMap.length;i++)
      {
        displayStringMap[i] = displayStringMap[i].trim();
      }
    }

    // When no initial values were stored, they are captured from columnData first so the rebuild
    // below has something to work from.
    if (initialData == null)
    {
      captureInitialData();
    }

      // Replaces columnData with fresh Data built from each saved double alone, so after loading
      // the column holds the values last captured into initialData.
      rebuildColumnData();
    
    
    return this;
  }

  public String getName()
  {
    return name;
  }
  public void setName(String variableName)
  {
    this.name = variableName;
  }
  
  /**
   * Snapshots the current values as plain doubles for serialization; a null row is stored as
   * -99999.0, the same value formatDate shows as BAD.
   */
  void captureInitialData()
  {
    if (columnData == null)
    {
      initialData = null;
    }
    else
    {
      initialData = new double[columnData.length];
      for(int i=0;i<columnData.length;i++)
      {
        initialData[i] = columnData[i]== null?-99999.0:columnData[i].getDoubleValue();
      }
    }
  }
  
  /**
   * With no initial values this returns early and columnData is left as it is.
   */
  private void rebuildColumnData()
  {
    if (initialData == null)
    {
      return;
    }
    
    columnData = new Data[initialData.length];
    for(int i=0;i<initialData.length;i++)
    {
      columnData[i] = new Data(initialData[i]);
    }
    
  }

  /**
   * Resolves every row's variable once, through the matrix's design. Constants are allowed to
   * update so that writes to a row whose entry is a literal such as "0.0" succeed. A failure is
   * logged and leaves that row null instead of stopping the remaining rows.
   */
  private void resolveVariables()
  {
    if (resolvedColumnDataVariableValues == null)
    {
      resolvedColumnDataVariableValues = new IResolvedNumberVariable[columnDataVariables.length];
      for(int i = 0; i < resolvedColumnDataVariableValues.length; i++)
      {
        try
        {
          resolvedColumnDataVariableValues[i] = matrix.getDesign().resolveNumberVariable(columnDataVariables[i]);

          if (resolvedColumnDataVariableValues[i] instanceof ResolvedConstant)
          {
            ((ResolvedConstant) resolvedColumnDataVariableValues[i]).setAllowUpdate(true);
          }
        }
        catch(Exception ex)
        {
          GriffinLogger.error(matrix.getName()+": Error resolving variable " + columnDataVariables[i] + " in column data", ex);
        }
      }
    }
  }

  /**
   * Makes sure one row is resolved: with nothing cached yet it resolves all rows; otherwise it
   * retries only this row if its earlier resolution failed.
   */
  private void resolveVariable(int row)
  {
    if (resolvedColumnDataVariableValues == null)
    {
      resolveVariables();
      return;
    }
    
    if (resolvedColumnDataVariableValues[row] == null)
    {
      try
      {
        resolvedColumnDataVariableValues[row] = matrix.getDesign().resolveNumberVariable(columnDataVariables[row]);

        if (resolvedColumnDataVariableValues[row] instanceof ResolvedConstant)
        {
          ((ResolvedConstant) resolvedColumnDataVariableValues[row]).setAllowUpdate(true);
        }
      }
      catch(Exception ex)
      {
        GriffinLogger.error(matrix.getName()+": Error resolving variable " + columnDataVariables[row] + " in column data", ex);
      }
    }
  }
  
  
  
  /**
   * In variable mode, builds a new array on every call from each row variable's current value; a
   * row that fails to read, including one never resolved, becomes a default Data. Otherwise
   * returns the stored array itself, so changes to it change the column.
   */
  public Data[] getColumnData()
  {
    if (useVariableValues)
    {
      resolveVariables();
      
      Data[] retval = new Data[resolvedColumnDataVariableValues.length];
      
      for(int i=0;i<retval.length;i++)
      {
        try
        {
          retval[i] = resolvedColumnDataVariableValues[i].getNumberValue();
        }
        catch(Exception ex)
        {
          retval[i] = new Data();
        }
      }
      
      return retval;
    }
    
    
    return columnData;
  }
  
  /**
   * In variable mode, writes values into the row variables pairwise up to the shorter length, e.g.
   * 3 values into 5 rows set rows 0 to 2 only, logging each failure. Otherwise the given array
   * becomes the column data as it is.
   */
  public void setColumnData(Data[] values)
  {
    if (useVariableValues)
    {
      try
      {
        resolveVariables();
      }
      catch (Exception ex)
      {
        GriffinLogger.error(matrix.getName()+": Error resolving column variables", ex);
      }
      
      for(int i=0;i<values.length && i<resolvedColumnDataVariableValues.length;i++)
      {
        try
        {
          resolvedColumnDataVariableValues[i].setNumberValue(values[i]);
        }
        catch(Exception ex)
        {
          GriffinLogger.error(matrix.getName()+": Error setting column data", ex);
        }
      }
    }
    else
    {
      columnData = values;
    }
  }
  
  /**
   * Variable mode writes a new Data with this value and status to the row variable, skipping a row
   * that cannot be resolved. Otherwise the existing Data is changed in place, and rowIndex must
   * lie within the column.
   */
  public void setColumnDataValue(int rowIndex, double value, int status)
  {
    if (useVariableValues)
    {
      resolveVariable(rowIndex);
      
      if (resolvedColumnDataVariableValues[rowIndex] != null)
      {
        Data data = new Data(value);
        data.setStatus(status);
              
        try
        {
          resolvedColumnDataVariableValues[rowIndex].setNumberValue(data);
        }
        catch(Exception ex)
        {
          GriffinLogger.error(matrix.getName()+": Error setting column data", ex);
        }
      }
    }
    else
    {
      columnData[rowIndex].setDoubleValue(value);
      columnData[rowIndex].setStatus(status);
    }
  }
  
  /**
   * In variable mode also passes the status to the row's variable, when it resolves.
   */
  public void setColumnDataStatus(int rowIndex, int status)
  {
    if (useVariableValues)
    {
      resolveVariable(rowIndex);
      
      if (resolvedColumnDataVariableValues[rowIndex] != null)
      {
        try
        {
          resolvedColumnDataVariableValues[rowIndex].setStatus(status);
        }
        catch(Exception ex)
        {
          GriffinLogger.error(matrix.getName()+": Error setting column data", ex);
        }
      }
    }

    // Runs in both modes, so the local Data keeps the status even after a variable was written.
    columnData[rowIndex].setStatus(status); // always do
  }
  
  
  
  /**
   * Keeps existing Data objects up to the new size, truncating or padding. Added rows start at 0.0
   * with status 0, and in variable mode their variable is "0.0". The values held by the variables
   * are left as they are.
   */
  public void setNumRows(int rowsize)
  {
    // Existing Data objects are kept by reference: going from 3 rows to 5 keeps rows 0 to 2 and
    // appends two new ones, while going to 2 drops row 2.
    Data[] newData = new Data[rowsize];
    
    for(int i=0;i<rowsize;i++)
    {
      if (i < columnData.length)
      {
        newData[i] = columnData[i];
      }
      else
      {
        newData[i] = new Data(new java.util.Date().getTime(), 0.0, 0);
      }
    }
    
    // Resizing the names through setColumnDataVariables also clears the resolved cache, so added
    // rows get resolved on next use.
    if (useVariableValues)
    {
      String[] newColVars = new String[rowsize];
      
      for(int i=0;i<rowsize;i++)
      {
        if (i < columnDataVariables.length)
        {
          newColVars[i] = columnDataVariables[i];
        }
        else
        {
          newColVars[i] = "0.0";
        }
      }
      
      setColumnDataVariables(newColVars);
    }
    
    columnData = newData;
  }
  
  /**
   * Removes the given rows from the data and, in variable mode, from the variable names. The index
   * array is sorted in place, then a single walk keeps each row that does not match the next index
   * to delete; removing {3, 1} from 5 rows keeps rows 0, 2 and 4.
   */
  void removeRows(int[] rowsToRemove)
  {
    if (columnData == null || rowsToRemove == null || rowsToRemove.length == 0) return;
    
    ArrayList<Data> newData = new ArrayList<Data>();
    
    Arrays.sort(rowsToRemove);
    
    int delIdx = 0;
    
    for(int i=0;i<columnData.length;i++)
    {
      if (delIdx < rowsToRemove.length && i == rowsToRemove[delIdx])
      {
        delIdx++;
      }
      else
      {
        newData.add(columnData[i]);
      }
    }
    
    columnData = newData.toArray(new Data[0]);
    
    if (useVariableValues)
    {
      ArrayList<String> newColVars = new ArrayList<String>();
      
      delIdx = 0;
      for(int i=0;i<columnDataVariables.length;i++)
      {
        if (delIdx < rowsToRemove.length && i == rowsToRemove[delIdx])
        {
          delIdx++;
        }
        else
        {
          newColVars.add(columnDataVariables[i]);
        }
      }
      
      setColumnDataVariables(newColVars.toArray(new String[0]));
    }
  }
  
  /**
   * @return the useVariableValues
   */
  public boolean isUseVariableValues()
  {
    return useVariableValues;
  }

  /**
   * @param useVariableValues the useVariableValues to set
   */
  public void setUseVariableValues(boolean useVariableValues)
  {
    this.useVariableValues = useVariableValues;
    
    // Turning variable mode on sizes the names to the current row count, keeping existing names
    // and filling new rows with "0.0"; columnData must not be null here. Turning it off keeps the
    // names.
    if (useVariableValues)
    {
      String[] oldVars = columnDataVariables;
      columnDataVariables = new String[columnData.length];
      
      for(int i=0;i<columnDataVariables.length;i++)
      {
        if (oldVars!=null && i < oldVars.length)
        {
          columnDataVariables[i] = oldVars[i];
        }
        else
        {
          columnDataVariables[i] = "0.0";
        }
      }
    }
  }

  /**
   * @return the columnDataVariables
   */
  public String[] getColumnDataVariables()
  {
    return columnDataVariables;
  }

  /**
   * @param columnDataVariables the columnDataVariables to set
   */
  public void setColumnDataVariables(String[] columnDataVariables)
  {
    this.columnDataVariables = columnDataVariables;
    // Dropping the cache makes the next variable-mode access resolve the new names.
    resolvedColumnDataVariableValues = null;
  }

  //// DISPLAY RELATED PROPERTIES


  protected boolean displayColumn = true;
  public boolean isDisplayColumn()
  {
    return displayColumn;
  }

  public void setDisplayColumn(boolean displayColumn)
  {
    this.displayColumn = displayColumn;
  }


  protected String columnDisplayHeader = "";
  public String getColumnDisplayHeader()
  {
    return columnDisplayHeader;
  }

  public void setColumnDisplayHeader(String columnDisplayHeader)
  {
    this.columnDisplayHeader = columnDisplayHeader;
  }


  protected int columnDisplayType = NUMBER_TYPE;
  protected boolean userEditable;
  public int getColumnDisplayType()
  {
    return columnDisplayType;
  }

  public void setColumnDisplayType(int columnDisplayType)
  {
    this.columnDisplayType = columnDisplayType;
  }

  /**
   * Returns the same value as getColumnDisplayType.
   */
  public int getColumnType()
  {
    return columnDisplayType;
  }

  public boolean isUserEditable()
  {
    return userEditable;
  }

  public void setUserEditable(boolean editable)
  {
    this.userEditable = editable;
  }


  protected String[] displayStringMap = null;
  public String[] getDisplayStringMap()
  {
    return displayStringMap;
  }

  public void setDisplayStringMap(String[] stringMap)
  {
    this.displayStringMap = stringMap;
  }


  /**
   * SimpleDateFormat pattern used by formatDate.
   */
  protected String displayDateFormat = "MM/dd/yy HH:mm";
  public String getDisplayDateFormat()
  {
    return displayDateFormat;
  }

  public void setDisplayDateFormat(String displayDateFormat)
  {
    this.displayDateFormat = displayDateFormat;
    // Clears the cached formatter so the next formatDate call uses the new pattern.
    dateFormatter = null;
  }

  /**
   * The default of 0 equals JLabel.CENTER in Swing.
   */
  protected int displayHorizontalAlign = 0;
  public int getDisplayHorizontalAlign()
  {
    return displayHorizontalAlign;
  }

  public void setDisplayHorizontalAlign(int displayHorizontalAlign)
  {
    this.displayHorizontalAlign = displayHorizontalAlign;
  }


  public String formatNumeric(Double value)
  {
    return TextUtils.FormatDouble(value);
  }

  /**
   * Built lazily from displayDateFormat; being transient, it is recreated after loading.
   */
  transient SimpleDateFormat dateFormatter = null;
  /**
   * Treats the value as seconds since the epoch, so 60.0 becomes 60000 ms before formatting;
   * -99999.0 shows as BAD.
   */
  public String formatDate(Double time)
  {
    if (time.doubleValue() == -99999.0) return "BAD";

    if (dateFormatter == null)
    {
      dateFormatter = new SimpleDateFormat(this.displayDateFormat);
    }

    Date date = new Date(time.longValue()*1000L);
    return dateFormatter.format(date);
  }

  /**
   * Uses the value truncated to an int as an index into the map, e.g. 2.9 gives entry 2; a missing
   * map or an index outside it gives BAD.
   */
  public String formatStringMap(Double val)
  {
    int index = val.intValue();

    if (displayStringMap != null && index >= 0 && index < displayStringMap.length)
    {
      return displayStringMap[index];
    }
    else
    {
      return "BAD";
    }
  }

  /**
   * Finds the entry matching str. Each entry is trimmed and lowercased, and one starting with
   * <html> is reduced to its text, then compared case-insensitively with the trimmed str. Failing
   * that, str is read as a number and used as an index: with {"Off", "On"}, both "on" and "1.5"
   * give 1, while "7" or "abc" give -1.
   */
  public int getMappedStringIndex(String str)
  {
    if (displayStringMap == null) return -1;

    
    for (int i = 0; i < displayStringMap.length; i++)
    {
      
      String checkStr = displayStringMap[i].trim().toLowerCase();
      if (checkStr.startsWith("<html>"))
      {
        Html2Text h2t = new Html2Text();
        try
        {
          h2t.parse(checkStr);
          checkStr = h2t.getText();
        }
        catch (Exception ex)
        {
          // keep the raw html string when it cannot be parsed
        }
      }
      
      if (checkStr.equalsIgnoreCase(str.trim()))
      {
        return i;
      }
    }
    
    try
    {
      int index = (int)Double.parseDouble(str.trim());
      if (index >=0 && index < displayStringMap.length)
      {
        return index;
      }
      return -1;
    }
    catch (NumberFormatException ex)
    {
      return -1;
    }    
  }

  // BACKGROUND COLOR RELATED PROPERTIES
  protected boolean valueBasedBackgroundColor = false;

  public boolean isValueBasedBackgroundColor()
  {
    return valueBasedBackgroundColor;
  }

  public void setValueBasedBackgroundColor(boolean valueBasedBackgroundColor)
  {
    this.valueBasedBackgroundColor = valueBasedBackgroundColor;
  }

  /**
   * Value-to-color pairs used when valueBasedBackgroundColor is on.
   */
  protected ArrayList<ValueColorPair> valueColors = new ArrayList<ValueColorPair>();

  public ArrayList<ValueColorPair> getValueColors()
  {
    return valueColors;
  }

  public void setValueColors(ArrayList<ValueColorPair> valueColors)
  {
    this.valueColors = valueColors;
  }

  /**
   * Start and end colors with their values; readResolve turns them into two value color pairs.
   */
  protected Color backgroundColorStart = Color.white;
  protected Color backgroundColorEnd = Color.black;
  protected double backgroundColorStartValue = 0.0;
  protected double backgroundColorEndValue = 100.0;


  private String headerHyperLink = null;

  public String getHeaderHyperLink()
  {
    return headerHyperLink;
  }

  public void setHeaderHyperLink(String headerHyperLink)
  {
    this.headerHyperLink = headerHyperLink;
  }
  
  @Override
  public String toString()
  {
    return name;
  }


  @Override
  public boolean equals(Object obj)
  {
    // Compares display, coloring, variable-mode and data fields; name, matrix and initialData are
    // not compared.
    if (!(obj instanceof MatrixColumn)) return false;
    
    MatrixColumn oth = (MatrixColumn)obj;
    
    return 
        TextUtils.equals(backgroundColorEnd,oth.backgroundColorEnd) &&
        backgroundColorEndValue == oth.backgroundColorEndValue &&
        TextUtils.equals(backgroundColorStart, oth.backgroundColorStart) &&
        backgroundColorStartValue == oth.backgroundColorStartValue &&
        TextUtils.equals(columnDisplayHeader, oth.columnDisplayHeader) &&
        columnDisplayType == oth.columnDisplayType &&
        displayColumn == oth.displayColumn &&
        TextUtils.equals(displayDateFormat, oth.displayDateFormat) &&
        displayHorizontalAlign == oth.displayHorizontalAlign &&
        TextUtils.deepEquals(displayStringMap, oth.displayStringMap) &&
        TextUtils.equals(headerHyperLink,oth.headerHyperLink) &&
        userEditable == oth.userEditable &&
        valueBasedBackgroundColor == oth.valueBasedBackgroundColor &&
        TextUtils.deepEquals(valueColors.toArray(), oth.valueColors.toArray()) &&
        useVariableValues == oth.useVariableValues &&        
        TextUtils.deepEquals(columnDataVariables, oth.columnDataVariables) &&
        TextUtils.deepEquals(columnData, oth.columnData)
    ;
  }


}
