/*
 * Defines a table component whose rows hold one variable expression per column, while column
 * descriptors decide how each cell is rendered. At runtime getCellValue resolves a cell's
 * expression through the design, caches the resolved variable or link tokens for that cell, and
 * formats the result by column type. getCellStyle then picks a background from value-based color
 * mappers or alternating row shading and derives a readable foreground. readResolve converts
 * instances saved with the older editable-flag and first-row-header layout into column
 * descriptors. The same rows and columns also feed configuration checks, referenced-variable
 * lists, search keywords and report export.
 */
package com.norsavia.components.tableview;

import com.norsavia.common.Data;
import com.norsavia.components.report.IReportTableData;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.design.runtime.ui.ILinkListener;
import com.norsavia.design.runtime.ui.IRuntimeView;
import com.norsavia.design.runtime.ui.RuntimeViewPanel;
import com.norsavia.design.utils.MessageToken;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class TableView extends AbstractGAppBean implements Serializable, ITableView, IRuntimeView, IReportTableData {
    private static final long serialVersionUID = 1L;
    
    /**
     * Runs after deserialization and migrates older saved state in a fixed order: editable flags
     * must exist before column descriptors are built from them, and descriptors must exist before
     * the first row can be moved into their headers.
     */
    private Object readResolve() {
    	// Older state had only valuesEditable; the column count is taken from the first row, and
    	// every column inherits that single flag.
    	if ((this.columnEditable == null) && (this.rows != null) && (this.rows.length > 0) && (this.rows[0].variables != null)) {
    		this.columnEditable = new boolean[this.rows[0].variables.length];
    		if (this.valuesEditable) {
    			for (int i = 0; i < this.columnEditable.length; i++) {
    				this.columnEditable[i] = true;
    			}
    		}
    	}
    	
    	if ((this.columnInfos == null) && (this.columnEditable != null)) {
    		this.columnInfos = new TableColumnInfo[this.columnEditable.length];
    		for (int i = 0; i < this.columnEditable.length; i++) {
    			this.columnInfos[i] = new TableColumnInfo();
    			// Migrated columns get type 0, which getCellValue formats as a number.
    			this.columnInfos[i].setColumnType(0);
    			this.columnInfos[i].setEditable(this.columnEditable[i]);
    		}
    	}
    	
    	// For example, three saved rows with firstRowHeader set become column headers taken from
    	// row 0 plus two data rows.
    	if (this.firstRowHeader && (this.columnInfos != null) && (this.columnInfos.length > 0) && (this.rows != null) && (this.rows.length > 0)) {
    		TableRowInfo firstRow = this.rows[0];
    		for (int i = 0; i < this.columnInfos.length; i++) {
    			this.columnInfos[i].setColumnHeader(firstRow.getVariables(i));
    		}
    		TableRowInfo[] newRows = new TableRowInfo[this.rows.length - 1];
    		for (int i = 1; i < this.rows.length; i++) {
    			newRows[i - 1] = this.rows[i];
    		}
    		this.rows = newRows;
    	}
    	
    	// Any column still without a header gets a positional name, such as "Column 2" for the
    	// third column.
    	if (this.columnInfos != null) {
	    	for (int i = 0; i < this.columnInfos.length; i++) {
	    		if (this.columnInfos[i].getColumnHeader() == null) {
	    			this.columnInfos[i].setColumnHeader("Column " + i);
	    		}
	    	}
    	}

        // Cleared so that resolving this already migrated object again does not strip another row.
        this.firstRowHeader = false;
    	return this;
    }
    
    private boolean colorRow = false;
    public boolean isColorRow() {
        return colorRow;
    }

    public void setColorRow(boolean colorRow) {
        this.colorRow = colorRow;
    }
    
    /**
     * Column whose value colors the whole row in getCellStyle; -1 or any out-of-range index turns
     * row coloring off.
     */
    private int rowColorColumnIndex = -1;

    public int getRowColorColumnIndex() {
        return rowColorColumnIndex;
    }

    public void setRowColorColumnIndex(int rowColorColumnIndex) {
        this.rowColorColumnIndex = rowColorColumnIndex;
    }
    
    private boolean overrideTableFont = false;

    public boolean isOverrideTableFont() {
        return overrideTableFont;
    }

    public void setOverrideTableFont(boolean overrideTableFont) {
        this.overrideTableFont = overrideTableFont;
    }
    
    private String tableFontString;

    public String getTableFontString() {
        return tableFontString;
    }

    public void setTableFontString(String tableFontString) {
        this.tableFontString = tableFontString;
    }
    
    private boolean overrideTitleFont = false;

    public boolean isOverrideTitleFont() {
        return overrideTitleFont;
    }

    public void setOverrideTitleFont(boolean overrideTitleFont) {
        this.overrideTitleFont = overrideTitleFont;
    }
    
    private String titleFontString;

    public String getTitleFontString() {
        return titleFontString;
    }

    public void setTitleFontString(String titleFontString) {
        this.titleFontString = titleFontString;
    }
    
    /**
     * Returns false when any cell in a type 0 or type 2 column holds text the design does not
     * accept as a number variable. Empty cells, text starting with a single quote and cells of the
     * header column are skipped.
     */
    public boolean isConfigured() {
        if ((this.columnInfos == null) || (this.rows == null)) {
            return false;
        }
        int numColumns = this.columnInfos.length;
        
        for (TableRowInfo row : this.rows) {
            for (int j = 0; j < numColumns; j++) {
                String var = row.getVariables(j);
                if ((var.length() != 0) && (!var.substring(0, 1).equals("'"))) {
                    if ((j == 0) && this.firstColumnHeader) {
                        continue;
                    }
                    if ((this.columnInfos[j].getColumnType() == 2 || (this.columnInfos[j].getColumnType() == 0)) && (!getDesign().isValidNumberVariable(var))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Collects expressions from columns of type 0, 2 and 4, which getCellValue resolves as
     * variables. Quoted literals, empty cells, the header column and other column types are left
     * out.
     */
    public String[] getReferencedVariables() {
        ArrayList<String> retval = new ArrayList<String>();
        if ((this.columnInfos == null) || (this.rows == null)) {
            return new String[0];
        }
        int numColumns = this.columnInfos.length;
        
        for (TableRowInfo row : this.rows) {
            for (int j = 0; j < numColumns; j++) {
                String var = row.getVariables(j);
                if ((var.length() != 0) && (!var.substring(0, 1).equals("'"))) {
                    if ((j == 0) && this.firstColumnHeader) {
                        continue;
                    }
                    if ((this.columnInfos[j].getColumnType() == 2) || (this.columnInfos[j].getColumnType() == 0) || (this.columnInfos[j].getColumnType() == 4)) {
                        retval.add(var);
                    }        
                }
            }            
        }
        
        return retval.toArray(new String[retval.size()]);
    }
    
    protected String title = "";

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    protected boolean firstColumnHeader = false;

    @Override
    public boolean isFirstColumnHeader() {
        return firstColumnHeader;
    }

    public void setFirstColumnHeader(boolean firstColumnHeader) {
        this.firstColumnHeader = firstColumnHeader;
    }
    
    
    @Deprecated
    protected boolean firstRowHeader = false;
    
    /**
     * Each row must hold at least as many variables as there are column descriptors, since the
     * loops here index every row by column position.
     */
    protected TableRowInfo[] rows;
    
    protected TableColumnInfo[] columnInfos;
    
    @Deprecated
    public boolean isFirstRowHeader() {
        return firstRowHeader;
    }

    @Deprecated
    public void setFirstRowHeader(boolean firstRowHeader) {
        this.firstRowHeader = firstRowHeader;
    }

    @Override
    public TableRowInfo[] getRows() {
        return rows;
    }

    public void setRows(TableRowInfo[] rows) {
        this.rows = rows;
    }

    public TableRowInfo getRows(int index) {
        return this.rows[index];
    }

    public void setRows(int index, TableRowInfo newRows) {
        this.rows[index] = newRows;
    }

    @Override
    public TableColumnInfo[] getColumnInfos() {
        return this.columnInfos;
    }

    public void setColumnInfos(TableColumnInfo[] columnInfos) {
        this.columnInfos = columnInfos;
    }
    
    /**
     * Builds a fresh array from the descriptors, so it needs columnInfos to be set.
     */
    @Override
    public boolean[] getEditableColumns() {
    	boolean[] retval = new boolean[this.columnInfos.length];
    	
    	for (int i = 0; i < this.columnInfos.length; i++) {
    		retval[i] = this.columnInfos[i].isEditable();
    	}
    	
    	return retval;
    }

    protected boolean disableView = false;

    public boolean isDisableView() {
        return disableView;
    }

    public void setDisableView(boolean disableView) {
        this.disableView = disableView;
    }
    

    @Deprecated
    protected boolean valuesEditable = false;
    @Deprecated
    protected boolean[] columnEditable;
    @Deprecated
    public void setValuesEditable(boolean valuesEditable)
    {
        this.valuesEditable = valuesEditable;
    }
    @Deprecated
    public void setColumnEditable(boolean[] columnEditable) {
        this.columnEditable = columnEditable;
    }

    @Deprecated
    public void setColumnEditable(int index, boolean newColumnEditable) {
        this.columnEditable[index] = newColumnEditable;
    }
    
    /**
     * Per-cell cache indexed [row][column], sized from rows and columnInfos on first use. An entry
     * holds a resolved number variable, a resolved string variable or, for link columns, a list of
     * resolved tokens. Being transient, it starts empty after deserialization.
     */
    transient Object[][] resolvedVariables;
    
    /**
     * Color mapper caches keyed by column index, each built on demand from that column's color
     * settings.
     */
    transient HashMap<Integer, StringColorMapper> stringColorMappers;
    transient HashMap<Integer, NumberColorMapper> numberColorMappers;
    
    public RuntimeViewPanel getRuntimeViewPanel(IAppRuntimeData data, ILinkListener linkListener) {
        return new TableViewUIPanel(this, data, linkListener);
    }

    @Override
    public String[] getSearchKeywords() {
        String[] keys = super.getSearchKeywords();
        ArrayList<String> retlist = new ArrayList<String>();
        retlist.addAll(Arrays.asList(keys));
        // The trimmed title becomes a keyword only when non-blank; the raw text of every row cell
        // is added as well.
        if (!this.title.trim().equals("")) {
            retlist.add(this.title.trim());
        }
        
        int numColumns = this.columnInfos.length;
        
        for (TableRowInfo row : this.rows) {
        	for (int i = 0; i < numColumns; i++) {
        		retlist.add(row.getVariables(i));
        	}
        }
        
        return retlist.toArray(new String[retlist.size()]);
    }
    
    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        if (this.rows == null) {
            return;
        }
        for (TableRowInfo row : this.rows) {
            row.designComponentNameChanged(oldName, newName);
        }
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        // Assumes other is a TableView; the cast throws otherwise.
        TableView oth = (TableView) other;
        if (!TextUtils.deepEquals(this.columnInfos, oth.columnInfos)) {
            return false;
        }
        if (!TextUtils.deepEquals(this.rows, oth.rows)) {
            return false;
        }
        if (!TextUtils.equals(this.title, oth.title)) {
            return false;
        }
        if (this.disableView != oth.disableView) {
            return false;
        }
        if (this.firstColumnHeader != oth.firstColumnHeader) {
            return false;
        }
        return super.hasSameConfiguration(other);
    }
    
    public boolean isRuntimeViewEnabled() {
        // The runtime view is offered only when it is not disabled and at least one row exists.
        return (!disableView) && (getRows() != null) && (getRows().length > 0);
    }
    
	@Override
	public int getNumberOfColumns() {
		return this.columnInfos.length;
	}

	@Override
	public int getNumberOfRows() {
		return this.rows.length;
	}

	@Override
	public String getColumnName(int col) {
		return this.columnInfos[col].getColumnHeader();
	}
	
    /**
     * Resolves once per cell and reuses the result; the cast relies on the cached entry having
     * been stored by this method for the same cell.
     */
    private IResolvedNumberVariable getResolvedNumberVariable(Design design, String variable, int row, int col) throws Exception {
        if (this.resolvedVariables == null) {
            this.resolvedVariables = new Object[this.rows.length][this.columnInfos.length];
        }
        if (this.resolvedVariables[row][col] == null) {
            this.resolvedVariables[row][col] = design.resolveNumberVariable(variable);
        }
        return (IResolvedNumberVariable)this.resolvedVariables[row][col];
    }
    
    private IResolvedStringVariable getResolvedStringVariable(Design design, String variable, int row, int col) {
        if (this.resolvedVariables == null) {
            this.resolvedVariables = new Object[this.rows.length][this.columnInfos.length];
        }
        if (this.resolvedVariables[row][col] == null) {
            this.resolvedVariables[row][col] = design.resolveStringVariable(variable);
        }
        return (IResolvedStringVariable)this.resolvedVariables[row][col];    	
    }

	@Override
	public String getCellValue(int row, int col) {
		// Returned by the catch when the failure happens before the cell text is read, for
		// instance for an out-of-range row.
		String var = "ERROR";
		try{
			var = this.rows[row].getVariables(col);
			
			if (var == null) {
				return "";
			}
			
			// Link columns are handled before the quote check, so their text is always parsed as
			// hypertext.
			if (this.columnInfos[col].getColumnType() == 3) {
				return getLinkCellText(getDesign(), var, row, col);
			}
			
			// A leading quote marks a literal: "'Total" displays as "Total".
			if (var.startsWith("'")) {
				return var.substring(1);
			}
			
			if ((this.firstColumnHeader) && (col == 0)) {
				return var;
			}

			
			
			// Type 1 shows the number as a date, 0 as a formatted number, 2 through the column's
			// string map and 4 as a string variable. The numeric types show "BAD" when the value
			// is flagged bad, and other types fall through to the raw text.
			switch (this.columnInfos[col].getColumnType()) {
	    	case 1: 
	    	{
	    		Data val = getResolvedNumberVariable(getDesign(), var, row, col).getNumberValue();
	    		if (val.isBad()) {
	    			return "BAD";
	    		} else {
	    			return this.columnInfos[col].formatDate(val.getDoubleValue());
	    		}
	    	}
	    	
	    	case 0:
	    	{
	    		Data val = getResolvedNumberVariable(getDesign(), var, row, col).getNumberValue();
	    		if (val.isBad()) {
					return "BAD";
				} else {
					return this.columnInfos[col].formatNumeric(val.getDoubleValue());
				}
	    	}
	    	
	    	case 2:
	    	{
				Data val = getResolvedNumberVariable(getDesign(), var, row, col).getNumberValue();
				if (val.isBad()) {
					return "BAD";
				} else {
					return this.columnInfos[col].formatStringMap(val.getDoubleValue());
				}
	    	}
	    	
	    	case 4:
	    	{
	    		return getResolvedStringVariable(getDesign(), var, row, col).getStringValue();
	    	}
	    	}
	    
			return var;
		} catch (Exception ex) {
			return var;
		}
	}
	
    /**
     * Tokens are parsed and resolved once per cell and cached in resolvedVariables, so later calls
     * only read the current values.
     */
    private ArrayList<MessageToken> getLinkCellTokens(Design design, String linkStr, int row, int col) throws Exception {
        if (this.resolvedVariables == null) {
            this.resolvedVariables = new Object[this.rows.length][this.columnInfos.length];
        }
        if (this.resolvedVariables[row][col] == null) {
	        ArrayList<MessageToken> tokens = MessageToken.tokenizeMessage(HyperText.parseDisplayText(linkStr));
	
	        for (MessageToken tok : tokens) {                   
	            tok.resolveVariable(design);          
	        }      
	        this.resolvedVariables[row][col] = tokens;
        }
        return (ArrayList<MessageToken>)this.resolvedVariables[row][col];
    }
	
	private String getLinkCellText(Design design, String linkStr, int row, int col) throws Exception {
        StringBuilder strBuilder = new StringBuilder();
        
        for (MessageToken tok : this.getLinkCellTokens(design, linkStr, row, col)) {
        	// Plain text is copied as is; a variable token that resolved to nothing is shown as
        	// its own text in angle brackets, such as "<speed>".
        	if (!tok.isVariable) {
        		strBuilder.append(tok.getToken());
        		continue;
        	}
        	if (tok.resolvedStringVariable != null) {
                strBuilder.append(tok.resolvedStringVariable.getStringValue());
                continue;
        	}
        	if (tok.resolvedNumberVariable != null) {
        		Data val = tok.resolvedNumberVariable.getNumberValue();
        		// Bad numbers appear as "BAD", matching the output of plain numeric cells.
        		strBuilder.append(val.isBad() ? "BAD" : TextUtils.FormatDouble(Double.valueOf(val.getDoubleValue())));
        		continue;
        	}
        	
        	if ((tok.resolvedNumberArrayVariable != null) || (tok.resolvedStringArrayVariable != null)) {
        		strBuilder.append(tok.processedString());
        		continue;
        	}

            strBuilder.append('<').append(tok.getToken()).append('>');
        }
        
        return strBuilder.toString();
    }
	
	/**
	 * Creates one mapper per column from its string-value colors on first use and reuses it
	 * afterwards.
	 */
	private StringColorMapper getStringColorMapper(int col) {
		if (this.stringColorMappers == null) {
			this.stringColorMappers = new HashMap<Integer, StringColorMapper>();
		}
		
		StringColorMapper mapper = this.stringColorMappers.get(col);
		if (mapper == null) {
			mapper = new StringColorMapper(this.columnInfos[col].getStringValueColors());
			this.stringColorMappers.put(col, mapper);
		}
		return mapper;
	}
	
	private NumberColorMapper getNumberColorMapper(int col) {
		if (this.numberColorMappers == null) {
			this.numberColorMappers = new HashMap<Integer, NumberColorMapper>();
		}
		
		NumberColorMapper mapper = this.numberColorMappers.get(col);
		if (mapper == null) {
			mapper = new NumberColorMapper(this.columnInfos[col].getValueColors());
			this.numberColorMappers.put(col, mapper);
		}
		return mapper;
	}

	@Override
	public String getCellStyle(int row, int col, String cellValue) {
		
		Color bkgColor = null;
		
		// The header column keeps the renderer's default style.
		if ((this.firstColumnHeader) && (col == 0)) {
			return null;
		}
		
		// When row coloring is on and the chosen column has value-based colors, that column's
		// value sets the background of every cell in the row, taking precedence over per-cell
		// colors.
		if ((this.colorRow) && (this.rowColorColumnIndex >= 0) && (this.columnInfos != null) && (this.rowColorColumnIndex < this.columnInfos.length) && 
				(this.columnInfos[this.rowColorColumnIndex] != null) && (this.columnInfos[this.rowColorColumnIndex].isValueBasedBackgroundColor())) {
			String colorCellValue = getCellValue(row, this.rowColorColumnIndex);
			if (this.columnInfos[this.rowColorColumnIndex].getColumnType() == 4) {
				bkgColor = this.getStringColorMapper(this.rowColorColumnIndex).getStringColor(colorCellValue);
			} else {
				// Text that is not a number leaves NaN, so no mapper color is applied and the
				// alternating shade is used.
				double dblValue = Double.NaN;
				try{
					dblValue = Double.parseDouble(colorCellValue);
				} catch (NumberFormatException e) {
				}
				
				if (!Double.isNaN(dblValue)) {
					bkgColor = this.getNumberColorMapper(this.rowColorColumnIndex).getNumberColor(dblValue);
				}
			}
		} else if (cellValue != null && this.columnInfos[col] != null && this.columnInfos[col].isValueBasedBackgroundColor()) {
			if (this.columnInfos[col].getColumnType() == 4) {
				bkgColor = this.getStringColorMapper(col).getStringColor(cellValue);
			} else {
				double dblValue = Double.NaN;
				try{
					dblValue = Double.parseDouble(cellValue);
				} catch (NumberFormatException e) {
				}
				
				if (!Double.isNaN(dblValue)) {
					bkgColor = this.getNumberColorMapper(col).getNumberColor(dblValue);
				}
			}
		}
		
		// The fallback shading alternates by row: row 3 (odd) gets light grey 230,230,230 and row
		// 4 gets white.
		if (bkgColor == null) {
			if (row % 2 == 1) {
				bkgColor = new Color(230, 230, 230);
			} else {
				bkgColor = Color.white;
			}
		}
		
		// The foreground is derived from the background so the text stays legible on either shade.
		Color fgColor = GuiUtilities.getTextForeground(bkgColor);

		// Returns an inline CSS fragment of the form "background: <code>; color: <code>".
		return "background: " + GuiUtilities.toHTMLColorCode(bkgColor) + "; color: " + GuiUtilities.toHTMLColorCode(fgColor);
	}
	
}
