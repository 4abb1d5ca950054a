/*
 * Two-column Swing table model that edits copies of tag pairs for a time-series read, showing the
 * tag name and the variable name. A null input array gives an empty model. addTags appends only
 * tag names not already listed, compared without case, and each add or delete fires a row event
 * for the affected range.
 */
package com.norsavia.components.datain;

import com.norsavia.utils.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

class TimeSeriesTagsTableModel extends AbstractTableModel {

    private static final String[] columnNames = {"Time Series Tag Name", "Variable Name"};

    ArrayList<TagVariablePair> pairs = new ArrayList<>();

    /**
     * A null array is accepted and leaves the model empty.
     */
    public TimeSeriesTagsTableModel(TagVariablePair[] tags) {
        if (tags != null) {
            for (TagVariablePair tag : tags) {
                pairs.add(new TagVariablePair(tag));
            }
        }
    }

    /**
     * Same wrap-around search as the tag table: rows from startIndex to the end, then the rows
     * before it, returning -1 on no match.
     */
    public int findMatch(String key, int startIndex) {
        int numPairs = pairs.size();
        for (int i = startIndex; i < numPairs; i++) {
            if (pairs.get(i).matchesKey(key)) return i;
        }
        if (startIndex > 0) {
            for (int i = 0; i < startIndex; i++) {
                if (pairs.get(i).matchesKey(key)) return i;
            }
        }
        return -1;
    }

    @Override
    public int getRowCount() {
        return pairs.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        switch(columnIndex) {
            case 0: { return pairs.get(rowIndex).getTagName(); }
            default: { return pairs.get(rowIndex).getVariableName(); }
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return true;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        // Column indexes other than 0 and 1 are ignored, and typed variable names are reduced by
        // ToAlphaNumericAndUnderscore.
        switch(columnIndex) {
            case 0: { pairs.get(rowIndex).setTagName((String)aValue); break; }
            case 1: { pairs.get(rowIndex).setVariableName(TextUtils.ToAlphaNumericAndUnderscore((String)aValue)); break; }
        }
    }

    public void addRow(TagVariablePair pair) {
        pairs.add(pair);
        fireTableRowsInserted(pairs.size() - 1, pairs.size() - 1);
    }

    public void removeRow(int rowIndex) {
        pairs.remove(rowIndex);
        fireTableRowsDeleted(rowIndex, rowIndex);
    }

    public TagVariablePair[] getPairs() {
        return pairs.toArray(new TagVariablePair[pairs.size()]);
    }

    /**
     * Each name is checked against all rows, including rows added earlier in this call. With an
     * existing "Temp", adding {"temp", "Flow", "Flow"} skips "temp", adds the first "Flow" and
     * skips the second, so numAdded is 1. New pairs have an empty group and a variable name taken
     * from the tag. An empty array returns early with no event.
     */
    public void addTags(String[] tags) {
        if (tags.length < 1) {
            return;
        }
        int numAdded = 0;
        for (String tag : tags) {
            boolean match = pairs.stream().anyMatch(t -> t.getTagName().equalsIgnoreCase(tag));
            if (!match) {
                pairs.add(new TagVariablePair("", tag));
                numAdded++;
            }
        }
        if (numAdded > 0) {
            fireTableRowsInserted(pairs.size() - numAdded, pairs.size() - 1);
        }
    }

    /**
     * The indices are sorted, then removed from highest to lowest so earlier removals do not shift
     * later targets; for {1, 3}, row 3 goes first.
     */
    void removeRow(int[] rows) {
        Arrays.sort(rows);
        for (int i = rows.length-1; i >= 0; i--) {
            pairs.remove(rows[i]);
            fireTableRowsDeleted(rows[i], rows[i]);
        }
    }
}
