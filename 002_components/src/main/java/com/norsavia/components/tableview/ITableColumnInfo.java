/*
 * Describes one table column: its header, its type (one of the five constants), whether it is
 * editable, how numeric, date and index-mapped values become text, and the value-to-color pairs
 * used for cell backgrounds.
 */
package com.norsavia.components.tableview;

import java.util.ArrayList;

public interface ITableColumnInfo {
    public static int NUMBER_TYPE = 0;
    public static int DATE_TIME_TYPE = 1;
    public static int STRING_MAPPED_TYPE = 2;
    public static int COMPONENT_LINK_TYPE = 3;
    public static int STRING_TYPE = 4;

    public String getColumnHeader();
    public int getColumnType();
    public boolean isEditable();

    public String formatNumeric(Double val);
    public String formatDate(Double val);
    public String formatStringMap(Double val);
    public int getMappedStringIndex(String str);

    public boolean isValueBasedBackgroundColor();
    public ArrayList<ValueColorPair> getValueColors();
    public ArrayList<ValueColorPair> getStringValueColors();
}
