/*
 * Holds one named column of a mixed matrix: an array of Data cells plus display settings such as
 * type, header, alignment, date format, string map and value-based colors. Cells are resized with
 * setNumRows and written by row through the setColumn methods, while the format methods turn a
 * cell's double into display text according to the column type. On deserialization readResolve
 * keeps only each cell's double or string, taken from the saved initial arrays or captured from
 * the loaded cells, and rebuilds the cell array from it.
 */
package com.norsavia.components.mixedmatrix;

import com.norsavia.common.Data;
import com.norsavia.common.serialization.RebuiltOnLoad;
import com.norsavia.components.filein.ICsvDataMatrixColumn;
import com.norsavia.components.tableview.ValueColorPair;
import com.norsavia.utils.text.Html2Text;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.SwingConstants;

public class MixedMatrixColumn
	implements
		Serializable,
		ICsvDataMatrixColumn
{
	private static final long serialVersionUID = 1L;

	/**
	 * Type codes double as indexes into COLUMN_TYPE_STRINGS, so the constants and the names must
	 * stay in the same order.
	 */
	public static final int NUMBER_TYPE = 0;
	public static final int DATE_TIME_TYPE = 1;
	public static final int STRING_MAPPED_TYPE = 2;
	public static final int STRING_TYPE = 3;
	public static String[] COLUMN_TYPE_STRINGS = new String[]{"Number", "Date Time", "String Mapped", "String"};
	/**
	 * Matching is exact and case-sensitive, so "number" in lower case throws.
	 */
	public static int getColumnType(String str) throws Exception {
		for(int i = 0; i < COLUMN_TYPE_STRINGS.length; ++i) {
			if(COLUMN_TYPE_STRINGS[i].equals(str)) {
				return i;
			}
		}
		throw new Exception("Invalid column type value");
	}

	/**
	 * TEXT_HORIZONTAL_ALIGN and TEXT_HORIZONTAL_ALIGN_STRINGS are parallel arrays, and the two
	 * lookups below map between them by shared index.
	 */
	public static int[] TEXT_HORIZONTAL_ALIGN = new int[]{SwingConstants.LEFT, SwingConstants.CENTER, SwingConstants.RIGHT};
	public static String[] TEXT_HORIZONTAL_ALIGN_STRINGS = new String[]{"Left", "Center", "Right"};
	public static String getHorizontalAlignString(int val) throws Exception {
		for(int i = 0; i < TEXT_HORIZONTAL_ALIGN.length; ++i) {
			if(val == TEXT_HORIZONTAL_ALIGN[i]) {
				return TEXT_HORIZONTAL_ALIGN_STRINGS[i];
			}
		}
		throw new Exception("Invalid horizontal align value");
	}
	public static int getHorizontalAlignType(String str) throws Exception {
		for(int i = 0; i < TEXT_HORIZONTAL_ALIGN_STRINGS.length; ++i) {
			if(TEXT_HORIZONTAL_ALIGN_STRINGS[i].equals(str)) {
				return TEXT_HORIZONTAL_ALIGN[i];
			}
		}
		throw new Exception("Invalid horizontal align value");
	}

	protected String name;
	
	// values captured on load, used to rebuild columnData
	private double initialData[];
	/**
	 * At most one of initialData and initialStringData is set at a time, chosen by the column
	 * type: string columns keep text and every other type keeps doubles.
	 */
	private String initialStringData[];
	
	/**
	 * Replaced in readResolve from the initial arrays, so only each cell's double or string
	 * survives a load.
	 */
	@RebuiltOnLoad
	protected Data[] columnData;

	public MixedMatrixColumn() {
	}
	
	/**
	 * Starts as a number column with the header set to the name; each row gets a new Data built
	 * from the current time in milliseconds, 0.0 and status 0, and initialData is a zeroed array
	 * of the same length.
	 */
	public MixedMatrixColumn(String name, int rowSize) {
		this.name = name;
		this.columnDisplayHeader = name;
		this.columnDisplayType = NUMBER_TYPE;
		this.initialData = new double[rowSize];
		this.columnData = new Data[rowSize];
		for(int i = 0; i < this.columnData.length; ++i) {
			this.columnData[i] = new Data(new Date().getTime(), 0.0, 0);
		}
	}
	
	/**
	 * Each row gets a new Data built from the source row, and the arrays and color entries are
	 * copied, so the two columns share no cell objects or arrays; the transient date formatter is
	 * left null and rebuilt on first use.
	 */
	public MixedMatrixColumn(MixedMatrixColumn other) {
		this.name = other.name;
		if(other.columnData != null) {
			this.columnData = new Data[other.columnData.length];
			for(int i = 0; i < this.columnData.length; i++) {
				this.columnData[i] = new Data(other.columnData[i]);
			}
		}
		if (other.initialData != null) {
			this.initialData = Arrays.copyOf(other.initialData, other.initialData.length);
		}
		if (other.initialStringData != null) {
			this.initialStringData = Arrays.copyOf(other.initialStringData, other.initialStringData.length);
		}
		this.displayColumn = other.displayColumn;
		this.columnDisplayHeader = other.columnDisplayHeader;
		this.columnDisplayType = other.columnDisplayType;
		this.userEditable = other.userEditable;
		if (other.displayStringMap != null) {
			this.displayStringMap = new String[other.displayStringMap.length];
			System.arraycopy(other.displayStringMap, 0, this.displayStringMap, 0, other.displayStringMap.length);
		}
		this.displayDateFormat = other.displayDateFormat;
		this.displayHorizontalAlign = other.displayHorizontalAlign;
		this.valueBasedBackgroundColor = other.valueBasedBackgroundColor;
		other.valueColors.forEach(col -> {
			this.valueColors.add(new ValueColorPair(col));
		});
		if (other.stringValueColors != null) {
			other.stringValueColors.forEach(col -> {
				this.stringValueColors.add(new ValueColorPair(col));
			});
		}
		this.headerHyperLink = other.headerHyperLink;
	}

	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Serialization hook: if neither initial array was read from the stream, the values are first
	 * captured from the loaded cells, and then the cell array is rebuilt from them.
	 */
	private Object readResolve() {
		if((this.initialData == null) && (this.initialStringData == null)) {
			this.captureInitialData();
		}
		this.rebuildColumnData();
		return this;
	}

	/**
	 * Clears both arrays first so a type change cannot leave a stale copy of the other kind; a
	 * null cell array leaves both arrays null.
	 */
	void captureInitialData() {
		this.initialData = null;
		this.initialStringData = null;
		if(this.columnData == null) {
			return;
		}
		if(columnDisplayType == STRING_TYPE) {
			this.initialStringData = new String[this.columnData.length];
			for(int i = 0; i < this.columnData.length; i++) {
				this.initialStringData[i] = getColumnStringData(i);
			}
		} else {
			this.initialData = new double[this.columnData.length];
			for(int i = 0; i < this.columnData.length; i++) {
				// A null cell is recorded as -99999.0, the same value formatDate shows as "BAD".
				this.initialData[i] = (this.columnData[i] == null) ? -99999.0 : this.columnData[i].getDoubleValue();
			}
		}
	}

	/**
	 * Leaves columnData as loaded when the array matching the current type is missing; null
	 * strings become empty strings.
	 */
	private void rebuildColumnData() {
		if(columnDisplayType == STRING_TYPE) {
			if(this.initialStringData == null) {
				return;
			}
			this.columnData = new Data[this.initialStringData.length];
			for(int i = 0; i < this.initialStringData.length; i++) {
				this.columnData[i] = new Data(this.initialStringData[i] == null ? "" : this.initialStringData[i]);
			}
		}
		else {
			if(this.initialData == null) {
				return;
			}
			this.columnData = new Data[this.initialData.length];
			for(int i = 0; i < this.initialData.length; i++) {
				this.columnData[i] = new Data(this.initialData[i]);
			}
		}
	}

	public Data[] getColumnData() {
		return this.columnData;
	}
	
	/**
	 * Null values become "", so the result has one entry per row.
	 */
	public String[] getColumnStringData() {
		if(this.columnData == null) {
			return new String[0];
		}
		String retval[] = new String[this.columnData.length];
		for(int i = 0; i < this.columnData.length; i++) {
			if(this.columnData[i].getValue() != null) {
				retval[i] = this.columnData[i].getValue().toString();
			}
			else {
				retval[i] = "";
			}
		}
		return retval;
	}
	
	public String getColumnStringData(int rowIdx) {
		if(this.columnData == null) {
			return "";
		}
		// Rows past the end read as "" instead of throwing.
		if((rowIdx >= this.columnData.length) || (this.columnData[rowIdx].getValue() == null)) {
			return "";
		}
		return this.columnData[rowIdx].getValue().toString();
	}
	
	public void setColumnData(Data[] columnData) {
		this.columnData = columnData;
	}

	/**
	 * Copies only as many values as both arrays hold, so five strings into a three-row column set
	 * rows 0 to 2 and the rest are dropped; the cells are updated in place, not replaced.
	 */
	public void setColumnStringData(String colData[]) {
		for(int i = 0; (i < colData.length) && (i < this.columnData.length); ++i) {
			this.columnData[i].setValue(colData[i]);
		}
	}

	/**
	 * These row setters do no bounds checking; the resolved variable classes check the upper bound
	 * before calling them.
	 */
	public void setColumnDataValue(int rowIndex, double value, int status) {
		this.columnData[rowIndex].setDoubleValue(value);
		this.columnData[rowIndex].setStatus(status);
	}

	public void setColumnStringValue(int rowIndex, String value, int status) {
		this.columnData[rowIndex].setValue(value);
		this.columnData[rowIndex].setStatus(status);
	}

	public void setColumnDataStatus(int rowIndex, int status) {
		this.columnData[rowIndex].setStatus(status);
	}

	/**
	 * Nothing happens when the length already matches. Otherwise rows below the old length keep
	 * their existing Data objects and new rows are created, so going from 3 to 5 rows keeps rows 0
	 * to 2 and adds two; shrinking drops the tail.
	 */
	public void setNumRows(int rowSize) {
		if ((this.columnData == null) || (this.columnData.length != rowSize)) {
			Data newData[] = new Data[rowSize];
			
			for(int i = 0; i < rowSize; i++) {
				if((this.columnData != null) && (i < this.columnData.length)) {
					newData[i] = this.columnData[i];
				}
				else {
					// New non-string rows get 0.0, while new string rows get "" with value type 2,
					// the same type setColumnType gives string cells.
					if (columnDisplayType != STRING_TYPE)
					{
						newData[i] = new Data(System.currentTimeMillis(), 0.0, 0);
					}
					else
					{
						newData[i] = new Data(System.currentTimeMillis(), (byte) 2, "", 0);
					}

				}
			}
			columnData = newData;
		}
	}
	
	// properties
	protected boolean displayColumn = true;
	public boolean isDisplayColumn() {
		return displayColumn;
	}
	public void setDisplayColumn(boolean displayColumn) {
		this.displayColumn = displayColumn;
	}

	protected String columnDisplayHeader = "";
	public String getColumnDisplayHeader() {
		return columnDisplayHeader;
	}
	public void setColumnDisplayHeader(String columnDisplayHeader) {
		this.columnDisplayHeader = columnDisplayHeader;
	}

	protected int columnDisplayType = NUMBER_TYPE;
	protected boolean userEditable;
	
	public int getColumnDisplayType() {
		return this.columnDisplayType;
	}
	/**
	 * Routes through setColumnType so both setters retag the cells.
	 */
	public void setColumnDisplayType(int columnType) {
		this.setColumnType(columnType);
	}

	public int getColumnType() {
		return this.columnDisplayType;
	}
	/**
	 * The type is stored even when there are no cells; otherwise each cell's value type is set to
	 * 2 for strings and 0 for all other types, and existing values are not converted.
	 */
	public void setColumnType(int columnType) {
		this.columnDisplayType = columnType;
		if ((this.columnData == null) || (this.columnData.length == 0))
		{
			return;
		}
		else if (columnType == STRING_TYPE)
		{
			for (Data col : this.columnData)
			{
				col.setValueType((byte) 2);
			}
		}
		else {
			for(Data col : this.columnData)
			{
				col.setValueType((byte) 0);
			}
		}
	}

	public boolean isUserEditable() {
		return this.userEditable;
	}

	public void setUserEditable(boolean editable) {
		this.userEditable = editable;
	}

	protected String[] displayStringMap = null;

	public String[] getDisplayStringMap() {
		return displayStringMap;
	}
	public void setDisplayStringMap(String[] stringMap) {
		this.displayStringMap = stringMap;
	}

	/**
	 * This is a SimpleDateFormat pattern; the setter drops the cached formatter so that formatDate
	 * rebuilds it with the new pattern.
	 */
	protected String displayDateFormat = "MM/dd/yy HH:mm";
	public String getDisplayDateFormat() {
		return displayDateFormat;
	}
	public void setDisplayDateFormat(String displayDateFormat) {
		this.displayDateFormat = displayDateFormat;
		this.dateFormatter = null;
	}

	protected int displayHorizontalAlign = SwingConstants.CENTER;
	public int getDisplayHorizontalAlign() {
		return displayHorizontalAlign;
	}
	public void setDisplayHorizontalAlign(int displayHorizontalAlign) {
		this.displayHorizontalAlign = displayHorizontalAlign;
	}
	

	public String formatNumeric(Double value) {
		return TextUtils.FormatDouble(value);
	}
	
	/**
	 * Transient cache, created lazily in formatDate and cleared when the pattern changes.
	 */
	transient SimpleDateFormat dateFormatter = null;
	/**
	 * The value is taken as seconds since the epoch, so 60.0 becomes 60000 ms, one minute past the
	 * epoch, formatted in the JVM's default time zone; longValue drops fractional seconds.
	 */
	public String formatDate(Double time) {
		if(time.doubleValue() == -99999.0) {
			return "BAD";
		}
		if(dateFormatter == null) {
			dateFormatter = new SimpleDateFormat(displayDateFormat);
		}
		Date date = new Date(time.longValue() * 1000L);
		return dateFormatter.format(date);
	}

	/**
	 * The double is truncated to an index, so 2.7 picks entry 2; no map, or an index outside it,
	 * gives "BAD".
	 */
	public String formatStringMap(Double val) {
		int index = val.intValue();
		if((displayStringMap != null) && (index >= 0) && (index < displayStringMap.length)) {
			return displayStringMap[index];
		}
		return "BAD";
	}
	
	/**
	 * First compares each map entry, trimmed and lower-cased, with the trimmed input while
	 * ignoring case, and returns the first match. If nothing matches, the input is read as a
	 * number and truncated, so "1.9" gives 1 when the map has at least two entries.
	 */
	public int getMappedStringIndex(String str) {
		if(displayStringMap == null) {
			return -1;
		}
		for(int i = 0; i < displayStringMap.length; ++i) {
			String checkStr = displayStringMap[i].trim().toLowerCase();
			// HTML entries are compared by their plain text; if parsing fails, the lower-cased
			// markup is compared as is.
			if(checkStr.startsWith("<html>")) {
				Html2Text h2t = new Html2Text();
				try {
					h2t.parse(checkStr);
					checkStr = h2t.getText();
				}
				catch(Exception e) {
				}
			}
			if(checkStr.equalsIgnoreCase(str.trim())) {
				return i;
			}
		}
		try {
			int index = (int)Double.parseDouble(str.trim());
			if((index < 0) || (index >= displayStringMap.length)) {
				return -1;
			}
			return index;
		}
		catch(NumberFormatException ex) {
			return -1;
		}
	}

	protected boolean valueBasedBackgroundColor = false;
	public boolean isValueBasedBackgroundColor() {
		return valueBasedBackgroundColor;
	}
	public void setValueBasedBackgroundColor(boolean valueBasedBackgroundColor) {
		this.valueBasedBackgroundColor = valueBasedBackgroundColor;
	}

	protected ArrayList<ValueColorPair> valueColors = new ArrayList<ValueColorPair>();
	public ArrayList<ValueColorPair> getValueColors() {
		return valueColors;
	}
	public void setValueColors(ArrayList<ValueColorPair> valueColors) {
		this.valueColors = valueColors;
	}

	protected ArrayList<ValueColorPair> stringValueColors = new ArrayList<ValueColorPair>();
	public ArrayList<ValueColorPair> getStringValueColors() {
		return stringValueColors;
	}
	public void setStringValueColors(ArrayList<ValueColorPair> stringValueColors) {
		this.stringValueColors = stringValueColors;
	}

	private String headerHyperLink = null;
	
	public String getHeaderHyperLink() {
		return headerHyperLink;
	}

	public void setHeaderHyperLink(String headerHyperLink) {
		this.headerHyperLink = headerHyperLink;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Compares the display settings, both color lists and the cells, but not the name or the
	 * initial arrays.
	 */
	@Override
	public  boolean equals(Object obj) {
		if (!(obj instanceof MixedMatrixColumn)) {
			return false;
		}

		MixedMatrixColumn oth = (MixedMatrixColumn) obj;
		
		return TextUtils.equals(columnDisplayHeader, oth.columnDisplayHeader)
				&& columnDisplayType == oth.columnDisplayType
				&& displayColumn == oth.displayColumn
				&& TextUtils.equals(displayDateFormat, oth.displayDateFormat)
				&& displayHorizontalAlign == oth.displayHorizontalAlign
				&& TextUtils.deepEquals(displayStringMap, oth.displayStringMap)
				&& TextUtils.equals(headerHyperLink, oth.headerHyperLink)
				&& userEditable == oth.userEditable
				&& valueBasedBackgroundColor == oth.valueBasedBackgroundColor
				&& TextUtils.deepEquals(valueColors.toArray(), oth.valueColors.toArray())
				&& TextUtils.deepEquals(stringValueColors.toArray(), oth.stringValueColors.toArray())
				&& TextUtils.deepEquals(columnData, oth.columnData);
	}
}
