/*
 * Serializable settings for one table column, together with the formatting and lookup logic
 * ITableColumnInfo requires. Numbers go through FormatDouble. Date values are taken as seconds and
 * formatted with a lazily built SimpleDateFormat. String-mapped values index into stringMap.
 * readResolve fills in fields a deserialized stream may lack, and the copy constructor builds new
 * arrays and ValueColorPair objects rather than sharing the source's.
 */
package com.norsavia.components.tableview;

import com.norsavia.utils.text.Html2Text;

import java.awt.Color;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TableColumnInfo implements Serializable, ITableColumnInfo {
    private static final long serialVersionUID = 1L;

    public TableColumnInfo() {
    }

    /**
     * from.valueColors must not be null, while a null stringMap or stringValueColors just leaves
     * this object's default. The formatter is not copied; it is rebuilt on first use.
     */
    public TableColumnInfo(TableColumnInfo from) {
        columnHeader = from.columnHeader;
        columnType = from.columnType;
        editable = from.editable;
        if (from.stringMap != null) {
            stringMap = new String[from.stringMap.length];
            System.arraycopy(from.stringMap, 0, stringMap, 0, from.stringMap.length);
        }
        dateFormat = from.dateFormat;
        valueBasedBackgroundColor = from.valueBasedBackgroundColor;
        from.valueColors.forEach(pair -> {
            valueColors.add(new ValueColorPair(pair));
        });
        if (from.stringValueColors != null) {
            from.stringValueColors.forEach(pair -> {
                stringValueColors.add(new ValueColorPair(pair));
            });
        }
    }

    /**
     * Runs after deserialization. If the stream had no valueColors, a two-stop list is built from
     * the start and end fields, but only when value-based coloring is on. stringMap entries are
     * trimmed so lookups match, and the cached formatter is cleared so formatDate rebuilds it from
     * dateFormat.
     */
    private Object readResolve() {
        if (valueColors == null) {
            valueColors = new ArrayList<>();
            if (valueBasedBackgroundColor) {
                valueColors.add(new ValueColorPair(backgroundColorStartValue, backgroundColorStart));
                valueColors.add(new ValueColorPair(backgroundColorEndValue, backgroundColorEnd));
            }
        }
        if (stringValueColors == null) {
            stringValueColors = new ArrayList<>();
        }
        if (stringMap != null) {
            for (int i = 0; i < stringMap.length; ++i) {
                stringMap[i] = stringMap[i].trim();
            }
        }
        dateFormatter = null;
        return this;
    }

    protected String columnHeader = "";

    @Override
    public String getColumnHeader() {
        return columnHeader;
    }
    public void setColumnHeader(String columnHeader) {this.columnHeader = columnHeader;}

    protected int columnType = NUMBER_TYPE;
    protected boolean editable;

    @Override
    public int getColumnType() {
        return columnType;
    }
    public void setColumnType(int columnType) {
        this.columnType = columnType;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    protected String[] stringMap = null;
    public String[] getStringMap() { return stringMap; }
    public void setStringMap(String[] stringMap) {this.stringMap = stringMap;}

    protected String dateFormat = "MM/dd/yy HH:mm";
    public String getDateFormat() { return dateFormat; }
    /**
     * Clears the cached formatter so the next formatDate uses the new pattern.
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
        dateFormatter = null;
    }

    @Override
    public String formatNumeric(Double value) {
        return com.norsavia.utils.text.TextUtils.FormatDouble(value);
    }

    /**
     * Built from dateFormat on first use; it is transient, so it is never serialized.
     */
    transient SimpleDateFormat dateFormatter = null;
    @Override
    public String formatDate(Double time) {
        // An input of exactly -99999.0 is shown as BAD. Other values are seconds, with any
        // fraction dropped by longValue, then multiplied by 1000 for Date.
        if (time.doubleValue() == -99999.0) return "BAD";
        if (dateFormatter == null) {
            dateFormatter = new SimpleDateFormat(dateFormat);
        }
        Date date = new Date(time.longValue() * 1000);
        return dateFormatter.format(date);
    }

    @Override
    public String formatStringMap(Double val) {
        // intValue truncates toward zero, so 2.9 selects entry 2. A missing map or an index
        // outside it gives BAD.
        int index = val.intValue();
        if (stringMap == null || index < 0 || index >= stringMap.length) {
            return "BAD";
        }

        return stringMap[index];
    }

    /**
     * Reverse of formatStringMap: matches str against each entry ignoring case and spaces,
     * reducing HTML entries to their text first. Failing that, a numeric string such as "2.0" is
     * taken as the index itself if it is in range. Returns -1 when nothing matches.
     */
    @Override
    public int getMappedStringIndex(String str) {
        if (stringMap == null) return -1;

        for (int i = 0; i < stringMap.length; ++i) {
            String checkStr = stringMap[i].trim().toLowerCase();
            if (checkStr.startsWith("<html>")) {
                Html2Text h2t = new Html2Text();
                // If parsing fails, the lower-cased raw entry is compared instead.
                try {
                    h2t.parse(checkStr);
                    checkStr = h2t.getText();
                } catch (Exception ex) {
                }
            }
            if (checkStr.equalsIgnoreCase(str.trim())) {
                return i;
            }
        }

        try {
            int index = (int) Double.parseDouble(str.trim());
            if (index < 0 || index >= stringMap.length) {
                return -1;
            }
            return index;
        } catch (Exception ex) {}
        return -1;
    }

    protected boolean valueBasedBackgroundColor = false;
    public boolean isValueBasedBackgroundColor() {
        return valueBasedBackgroundColor;
    }
    public void setValueBasedBackgroundColor(boolean valueBasedBackgroundColor) {this.valueBasedBackgroundColor = valueBasedBackgroundColor;}

    protected ArrayList<ValueColorPair> valueColors = new ArrayList<>();
    public ArrayList<ValueColorPair> getValueColors() {
        return valueColors;
    }
    public void setValueColors(ArrayList<ValueColorPair> valueColors) {
        this.valueColors = valueColors; }

    protected ArrayList<ValueColorPair> stringValueColors = new ArrayList<>();

    public ArrayList<ValueColorPair> getStringValueColors() {
        return stringValueColors;
    }

    public void setStringValueColors(ArrayList<ValueColorPair> stringValueColors) {
        this.stringValueColors = stringValueColors;
    }

    /**
     * Two-stop color settings that readResolve turns into valueColors when none were read; equals
     * still compares them.
     */
    protected Color backgroundColorStart = Color.white;
    protected Color backgroundColorEnd = Color.black;
    protected double backgroundColorStartValue = 0;
    protected double backgroundColorEndValue = 100;

    @Override
    public String toString() {
        return columnHeader;
    }

    /**
     * Compares every serialized setting, with the color lists compared element by element through
     * their arrays; the cached formatter plays no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TableColumnInfo oth)) return false;
        return com.norsavia.utils.text.TextUtils.equals(backgroundColorEnd, oth.backgroundColorEnd)
                && backgroundColorEndValue == oth.backgroundColorEndValue
                && com.norsavia.utils.text.TextUtils.equals(backgroundColorStart, oth.backgroundColorStart)
                && backgroundColorStartValue == oth.backgroundColorStartValue
                && com.norsavia.utils.text.TextUtils.equals(columnHeader, oth.columnHeader)
                && columnType == oth.columnType
                && com.norsavia.utils.text.TextUtils.equals(dateFormat, oth.dateFormat)
                && editable == oth.editable
                && com.norsavia.utils.text.TextUtils.deepEquals(stringMap, oth.stringMap)
                && valueBasedBackgroundColor == oth.valueBasedBackgroundColor
                && com.norsavia.utils.text.TextUtils.deepEquals(valueColors.toArray(),  oth.valueColors.toArray())
                && com.norsavia.utils.text.TextUtils.deepEquals(stringValueColors.toArray(), oth.stringValueColors.toArray());
    }
}
