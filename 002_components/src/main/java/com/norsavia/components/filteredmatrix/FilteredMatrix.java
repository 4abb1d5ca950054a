package com.norsavia.components.filteredmatrix;

import com.norsavia.common.Data;
import com.norsavia.components.report.IReportTableData;
import com.norsavia.components.tableview.NumberColorMapper;
import com.norsavia.components.tableview.StringColorMapper;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignComponent;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.runtime.data.IAppLiveData;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.data.IHaveVariableAliases;
import com.norsavia.design.runtime.ui.ILinkListener;
import com.norsavia.design.runtime.ui.IRuntimeView;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberMatrixVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringMatrixVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Creates a filtered view of a Matrix or a MixedMatrix.  Rows are filtered
 * based on a list of column filters, and the remaining rows are sorted based
 * on a list of column sorts.
 *
 */
public class FilteredMatrix extends AbstractGAppBean implements GAppBean, Serializable, Cloneable, IRuntimeView, IReportTableData, IHaveVariableAliases {

	private static final long serialVersionUID = 1L;
	private static final String NUM_ROWS_VARIABLE_NAME = "NumberOfRows";
	private static final String NUM_COLS_VARIABLE_NAME = "NumberOfColumns";
	private static final String VALUES_VARIABLE_NAME = "Values";
	private static final String ROW_NAMES_VARIABLE_NAME = "RowNames";
	/**
	 * A zero-length array cannot be changed, so this one instance is shared by every empty view.
	 */
	private static final int[] NO_ROWS = new int[0];
	
	/**
	 * Creates a new instance of a FilteredMatrix component.
	 */
    public FilteredMatrix() {
    	// The last argument refers to the triggerIn method below by name.
    	TriggerInput in = new TriggerInput("Update Filtered View",this,"triggerIn");
    	TriggerOutput out = new TriggerOutput("Continue");
        setTriggerInputs(new TriggerInput[]{in});
        setTriggerOutputs(new TriggerOutput[]{out});
    }
    
    protected String sourceMatrix = "";
	
	/**
	 * Returns the source Matrix or Mixed Matrix component name.
	 * @return The source Matrix or MixedMatrix component.
	 */
	public String getSourceMatrix() {
		return sourceMatrix;
	}
	
	/**
	 * Sets the source Matrix or MixedMatrix component.
	 * @param sourceMatrix The source component name to set.
	 */
	public void setSourceMatrix(String sourceMatrix) {
		this.sourceMatrix = sourceMatrix;
        clearView();
	}
	
	protected Filter[] filters;
	
	/**
	 * Returns the list of column filters.
	 * @return The list of column filters.
	 */
	public Filter[] getFilters() {
		return filters;
	}
	
	/**
	 * Sets the list of column filters.
	 * @param filters The list of column filters to set.
	 */
	public void setFilters(Filter[] filters) {
		this.filters = filters;
        // Runs after assignment, so it clears the resolved variables of the new filters.
        clearView();
	}
	
	protected Sort[] sorts;
	
	/**
	 * Returns the list of column sorts.
	 * @return The list of column sorts.
	 */
	public Sort[] getSorts() {
		return sorts;
	}
	
	/**
	 * Sets the list of column sorts.
	 * @param sorts The list of column sorts to set.
	 */
	public void setSorts(Sort[] sorts) {
		this.sorts = sorts;
        clearView();
	}
	
	protected boolean matchAllFilters = true;
	
	/**
	 * Returns a flag indicating whether all filters must match (true) or
	 * any combination of the filters can match (false).
	 * @return The matchAllFilters flag.
	 */
	public boolean isMatchAllFilters() {
		return matchAllFilters;
	}
	
	/**
	 * Sets a flag indicating whether all filters must match (true) or
	 * any combination of the filters can match (false).
	 * @param matchAllFilters The matchAllFilters flag to set.
	 */
	public void setMatchAllFilters(boolean matchAllFilters) {
		this.matchAllFilters = matchAllFilters;
        clearView();
	}
	
	protected boolean displayAsTable = false;

	/**
	 * Returns a flag indicating whether the filtered matrix should be displayed 
	 * as a table on a report or NLView display panel.
	 * @return The displayAsTable flag.
	 */
	public boolean isDisplayAsTable() {
		return displayAsTable;
	}

	/**
	 * Sets a flag indicating whether the filtered matrix should be displayed 
	 * as a table on a report or NLView display panel.
	 * @param displayAsTable The displayAsTable flag to set.
	 */
	public void setDisplayAsTable(boolean displayAsTable) {
		this.displayAsTable = displayAsTable;
	}
	
	protected String displayTitle = "";
	
	/**
	 * Returns the display title to show on reports and NLView displays.
	 * @return The display title to show on reports and NLView displays.
	 */
	public String getDisplayTitle() {
		return displayTitle;
	}
	
	/**
	 * Sets the display title to show on reports and NLView displays.
	 * @param displayTitle The display title to show on reports and NLView displays.
	 */
	public void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}
	
	protected boolean displayRowNames = true;
	
	/**
	 * Returns a flag indicating whether the filtered row names should
	 * be included on a defined table display.
	 * @return The displayRowNames flag.
	 */
	public boolean isDisplayRowNames() {
		return displayRowNames;
	}
	
	/**
	 * Sets a flag indicating whether the filtered row names should
	 * be included on a defined table display.
	 * @param displayRowNames The displayRowNames flag to set.
	 */
	public void setDisplayRowNames(boolean displayRowNames) {
		this.displayRowNames = displayRowNames;
	}
    
	protected String rowNameTitle = "";

	/**
	 * Returns the display title for the row names column.
	 * @return The display title for the row names column.
	 */
	public String getRowNameTitle() {
		return rowNameTitle;
	}
	
	/**
	 * Sets the display title for the row names column.
	 * @param rowNameTitle The display title for the row names column.
	 */
	public void setRowNameTitle(String rowNameTitle) {
		this.rowNameTitle = rowNameTitle;
	}
	
	/**
	 * 2 is SwingConstants.LEFT.
	 */
	protected int rowHeaderTextHorizontalAlign = 2;
	
	/**
	 * Returns the SwingConstants alignment value for justifying
	 * the text in the row header cells. For example, left justified,
	 * right justified, or centered.
	 * @return The row header horizontal cell text alignment.
	 */
	public int getRowHeaderTextHorizontalAlign() {
		return rowHeaderTextHorizontalAlign;
	}
	
	/**
	 * Sets the SwingConstants alignment value for justifying
	 * the text in the row header cells. For example, left justified,
	 * right justified, or centered.
	 * @param rowHeaderTextHorizontalAlign The row header and title
	 * horizontal cell text alignment.
	 */
	public void setRowHeaderTextHorizontalAlign(int rowHeaderTextHorizontalAlign) {
		this.rowHeaderTextHorizontalAlign = rowHeaderTextHorizontalAlign;
	}
	
	protected String[] hideColumnsForDisplay;
	
	/**
	 * Returns a list of column names to be hidden when displaying
	 * the table on a report or in NLView.
	 * @return The column names to hide on display.
	 */
	public String[] getHideColumnsForDisplay() {
		return hideColumnsForDisplay;
	}
	
	/**
	 * Sets a list of column names to be hidden when displaying the
	 * table on a report or in NLView.
	 * @param hideColumnsForDisplay The column names to set.
	 */
	public void setHideColumnsForDisplay(String[] hideColumnsForDisplay) {
		this.hideColumnsForDisplay = hideColumnsForDisplay;
	}
	
	/**
	 * Returns a flag indicating whether column columnName has been
	 * specified to be hidden for display.
	 * @param columnName The column name to check against the list
	 * of columns to hide.
	 * @return The value of the hidden flag.
	 */
	public boolean isColumnHidden(String columnName) {
		// A null list or name means nothing is hidden. Null entries are skipped, and names compare
		// trimmed and case-insensitive.
		if (hideColumnsForDisplay == null || columnName == null) return false;
		for (String hideColumn: hideColumnsForDisplay) {
			if (hideColumn != null && hideColumn.trim().equalsIgnoreCase(columnName.trim())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns a list of filtered matrix table column indices for display
	 * on a report or in NLView.
	 * @return The array of column indices for display.
	 */
	public int[] getDisplayColumns() {
		MatrixSource src = getSource();
		if (src == null)  return new int[0];
		ArrayList<Integer> columns = new ArrayList<Integer>();
		for (int col=0; col<src.getColumnCount(); col++) {
			// These are source column indices. A column is dropped when the source marks it
			// non-display or it is hidden by name.
			if (src.isDisplayColumn(col) && !isColumnHidden(src.getColumnName(col))) {
				columns.add(Integer.valueOf(col));
			}
		}
		int[] retval = new int[columns.size()];
		for (int i=0; i<retval.length; i++) retval[i] = columns.get(i).intValue();
		return retval;
	}
	
	/**
	 * Transient caches are not serialized. Source and colour mappers rebuild lazily, and the row
	 * map rebuilds on the next updateView.
	 */
	private transient MatrixSource source;
	private transient int[] rowMap;
	private transient HashMap<Integer,StringColorMapper> stringColorMappers;
	private transient HashMap<Integer,NumberColorMapper> numberColorMappers;
	
	/**
	 * Trigger input method to process and rebuild the filtered matrix.
	 * @param context The current simulation TriggerContext.
	 * @throws Exception An Exception is thrown if anything goes wrong in the update.
	 */
	public void triggerIn(TriggerContext context) throws Exception {
		updateView();
		// Output 0 is "Continue". It fires only if updateView returned without throwing.
		getTriggerOutputs()[0].processTrigger(this, context);
	}

	/**
     * Updates the filtered view based on the filter and sorting criteria.
	 * @throws Exception An Exception is thrown if anything goes wrong in the update.
	 */
    public synchronized void updateView() throws Exception {
        MatrixSource src = getSource();
        if (src == null) {
            // No source gives an empty view rather than a null map.
            rowMap = NO_ROWS;
            return;
        }
        // Filter columns are resolved and filters prepared once per rebuild, before the row loop,
        // not once per row.
        int[] filterColumns = getFilterColumns(src);
        prepareFilters();

        int sourceRows = src.getRowCount();
        ArrayList<Integer> keptRows = new ArrayList<Integer>(sourceRows);
        for (int row=0; row<sourceRows; row++) {
            if (isRowIncluded(src, filterColumns, row)) {
                keptRows.add(Integer.valueOf(row));
            }
        }
        // Sorting runs after filtering, so only the kept rows are compared.
        sortRows(src, keptRows);
        int[] map = new int[keptRows.size()];
        for (int i=0; i<map.length; i++) {
            map[i] = keptRows.get(i).intValue();
        }
        // The map is built in a local array and assigned in one step. If a filter or sort throws
        // part way, the previous rowMap is left in place.
        rowMap = map;
    }

    private int[] getFilterColumns(MatrixSource src) {
        if (filters == null) return new int[0];
        int[] filterColumns = new int[filters.length];
        for (int i=0; i<filters.length; i++) {
            // This array runs parallel to filters. It holds -1 for a null filter or a column name
            // the source does not have.
            filterColumns[i] = filters[i] == null ? -1 : src.getColumnIndex(filters[i].getColumnName());
        }
        return filterColumns;
    }

    private void prepareFilters() throws Exception {
        if (filters == null) return;
        for (Filter filter: filters) {
            if (filter != null) {
                filter.prepare(getDesign());
            }
        }
    }

    private boolean isRowIncluded(MatrixSource src, int[] filterColumns, int row) throws Exception {
        // With no filters, every source row is kept.
        if (filters == null || filters.length == 0) return true;
        boolean anyEvaluated = false;
        for (int i=0; i<filters.length; i++) {
            // A null filter, or one whose column name is not found in the source (index -1), is
            // skipped. It neither keeps nor drops the row.
            if (filters[i] == null || filterColumns[i] < 0) {
                continue;
            }
            anyEvaluated = true;
            boolean accepted = filters[i].accept(src, filterColumns[i], row);
            if (matchAllFilters && !accepted) {
                return false;
            }
            if (!matchAllFilters && accepted) {
                return true;
            }
        }
        // Reaching this point in match-all mode means no evaluated filter rejected the row, so the
        // row is kept. In match-any mode it means no filter accepted it, so the row is dropped,
        // unless no filter could be evaluated at all. For example, two filters whose columns are
        // both missing from the source keep every row in either mode.
        return matchAllFilters || !anyEvaluated;
    }

    private void sortRows(MatrixSource src, ArrayList<Integer> rows) {
        if (sorts == null || sorts.length == 0) return;
        int[] sortColumns = new int[sorts.length];
        boolean anyColumn = false;
        for (int i=0; i<sorts.length; i++) {
            sortColumns[i] = sorts[i] == null ? -1 : src.getColumnIndex(sorts[i].getColumnName());
            anyColumn = anyColumn || sortColumns[i] >= 0;
        }
        // If no sort names a column in the source, the kept rows stay in source order.
        if (!anyColumn) return;
        // ArrayList.sort is stable, so rows that compare equal on every sort column keep their
        // source order. Sorts are applied in list order, and the first non-zero result decides. A
        // sort is only called when its column resolved, which also means it is non-null.
        rows.sort((left,right) -> {
            int rowA = left.intValue();
            int rowB = right.intValue();
            for (int i=0; i<sorts.length; i++) {
                if (sortColumns[i] >= 0) {
                    int result = sorts[i].compare(src, sortColumns[i], rowA, rowB);
                    if (result != 0) {
                        return result;
                    }
                }
            }
            return 0;
        });
    }
	
    /**
     * Any change that can alter which rows are kept drops the cached source and row map, and the
     * filters' resolved variables. Until updateView runs again, the view reads as empty.
     */
    private void clearView() {
    	source = null;
    	rowMap = null;
    	if (filters != null) {
    		for (Filter filter : filters) {
    			if (filter != null) {
    				filter.clearResolvedVariables();
    			}
    		}
    	}
    }
	
    /**
     * Called when design-time variables have been changed, added, or removed.
     * 
     * Clears the cached source, the filtered view and the resolved filter variables.
     */
	public void updateDesignVariables() {
        clearView();
	}

	/**
	 * Called when entering runtime mode and builds the initial view of
	 * the filtered matrix.
	 */
	@Override
	public void applicationStarting() throws Exception {
		// The view is cleared before rebuilding, so a failed rebuild leaves an empty view. The
		// error is only logged, so application start continues.
		clearView();
		try {
			updateView();
		} catch (Exception ex) {
			GriffinLogger.error("Error building the initial view for "+getName(), ex);
		}
	}
	
	/**
	 * Returns the underlying source matrix data interface.
	 * @return The source matrix data interface.
	 */
	public MatrixSource getSource() {
		// The source is cached until clearView. A blank name, a missing design or an unknown
		// component returns null without caching, so later calls try the lookup again.
		if (source != null) return source;
		if (sourceMatrix == null || sourceMatrix.trim().isEmpty() || getDesign() == null) {
			return null;
		}
		// The name is trimmed before lookup, so surrounding spaces in the configured name do not
		// matter.
		DesignComponent component = getDesign().getComponentFromName(sourceMatrix.trim());
		if (component == null) return null;
		source = MatrixSource.create(component.getGAppBean());
		return source;
	}
	
	/**
	 * Returns the column count in the source Matrix or MixedMatrix component.
	 * @return The column count in the source component.
	 */
	public int getColumnCount() {
		MatrixSource src = getSource();
		return src == null ? 0 : src.getColumnCount();
	}
	
	/**
	 * Returns the number of rows in the filtered view.
	 * @return The filtered row count.
	 */
	public int getFilteredRowCount() {
		return getRowMap().length;
	}
	
    public int[] getRowMap() {
        // The field is read once into a local, so the null check and the returned value refer to
        // the same array even if clearView or updateView replaces the field meanwhile. The live
        // array is returned, not a copy, so writing into it changes the view.
        int[] map = rowMap;
        return map == null ? NO_ROWS : map;
    }

    /**
     * Maps a filtered row index to its source row. Any index throws while the view is empty or
     * cleared.
     */
    public int getSourceRow(int row) throws Exception {
        int[] map = getRowMap();
        if (row < 0 || row >= map.length) {
            throw new Exception("Row index " + row + " is outside the " + map.length + " rows of " + getName());
        }
        return map[row];
    }
	
	/**
	 * Returns the filtered row name array.
	 * @return The filtered row name array.
	 */
	public String[] getFilteredRowNames() {
		MatrixSource src = getSource();
		int[] map = getRowMap();
		String[] retval = new String[map.length];
		for (int i=0; i<retval.length; i++) {
			// With no source, every name is an empty string.
			retval[i] = src == null ? "" : src.getRowName(map[i]);
		}
		return retval;
	}
	
    /**
     * Returns the row name for the filtered row.
     * @param row The filtered row index.
     * @return The mapped source row name.
     * @throws Exception An exception is thrown if anything goes wrong.
     */
    public String getFilteredRowName(int row) throws Exception {
        MatrixSource src = requireSource();
        return src.getRowName(getSourceRow(row));
    }

    /**
     * Returns the filtered cell values for a column.
     * @param colIndex The column index.
     * @return The filtered column data array.
     * @throws Exception An Exception is thrown if anything goes wrong.
     */
    public Data[] getColumnData(int colIndex) throws Exception {
        MatrixSource src = requireSource();
        requireColumn(src, colIndex);
        int[] map = getRowMap();
        Data[] retval = new Data[map.length];
        for (int i=0; i<retval.length; i++) {
            Data cell = src.getCellData(colIndex, map[i]);
            // Null cells are replaced by an empty Data, so the returned array has no null entries.
            retval[i] = (cell == null) ? new Data() : cell;
        }
        return retval;
    }

    /**
     * Sets the filtered cell values for a column.
     * @param colIndex The column index.
     * @param values The filtered cell values to set.
     * @throws Exception An Exception is thrown if anything goes wrong.
     */
    public void setColumnData(int colIndex, Data[] values) throws Exception {
        MatrixSource src = requireSource();
        requireColumn(src, colIndex);
        int[] map = getRowMap();
        // Only min(values.length, filtered rows) entries are written. For example, 3 values over 5
        // filtered rows write rows 0 to 2 and leave rows 3 and 4 unchanged. Extra values are
        // ignored. Writes go through to the mapped source rows.
        for (int i=0; i<values.length && i<map.length; i++) {
            src.setCellData(colIndex, map[i], values[i]);
        }
    }

    /**
     * Returns the filtered string values for a column.
     * @param colIndex The column index.
     * @return The filtered column string data array.
     * @throws Exception An Exception is thrown if anything goes wrong.
     */
    public String[] getColumnStringData(int colIndex) throws Exception {
        MatrixSource src = requireSource();
        requireColumn(src, colIndex);
        int[] map = getRowMap();
        String[] retval = new String[map.length];
        for (int i=0; i<retval.length; i++) {
            retval[i] = src.getCellStringValue(colIndex, map[i]);
        }
        return retval;
    }

    /**
     * Sets the filtered string values for a column.
     * @param colIndex The column index.
     * @param values The filtered string values to set.
     * @throws Exception An Exception is thrown if anything goes wrong.
     */
    public void setColumnStringData(int colIndex, String[] values) throws Exception {
        MatrixSource src = requireSource();
        requireColumn(src, colIndex);
        int[] map = getRowMap();
        for (int i=0; i<values.length && i<map.length; i++) {
            src.setCellStringValue(colIndex, map[i], values[i]);
        }
    }

    /**
     * Returns one filtered cell value.
     * @param colIndex The column index.
     * @param row The filtered row index.
     * @return The mapped cell value.
     * @throws Exception An Exception is thrown if anything goes wrong.
     */
    public Data getCellData(int colIndex, int row) throws Exception {
        MatrixSource src = requireSource();
        requireColumn(src, colIndex);
        return src.getCellData(colIndex, getSourceRow(row));
    }

    /**
     * Sets one filtered cell value.
     * @param colIndex The column index.
     * @param row The filtered row index.
     * @param value The cell value to set.
     * @throws Exception An Exception is thrown if anything goes wrong.
     */
    public void setCellData(int colIndex, int row, Data value) throws Exception {
        MatrixSource src = requireSource();
        requireColumn(src, colIndex);
        src.setCellData(colIndex, getSourceRow(row), value);
    }

    /**
     * Returns one filtered string cell value.
     * @param colIndex The column index.
     * @param row The filtered row index.
     * @return The mapped string value.
     * @throws Exception An Exception is thrown if anything goes wrong.
     */
    public String getCellStringValue(int colIndex, int row) throws Exception {
        MatrixSource src = requireSource();
        requireColumn(src, colIndex);
        return src.getCellStringValue(colIndex, getSourceRow(row));
    }

    /**
     * Sets one filtered string cell value.
     * @param colIndex The column index.
     * @param row The filtered row index.
     * @param value The string value to set.
     * @throws Exception An Exception is thrown if anything goes wrong.
     */
    public void setCellStringValue(int colIndex, int row, String value) throws Exception {
        MatrixSource src = requireSource();
        requireColumn(src, colIndex);
        src.setCellStringValue(colIndex, getSourceRow(row), value);
    }

    /**
     * Sets one filtered cell status value.
     * @param colIndex The column index.
     * @param row The filtered row index.
     * @param status The status value to set.
     * @throws Exception An Exception is thrown if anything goes wrong.
     */
    public void setCellStatus(int colIndex, int row, int status) throws Exception {
        MatrixSource src = requireSource();
        requireColumn(src, colIndex);
        src.setCellStatus(colIndex, getSourceRow(row), status);
    }

    /**
     * Returns all filtered values by column.
     * @return The filtered data array as [column][row].
     * @throws Exception An Exception is thrown if anything goes wrong.
     */
    public Data[][] getFilteredData() throws Exception {
        MatrixSource src = requireSource();
        // The result is laid out as [column][row] and covers every source column, including
        // non-display and hidden ones.
        Data[][] retval = new Data[src.getColumnCount()][];
        for (int i=0; i<retval.length; i++) {
            retval[i] = getColumnData(i);
        }
        return retval;
    }

    /**
     * Sets all filtered values by column.
     * @param values The filtered data array as [column][row].
     * @throws Exception An Exception is thrown if anything goes wrong.
     */
    public void setFilteredData(Data[][] values) throws Exception {
        MatrixSource src = requireSource();
        // Columns beyond the source's column count are ignored, and null columns are left
        // unchanged.
        for (int i=0; i<values.length && i<src.getColumnCount(); i++) {
            if (values[i] != null) {
                setColumnData(i, values[i]);
            }
        }
    }

    private MatrixSource requireSource() throws Exception {
        MatrixSource src = getSource();
        if (src == null) {
            throw new Exception(getName() + " has no source Matrix or MixedMatrix named " + sourceMatrix);
        }
        return src;
    }

    private void requireColumn(MatrixSource src, int colIndex) throws Exception {
        if (colIndex < 0 || colIndex >= src.getColumnCount()) {
            throw new Exception("Column index " + colIndex + " is outside the " + src.getColumnCount() + " columns of " + getName());
        }
    }

    private int getColumnIndex(String columnName) {
        MatrixSource src = getSource();
        return src == null ? -1 : src.getColumnIndex(columnName);
    }

    private boolean isStringColumn(int colIndex) {
        MatrixSource src = getSource();
        return src != null && colIndex >= 0 && src.isStringColumn(colIndex);
    }

    /**
     * Returns true since this component generates design-time
     * number variables.
     * @return true 
     */
	public boolean hasNumberDesignVariables() {
		return true;
	}
	
    /**
     * Returns true since this component generates design-time
     * string variables.
     * @return true 
     */
	public boolean hasStringDesignVariables() {
		return true;
	}
	
	/**
	 * Returns an array of design-time number constant variable names
	 * for this component.
	 * @param moduleAncestorPath The dot-delimited module ancestor path of the
	 * module in which this component is directly or indirectly contained.
	 * @return The column and row count variable names, or an empty array
	 * when a module ancestor path is given.
	 */
	public String[] getNumberVariableNames(String moduleAncestorPath) {
		// Variables are only listed when the module ancestor path is null or blank.
		if (moduleAncestorPath != null && !moduleAncestorPath.trim().isEmpty()) return new String[0];
		return new String[] { NUM_COLS_VARIABLE_NAME, NUM_ROWS_VARIABLE_NAME };
	}

	/**
	 * Returns an array of design-time string constant variable names
	 * for this component.
	 * @param moduleAncestorPath The dot-delimited module ancestor path of the
	 * module in which this component is directly or indirectly contained.
	 * @return An empty array since string constant variables are not
	 * defined by default.
	 */
	public String[] getStringVariableNames(String moduleAncestorPath) {
		return new String[0];
	}

	/**
     * Returns an array of number array variable names for the component.
     * @param moduleAncestorPath The dot-delimited module ancestor path of the
     * module in which this component is directly or indirectly contained.
     * @return The array of number array variable names available for the component.
     */
	public String[] getNumberArrayVariableNames(String moduleAncestorPath) {
		if (moduleAncestorPath != null && !moduleAncestorPath.trim().isEmpty()) return new String[0];
        MatrixSource src = getSource();
        if (src == null) return new String[0];
        ArrayList<String> names = new ArrayList<String>();
        for (int i=0; i<src.getColumnCount(); i++) {
            // Numeric columns become number array variables named after the column. String columns
            // are listed as string arrays below.
            if (!src.isStringColumn(i)) {
                names.add(src.getColumnName(i));
            }
        }
        return names.toArray(new String[names.size()]);
	}

	/**
     * Returns an array of string array variable names for the component.
     * @param moduleAncestorPath The dot-delimited module ancestor path of the
     * module in which this component is directly or indirectly contained.
     * @return The array of string array variable names available for the component.
     */
	public String[] getStringArrayVariableNames(String moduleAncestorPath) {
		if (moduleAncestorPath != null && !moduleAncestorPath.trim().isEmpty()) return new String[0];
        ArrayList<String> names = new ArrayList<String>();
        // RowNames is always offered, even before a source is found.
        names.add(ROW_NAMES_VARIABLE_NAME);
        MatrixSource src = getSource();
        if (src != null) {
            for (int i=0; i<src.getColumnCount(); i++) {
                if (src.isStringColumn(i)) {
                    names.add(src.getColumnName(i));
                }
            }
        }
        return names.toArray(new String[names.size()]);
	}

	/**
     * Returns an array of number matrix variable names for the component.
     * @param moduleAncestorPath The dot-delimited module ancestor path of the
     * module in which this component is directly or indirectly contained.
     * @return The array of number matrix variable names available for the component.
     */
	public String[] getNumberMatrixVariableNames(String moduleAncestorPath) {
		if (moduleAncestorPath != null && !moduleAncestorPath.trim().isEmpty()) return new String[0];
		return new String[] { VALUES_VARIABLE_NAME };
	}

	/**
     * Returns an array of string matrix variable names for the component.
     * @param moduleAncestorPath The dot-delimited module ancestor path of the
     * module in which this component is directly or indirectly contained.
     * @return The array of string matrix variable names available for the component.
     */
	public String[] getStringMatrixVariableNames(String moduleAncestorPath) {
		// The same "Values" name serves as both the number and the string matrix.
		return getNumberMatrixVariableNames(moduleAncestorPath);
	}
	
	/**
     * Returns a flag indicating whether varName is a valid number variable.
     * @param varName The variable name.
     * @return True if varName is a valid number variable.
     */
    @Override
    public boolean isValidNumberVariable(String varName) {
        // A name is valid exactly when resolving it does not throw.
        try {
            resolveNumberVariable(varName);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

	/**
     * Returns a flag indicating whether varName is a valid string variable.
     * @param varName The variable name.
     * @return True if varName is a valid string variable.
     */
    @Override
    public boolean isValidStringVariable(String varName) {
        try {
            resolveStringVariable(varName);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Returns a flag indicating whether varName is a valid number array variable.
     * @param varName The variable name.
     * @return True if varName is a valid number array variable.
     */
    public boolean isValidNumberArrayVariable(String varName) {
        int colIndex = getColumnIndex(varName);
        return colIndex >= 0 && !isStringColumn(colIndex);
    }

	/**
     * Returns a flag indicating whether varName is a valid string array variable.
     * @param varName The variable name.
     * @return True if varName is a valid string array variable.
     */
    public boolean isValidStringArrayVariable(String varName) {
        // RowNames is matched trimmed and case-insensitive.
        if (varName.trim().equalsIgnoreCase(ROW_NAMES_VARIABLE_NAME)) {
            return true;
        }
        int colIndex = getColumnIndex(varName);
        return colIndex >= 0 && isStringColumn(colIndex);
    }

	/**
     * Returns a flag indicating whether varName is a valid number matrix variable.
     * @param varName The variable name.
     * @return True if varName is a valid number matrix variable.
     */
    public boolean isValidNumberMatrixVariable(String varName) {
        return varName.trim().equalsIgnoreCase(VALUES_VARIABLE_NAME);
    }

	/**
     * Returns a flag indicating whether varName is a valid string matrix variable.
     * @param varName The variable name.
     * @return True if varName is a valid string matrix variable.
     */
    public boolean isValidStringMatrixVariable(String varName) {
        return isValidNumberMatrixVariable(varName);
    }

	/**
     * Returns the size of a number array variable.
     * @param variable The variable name.
     * @return The size of the number array.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable does not refer to a valid number array.
     */
    public int getNumberArrayVariableSize(String variable) throws Exception {
        // "Values" reports the column count, and a valid column name reports the filtered row
        // count. Any other name gives 0 rather than an exception.
        if (variable.trim().equalsIgnoreCase(VALUES_VARIABLE_NAME)) {
            return getColumnCount();
        }
        return isValidNumberArrayVariable(variable) ? getFilteredRowCount() : 0;
    }

	/**
     * Returns the size of a string array variable.
     * @param variable The variable name.
     * @return The size of the string array.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable does not refer to a valid string array.
     */
    public int getStringArrayVariableSize(String variable) throws Exception {
        if (variable.trim().equalsIgnoreCase(VALUES_VARIABLE_NAME)) {
            return getColumnCount();
        }
        return isValidStringArrayVariable(variable) ? getFilteredRowCount() : 0;
    }

	/**
     * Returns the value of a number array variable.
     * @param variable The variable name.
     * @return The Data array value of the variable.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as the variable does not refer to a valid number array.
     */
    public Data[] getNumberArrayVariableValue(String variable) throws Exception {
        int colIndex = getColumnIndex(variable);
        if (colIndex < 0 || isStringColumn(colIndex)) {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        }
        return getColumnData(colIndex);
    }

	/**
     * Sets the value of a number array variable.
     * @param variable The variable name.
     * @param val The value to set.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as the variable does not refer to a valid number array.
     */
    public void setNumberArrayVariableValue(String variable, Data[] val) throws Exception {
        int colIndex = getColumnIndex(variable);
        if (colIndex < 0 || isStringColumn(colIndex)) {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        }
        setColumnData(colIndex, val);
    }

	/**
     * Returns the value of a string array variable.
     * @param variable The variable name.
     * @return The string array value of the variable.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as the variable does not refer to a valid string array.
     */
    public String[] getStringArrayVariableValue(String variable) throws Exception {
        if (variable.trim().equalsIgnoreCase(ROW_NAMES_VARIABLE_NAME)) {
            return getFilteredRowNames();
        }
        // Any source column is accepted here, numeric or string, and is returned through its
        // string values.
        int colIndex = getColumnIndex(variable);
        if (colIndex < 0) {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        }
        return getColumnStringData(colIndex);
    }

	/**
     * Sets the value of a string array variable.
     * @param variable The variable name.
     * @param val The value to set.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as the variable does not refer to a valid string array.
     */
    public void setStringArrayVariableValue(String variable, String[] val) throws Exception {
        int colIndex = getColumnIndex(variable);
        if (colIndex < 0) {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        }
        setColumnStringData(colIndex, val);
    }

	/**
     * Returns the value of a design-time or non-array data type number variable.
     * @param variable The variable name.
     * @return The Data value of the variable.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid number variable.
     */
    public Data getNumberVariableValue(String variable) throws Exception {
        return resolveNumberVariable(variable).getNumberValue();
    }

	/**
     * Returns the status of a design-time or non-array data type number variable.
     * @param variable The variable name.
     * @return The status of the Data value of the variable.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid number variable.
     */
    public int getNumberVariableStatus(String variable) throws Exception {
        return resolveNumberVariable(variable).getStatus();
    }

	/**
     * Sets the value of a design-time or non-array data type number variable.
     * @param variable The variable name.
     * @param val The value to set.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid number variable.
     */
    @Override
    public void setNumberVariableValue(String variable, Data val) throws Exception {
        resolveNumberVariable(variable).setNumberValue(val);
    }

	/**
     * Sets the status of a design-time or non-array data type number variable.
     * @param variable The variable name.
     * @param status The status flag to set.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid number variable.
     */
    public void setNumberVariableStatus(String variable, int status) throws Exception {
        resolveNumberVariable(variable).setStatus(status);
    }

	/**
     * Sets the value of a design-time or non-array data type string variable.
     * @param variable The variable name.
     * @param val The value to set.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid string variable.
     */
    @Override
    public void setStringVariableValue(String variable, String val) throws Exception {
        resolveStringVariable(variable).setStringValue(val);
    }

	/**
     * Returns the value of a design-time or non-array data type string variable.
     * @param variable The variable name.
     * @return The string value of the variable.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid string variable.
     */
    public String getStringVariableValue(String variable) throws Exception {
        // Checks run in order: string array (including RowNames), number array, single string
        // cell, single number. Array forms are joined with ", ", so {"a","b","c"} gives "a, b, c"
        // and an empty array gives "".
        if (isValidStringArrayVariable(variable)) {
            return join(getStringArrayVariableValue(variable));
        }
        if (isValidNumberArrayVariable(variable)) {
            Data[] values = getNumberArrayVariableValue(variable);
            String[] text = new String[values.length];
            for (int i=0; i<values.length; i++) {
                // values[i] is never null here, because getColumnData substitutes an empty Data
                // for null cells.
                text[i] = TextUtils.FormatDouble(values[i].getDoubleValue());
            }
            return join(text);
        }
        if (isValidStringVariable(variable)) {
            return resolveStringVariable(variable).getStringValue();
        }
        if (isValidNumberVariable(variable)) {
            return TextUtils.FormatDouble(getNumberVariableValue(variable).getDoubleValue());
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

	private static String join(String[] values) {
        StringBuilder builder = new StringBuilder();
        for (int i=0; i<values.length; i++) {
            builder.append(values[i]);
            if (i < values.length-1) {
                builder.append(", ");
            }
        }
        return builder.toString();
	}

	/**
     * Creates a number variable object that may subsequently be used in a 
     * fast resolved access to an Attribute value or status flag.
     * @param variable The variable name.
     * @return The number variable object.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid number variable.
     */
    public IResolvedNumberVariable resolveNumberVariable(String variable) throws Exception {
        // The count variables take no subscripts and are matched before subscript parsing. Every
        // other number variable must carry at least one subscript, so a bare column name is not a
        // valid number variable.
        if (variable.trim().equalsIgnoreCase(NUM_COLS_VARIABLE_NAME)) {
            return new ResolvedFilteredMatrixSizeVariable(name + "." + variable, this, true);
        }
        if (variable.trim().equalsIgnoreCase(NUM_ROWS_VARIABLE_NAME)) {
            return new ResolvedFilteredMatrixSizeVariable(name + "." + variable, this, false);
        }
        String[] arraySubscripts = TextUtils.GetArraySubscripts(variable);
        if (arraySubscripts.length == 0) {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        }
        String arrayName = variable.substring(0, variable.indexOf("[")).trim();
        ResolvedFilteredMatrixCellVariable retval = new ResolvedFilteredMatrixCellVariable(name + "." + variable, this);
        // Values[c][r] resolves both subscripts as design number variables, so the column is
        // chosen at runtime and its type is not checked here. With only one subscript, "Values" is
        // looked up as an ordinary column name instead.
        if (arrayName.equalsIgnoreCase(VALUES_VARIABLE_NAME) && arraySubscripts.length > 1) {
            retval.setColumnIndexVariable(requireDesign().resolveNumberVariable(arraySubscripts[0]));
            retval.setRowIndexVariable(requireDesign().resolveNumberVariable(arraySubscripts[1]));
        } else {
            // With no source the index is -1, so every column-form variable is invalid.
            int colIndex = getColumnIndex(arrayName);
            if (colIndex < 0) {
                throw new Exception("Invalid variable " + getName() + "." + variable);
            } else if (isStringColumn(colIndex)) {
                throw new Exception("Invalid variable " + variable + ", variable is a string variable");
            } else {
                // Column form name[r]: the column is fixed now, and the row comes from the first
                // subscript. Any further subscripts are not used.
                retval.setColumnIndex(colIndex);
                retval.setRowIndexVariable(requireDesign().resolveNumberVariable(arraySubscripts[0]));
            }
        }
        return retval;
    }

	/**
     * Creates a string variable object that may subsequently be used in a 
     * fast resolved access to an Attribute value.
     * @param variable The variable name.
     * @return The string variable object.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid string variable.
     */
    public IResolvedStringVariable resolveStringVariable(String variable) throws Exception {
        String[] arraySubscripts = TextUtils.GetArraySubscripts(variable);
        if (arraySubscripts.length == 0) {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        }
        String arrayName = variable.substring(0, variable.indexOf("[")).trim();
        if (arrayName.equalsIgnoreCase(ROW_NAMES_VARIABLE_NAME)) {
            ResolvedFilteredMatrixRowNameVariable rowName = new ResolvedFilteredMatrixRowNameVariable(name + "." + variable, this);
            // RowNames[r] takes its row from the first subscript.
            rowName.setRowIndexVariable(requireDesign().resolveNumberVariable(arraySubscripts[0]));
            return rowName;
        }
        ResolvedFilteredMatrixCellVariable retval = new ResolvedFilteredMatrixCellVariable(name + "." + variable, this);
        if (arrayName.equalsIgnoreCase(VALUES_VARIABLE_NAME) && arraySubscripts.length > 1) {
            retval.setColumnIndexVariable(requireDesign().resolveNumberVariable(arraySubscripts[0]));
            retval.setRowIndexVariable(requireDesign().resolveNumberVariable(arraySubscripts[1]));
        } else {
            int colIndex = getColumnIndex(arrayName);
            if (colIndex < 0) {
                throw new Exception("Invalid variable " + getName() + "." + variable);
            } else if (!isStringColumn(colIndex)) {
                throw new Exception("Invalid string variable " + variable + ", variable is a numeric variable");
            } else {
                retval.setColumnIndex(colIndex);
                retval.setRowIndexVariable(requireDesign().resolveNumberVariable(arraySubscripts[0]));
            }
        }
        return retval;
    }

	/**
     * Creates a number array variable object that may subsequently be used in a 
     * fast resolved access to Attribute array values.
     * @param variable The variable name.
     * @return The number array variable object.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid number array variable.
     */
    public IResolvedNumberArrayVariable resolveNumberArrayVariable(String variable) throws Exception {
        int colIndex = getColumnIndex(variable);
        if (colIndex < 0) {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        }
        if (isStringColumn(colIndex)) {
            throw new Exception("Filtered Matrix column variable " + getName() + "." + variable + " of string type is used as a number array");
        }
        // The column index is fixed when the variable is resolved.
        return new ResolvedFilteredMatrixColumnVariable(name + "." + variable, this, colIndex);
    }

	/**
     * Creates a string array variable object that may subsequently be used in a 
     * fast resolved access to Attribute string array values.
     * @param variable The variable name.
     * @return The string array variable object.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid string array variable.
     */
    public IResolvedStringArrayVariable resolveStringArrayVariable(String variable) throws Exception {
        if (variable.trim().equalsIgnoreCase(ROW_NAMES_VARIABLE_NAME)) {
            return new ResolvedFilteredMatrixRowNamesVariable(name + "." + variable, this);
        }
        int colIndex = getColumnIndex(variable);
        if (colIndex < 0) {
            throw new Exception("Invalid variable " + getName() + "." + variable);
        }
        if (!isStringColumn(colIndex)) {
            throw new Exception("Filtered Matrix column variable " + getName() + "." + variable + " of numeric type is used as a string array");
        }
        return new ResolvedFilteredMatrixColumnStringArray(name + "." + variable, this, colIndex);
    }

	/**
     * Creates a number matrix variable object that may subsequently be used in a 
     * fast resolved access to Attribute values and the Random Variable mapping. 
     * @param variable The variable name.
     * @return The number matrix variable object.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid number matrix variable.
     */
    public IResolvedNumberMatrixVariable resolveNumberMatrixVariable(String variable) throws Exception {
        if (isValidNumberMatrixVariable(variable)) {
            return new ResolvedFilteredMatrixVariable(name + "." + variable, this);
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

	/**
     * Creates a string matrix variable object that may subsequently be used in a 
     * fast resolved access to Attribute string values and the Random Variable mapping. 
     * @param variable The variable name.
     * @return The string matrix variable object.
     * @throws Exception An Exception is thrown if anything goes wrong such
     * as variable is not a valid string matrix variable.
     */
    public IResolvedStringMatrixVariable resolveStringMatrixVariable(String variable) throws Exception {
        if (isValidStringMatrixVariable(variable)) {
            return new ResolvedFilteredMatrixVariable(name + "." + variable, this);
        }
        throw new Exception("Invalid variable " + getName() + "." + variable);
    }

	private Design requireDesign() throws Exception {
		Design design = getDesign();
		if (design == null) {
			throw new Exception("Component " + getName() + " does not belong to a design yet");
		}
		return design;
	}

	/**
     * Returns an alias for a Values[column][row] variable that refers to the
     * source column by name, using the live value of the column subscript.
     * @param liveData The runtime data coordinator.
     * @param varName The variable name to be aliased.
     * @return The aliased variable name in columnName[row] format, or null if
     * the variable cannot be aliased.
	 */
	public String resolveVariableAlias(IAppLiveData liveData, String varName) {
        if (!varName.contains("[")) {
            return null;
        }
        String arrayName = varName.substring(0, varName.indexOf("[")).trim();
        String[] arraySubscripts = TextUtils.GetArraySubscripts(varName);
        if (arrayName.equalsIgnoreCase(VALUES_VARIABLE_NAME) && arraySubscripts.length == 2) {
            Double columnIndex = liveData.getDoubleValue(arraySubscripts[0]);
            if (columnIndex == null) {
                return null;
            }
            MatrixSource src = getSource();
            // An out-of-range or unavailable column gives no alias rather than an exception.
            if (src == null || columnIndex.intValue() < 0 || columnIndex.intValue() >= src.getColumnCount()) {
                return null;
            }
            // The column subscript is replaced by the live column's name, and the row subscript
            // text is kept as written. For example, a live value of 2.0 for the column subscript
            // with source column 2 named Cost gives "Cost[r]". intValue truncates, so 2.7 also
            // selects column 2.
            return src.getColumnName(columnIndex.intValue()) + "[" + arraySubscripts[1] + "]";
        }
        return null;
	}

	/**
	 * Returns the names of the Design Variables of this component that are
	 * always displayed when viewing the NL View of the Design in LiveView.
	 * 
	 * @return An array of Design Variables
	 */
	public String[] getLiveDisplayVariableNames() {
		return new String[] { getName()+"."+NUM_ROWS_VARIABLE_NAME };
	}

    /**
     * Returns a flag indicating if the component is configured and valid.
     * @return The flag indicating if the component is configured.
     */
	public boolean isConfigured() {
        MatrixSource src = getSource();
        // A source with no columns counts as not configured.
        if (src == null || src.getColumnCount() < 1) return false;
        if (filters != null) {
            for (Filter filter: filters) {
                // Unlike updateView, which skips null filters and unresolved columns, any such
                // filter or sort makes the component count as not configured.
                if (filter == null || src.getColumnIndex(filter.getColumnName()) < 0) return false;
                if (!filter.isCompareValueValid(getDesign())) return false;
            }
        }
        if (sorts != null) {
            for (Sort sort: sorts) {
                if (sort == null || src.getColumnIndex(sort.getColumnName()) < 0) return false;
            }
        }
		return true;
	}

	/**
	 * Gets the names of Design Variables referenced by this Block
	 * 
	 * @return An array of Design Variable names, null if no variables referenced.
	 */
	public String[] getReferencedVariables() {
		// Returns null when there is no filter array, but an empty array when filters exist and
		// none has a compare variable.
		if (filters == null) return null;
        ArrayList<String> variables = new ArrayList<String>();
        for (Filter filter: filters) {
            if (filter != null && filter.getCompareVariable() != null) {
                variables.add(filter.getCompareVariable());
            }
        }
		return variables.toArray(new String[variables.size()]);
	}
    
	/**
	 * Called when a component name change has occurred for any component
	 * in the design and accommodates any updates necessary for this component. 
	 * @param oldCompName The old component name.
	 * @param newCompName The new component name.
	 */
	@Override
	public void designComponentNameChanged(String oldCompName, String newCompName) {
		// The source name is matched trimmed and case-insensitive, then replaced with the new name
		// exactly as given.
		if (sourceMatrix != null && sourceMatrix.trim().equalsIgnoreCase(oldCompName)) {
			sourceMatrix = newCompName;
		}
		if (filters != null) {
			for (Filter filter: filters) {
				if (filter != null) {
					filter.setCompareVariable(VariableUtilities.updateVariableComponentName(filter.getCompareVariable(), oldCompName, newCompName));
				}
			}
		}
        // Clears the cache because the stored source name may now resolve to a different
        // component.
        clearView();
	}

	/**
	 * Returns an array of keyword strings to use when searching for String values matches
	 * in the diagram view.  Do not include any auto-generated design variable names 
	 * in the list.
	 * @return A keywords string array.
	 */
    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> words = new ArrayList<String>();
        Collections.addAll(words,super.getSearchKeywords());
        words.add(sourceMatrix);
        words.add(displayTitle);
        if (filters != null) {
        	for (Filter filter: filters) {
        		if (filter != null) {
            		words.add(filter.getColumnName());
            		words.add(filter.getCompareVariable());
        		}
        	}
        }
        if (sorts != null) {
        	for (Sort sort: sorts) {
        		if (sort != null) {
        			words.add(sort.getColumnName());
        		}
        	}
        }
        return words.toArray(new String[words.size()]);
    }
    
    /**
     * Compares the configuration of this instance with another instance,
     * ignoring internal state.
     * @param other The other instance to check
     * @return True if the configuration is the same, except for internal state
     * of the instance
     */
	@Override
	public boolean hasSameConfiguration(GAppBean other) {
    	// other must be a FilteredMatrix, otherwise the cast throws ClassCastException.
    	FilteredMatrix oth = (FilteredMatrix)other;
        if (!TextUtils.equals(sourceMatrix,oth.sourceMatrix) ||
                !TextUtils.deepEquals(filters,oth.filters) ||
                !TextUtils.deepEquals(sorts,oth.sorts) ||
                matchAllFilters != oth.matchAllFilters ||
                displayAsTable != oth.displayAsTable ||
                displayRowNames != oth.displayRowNames ||
                !TextUtils.equals(displayTitle,oth.displayTitle) ||
                !TextUtils.equals(rowNameTitle,oth.rowNameTitle) ||
				!TextUtils.deepEquals(hideColumnsForDisplay,oth.hideColumnsForDisplay) ||
				rowHeaderTextHorizontalAlign != oth.rowHeaderTextHorizontalAlign) {
            return false;
        }
    	return super.hasSameConfiguration(other);
	}
    /**
     * Copies transient properties of another instance into this instance.
     * 
     * @param other The other instance
     * @throws Exception Thrown if the configurations do not match well enough
     * to merge the transient properties.
     */
	@Override
	public void copyTransientProperties(GAppBean other) throws Exception {
		// Nothing to do here
	}
    
    /**
     * Returns a flag indicating if the component has a runtime viewing UI w/ a table 
     * that will get included in NLView if this diagram is being viewed.
     * @return The runtime view enabled flag.
     */
	public boolean isRuntimeViewEnabled() {
		// Needs both the flag and at least one visible column, which in turn needs a resolvable
		// source.
		return displayAsTable && getDisplayColumns().length > 0;
	}
	
	/**
	 * Returns the runtime view panel to be launched.
	 * @param liveData The runtime data coordinator.
	 * @param linkListener The link listener passed to the runtime view.
	 * @return A Panel to display at runtime.
	 */
	public RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData liveData, ILinkListener linkListener) {
		return new FilteredMatrixRuntimeUIPanel(this, liveData, linkListener);
	}
	
	public String getDisplayRowNameTitle() {
		// A non-blank title set here overrides the source's row name title.
		if (rowNameTitle != null && !rowNameTitle.trim().isEmpty()) return rowNameTitle;
        MatrixSource src = getSource();
        return src == null ? "" : src.getRowNameTitle();
	}
    
	/**
	 * Returns the number of columns shown on a report or in an NLView table display.
	 * @return The number of columns shown in the report or display.
	 */
    @Override
    public int getNumberOfColumns() {
		// One extra table column for the row names. Table column 0 holds the row names, and table
		// column k holds source column k-1. For example, 3 source columns give 4 table columns.
		// Hidden and non-display columns are still counted here.
		return getColumnCount()+1;
	}

	/**
     * Returns the number of rows shown on a report or NLView table display.
     * @return The row count.
	 */
	@Override
	public int getNumberOfRows() {
		return getFilteredRowCount();
	}

	/**
	 * Returns the column header/name for a column shown in the report or NLView table display.
	 * @param colNumber The index of the column, left to right starting at 0.
	 * @return The column header for the specified column index.
	 */
	@Override
	public String getColumnName(int colNumber) {
		if (colNumber == 0) return getDisplayRowNameTitle();
        MatrixSource src = getSource();
        return src == null ? "" : src.getColumnDisplayHeader(colNumber-1);
	}

	/**
	 * Returns the value of a cell shown in the report or NLView table display.
	 * @param rowNumber The index of the row, top to bottom starting at 0.
	 * @param colNumber The index of the column, left to right starting at 0.
	 * @return The String value of the cell identified by the row and column indices.
	 */
	@Override
	public String getCellValue(int rowNumber, int colNumber) {		
        MatrixSource src = getSource();
        if (src == null) return "";
        int[] map = getRowMap();
        // A row outside the filtered view shows as an empty string rather than throwing.
        if (rowNumber < 0 || rowNumber >= map.length) return "";
        if (colNumber == 0) {
            // Underscores in row names are shown as spaces, so "North_East" displays as "North
            // East".
            return(src.getRowName(map[rowNumber]).replace('_', ' '));
        }
        return src.getFormattedCellValue(colNumber-1, map[rowNumber]);
	}
	
	/**
	 * Mappers are cached per source column index for the life of this object. getSource must be
	 * non-null when this is called.
	 */
	StringColorMapper getStringColorMapper(int column) {
		if (stringColorMappers == null) {
			stringColorMappers = new HashMap<Integer,StringColorMapper>();
		}
		StringColorMapper mapper = stringColorMappers.get(column);
		if (mapper == null) {
			// getStringValueColors is read only when the mapper is first created.
			mapper = new StringColorMapper(getSource().getStringValueColors(column));
			stringColorMappers.put(column,mapper);
		}
		return mapper;
	}
	
	NumberColorMapper getNumberColorMapper(int column) {
		if (numberColorMappers == null) {
			numberColorMappers = new HashMap<Integer, NumberColorMapper>();
		}
		NumberColorMapper mapper = numberColorMappers.get(column);
		if (mapper == null) {
			// getValueColors is read only when the mapper is first created.
			mapper = new NumberColorMapper(getSource().getValueColors(column));
			numberColorMappers.put(column, mapper);
		}
		return mapper;
	}
	
	/**
	 * Returns an optional style definition to apply to a cell in a View.
	 * @param rowNumber The index of the displayed row.
	 * @param colNumber The index of the displayed column.
	 * @param cellValue The String value of the cell.
	 * @return The CSS style for the cell, or null if none.
	 */
	@Override
	public String getCellStyle(int rowNumber, int colNumber, String cellValue) {
        if (colNumber == 0) {
            return null;
        }
        MatrixSource src = getSource();
        if (src == null) {
            return null;
        }
        int colIdx = colNumber-1;
        Color bkgColor = null;
        if (cellValue != null && src.isValueBasedBackgroundColor(colIdx)) {
            if (src.isStringColumn(colIdx)) {
            	bkgColor = getStringColorMapper(colIdx).getStringColor(cellValue);
            } else {
            	double value = Double.NaN;
            	// The cell text is parsed back to a number. Text that Double.parseDouble rejects
            	// leaves NaN, and the row keeps the stripe colour.
            	try { value = Double.parseDouble(cellValue); } catch (NumberFormatException ignore) { }
            	if (!Double.isNaN(value)) {
            		bkgColor = getNumberColorMapper(colIdx).getNumberColor(value);
            	}
            }
        }
        if (bkgColor == null) {
        	// When no value-based colour applies, rows alternate: even display rows white, odd
        	// rows light grey (230,230,230).
        	bkgColor = rowNumber % 2 == 1 ? new Color(230,230,230) : Color.white;
        }
        // The text colour is derived from the background so it stays readable on value-based
        // colours.
        Color fgColor = GuiUtilities.getTextForeground(bkgColor);
        return "background: "+GuiUtilities.toHTMLColorCode(bkgColor)+"; color: "+GuiUtilities.toHTMLColorCode(fgColor);
	}

}
