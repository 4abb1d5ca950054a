/*
 * Swing table model that edits a working copy of tag-to-variable pairs in five columns: group,
 * tag, value type, variable name and critical flag. The constructor copies every incoming pair, so
 * edits stay in this model until getPairs hands back a new array. Searches wrap around the list,
 * and every add, insert and delete fires the matching row event so an attached table redraws only
 * the changed rows.
 */
package com.norsavia.components.datain;

import com.norsavia.common.Data;
import com.norsavia.utils.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.table.AbstractTableModel;

class TagTableModel extends AbstractTableModel {

    /**
     * Column order must match the index cases in getValueAt and setValueAt; index 4 is the Boolean
     * critical column.
     */
    private static final String[] columnNames = {"Griffin DB Tag Group", "Griffin DB Tag Name", "Value Type", "Variable Name", "Critical"};

    ArrayList<TagVariablePair> pairs = new ArrayList<>();

    public TagTableModel(TagVariablePair[] tags) {
        for (TagVariablePair tag : tags) {
            pairs.add(new TagVariablePair(tag));
        }
    }

    /**
     * Checks rows from startIndex to the end, then wraps to the rows before it; with 5 rows and
     * startIndex 3 the order is 3, 4, 0, 1, 2. matchesKey lowercases the row text but not the key,
     * so the key should already be lowercase. Returns -1 when no row matches.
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
            case 0: { return pairs.get(rowIndex).getGroupName(); }
            case 1: { return pairs.get(rowIndex).getTagName(); }
            // The stored byte is used directly as an index into the value type name table.
            case 2: { return Data.VALUE_TYPE_NAMES[pairs.get(rowIndex).getValueType()]; }
            case 3: { return pairs.get(rowIndex).getVariableName(); }
            default: { return pairs.get(rowIndex).isCritical(); }
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == 4) return Boolean.class;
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
        switch(columnIndex) {
            case 0: { pairs.get(rowIndex).setGroupName((String)aValue); break; }
            case 1: { pairs.get(rowIndex).setTagName((String)aValue); break; }
            // The edited display name is converted back to the stored byte type.
            case 2: { pairs.get(rowIndex).setValueType(Data.toValueType((String)aValue)); break; }
            // Typed variable names are reduced by ToAlphaNumericAndUnderscore before being stored.
            case 3: { pairs.get(rowIndex).setVariableName(TextUtils.ToAlphaNumericAndUnderscore((String)aValue)); break; }
            default: { pairs.get(rowIndex).setCritical((Boolean)aValue); }
        }
    }

    public void addRow(TagVariablePair pair) {
        pairs.add(pair);
        fireTableRowsInserted(pairs.size() - 1, pairs.size() - 1);
    }

    public void addRows(TagVariablePair[] tags) {
        Collections.addAll(pairs, tags);
        // The event covers only the appended block; with 3 existing rows and 2 new tags it reports
        // rows 3 to 4.
        fireTableRowsInserted(pairs.size() - tags.length, pairs.size() - 1);
    }

    public void insertRow(TagVariablePair pair, int pos) {
        // A negative position appends at the end instead of inserting.
        if (pos >= 0) {
            pairs.add(pos, pair);
            fireTableRowsInserted(pos, pos);
        }
        else {
            addRow(pair);
        }
    }

    public void removeRow(int rowIndex) {
        pairs.remove(rowIndex);
        fireTableRowsDeleted(rowIndex, rowIndex);
    }

    public TagVariablePair[] getPairs() {
        return pairs.toArray(new TagVariablePair[pairs.size()]);
    }

    /**
     * The indices are sorted in place in the caller's array, then removed from highest to lowest
     * so each removal does not shift rows still waiting; for {3, 1} row 3 goes first, then row 1.
     */
    void removeRow(int[] rows) {
        Arrays.sort(rows);
        for (int i = rows.length-1; i >= 0; i--) {
            pairs.remove(rows[i]);
            fireTableRowsDeleted(rows[i], rows[i]);
        }
    }
}
