/*
 * Backs a Swing table that edits a list of TagVariablePair rows, one row per tag. Its columns are
 * group, tag name, value type, variable, status, an optional timestamp column and a trailing
 * description column. Column positions shift with the time flag: the description column sits at
 * index 5 normally and at 6 when timestamps are shown, so getValueAt, setValueAt and getColumnName
 * test the description index before their switch. Row changes go through methods that fire the
 * matching table events so attached views stay in step.
 */
package com.norsavia.components.dataout;

import com.norsavia.common.Data;
import com.norsavia.components.datain.TagVariablePair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.swing.table.AbstractTableModel;

class TagTableModel extends AbstractTableModel
{
    private static final String[] columnNames =
    {
        "Griffin DB Tag Group",
        "Griffin DB Tag Name",
        "Value Type",
        "Value",
        "Status",
        
    };
    /**
     * Toggles the extra timestamp column at index 5; changing it alters the column count, so it
     * should be set through setEnableTimeColumn.
     */
    boolean enableTimeColumn = false;

    /**
     * Description is always the last column: 5 without timestamps, 6 with them.
     */
    private int getDescriptionColumn()
    {
        return enableTimeColumn ? columnNames.length + 1 : columnNames.length;
    }

    ArrayList<TagVariablePair> pairs = new ArrayList<TagVariablePair>();

    /**
     * Builds a new TagVariablePair from each given one, so the rows are separate objects from
     * those in the caller's array.
     */
    public TagTableModel(TagVariablePair[] tags)
    {
        for(TagVariablePair tag : tags)
        {
            pairs.add(new TagVariablePair(tag));
        }
    }
    public void setEnableTimeColumn(boolean val)
    {
        enableTimeColumn = val;
        // A structure event is needed rather than a data event because the column count changes
        // between 6 and 7.
        fireTableStructureChanged();
    }
    public boolean isEnableTimeColumn()
    {
        return enableTimeColumn;
    }

    /**
     * Searches circularly from startIndex to the end and then from 0 up to startIndex, returning
     * the first row whose pair matches key, or -1; for four rows and startIndex 2 the order is 2,
     * 3, 0, 1.
     */
    public int findMatch(String key, int startIndex)
    {
        int numPairs = pairs.size();
        for(int i=startIndex; i<numPairs;i++)
        {
            if(pairs.get(i).matchesKey(key))return i;
        }
        if(startIndex>0)
        {
            for(int i=0; i<startIndex;i++)
            {
                if(pairs.get(i).matchesKey(key))return i;
            }

        }
        return -1;
    }

    @Override
    public int getRowCount()
    {
        return pairs.size();
    }

    @Override
    public int getColumnCount()
    {
        return getDescriptionColumn()+1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        if(columnIndex == getDescriptionColumn())
        {
            return pairs.get(rowIndex).getDescription();
        }
        switch (columnIndex)
        {
            case 0:
                return pairs.get(rowIndex).getGroupName();
            case 1:
                return pairs.get(rowIndex).getTagName();
            case 2:
                // Value types are stored as indexes into Data.VALUE_TYPE_NAMES; setValueAt maps
                // the displayed name back with Data.toValueType.
                return Data.VALUE_TYPE_NAMES[pairs.get(rowIndex).getValueType()];
            case 3:
                return pairs.get(rowIndex).getVariableName();
            case 4:
                return pairs.get(rowIndex).getStatus() == null? "": pairs.get(rowIndex).getStatus();
            //Indicates last column is timestamp
            default:
            // Reached for column 5 only when timestamps are on, since the description test above
            // claims column 5 otherwise; a null timestamp variable shows as an empty cell.
            return pairs.get(rowIndex).getTimestampVariable() == null? "": pairs.get(rowIndex).getTimestampVariable();
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return String.class;
    }

    @Override
    public String getColumnName(int column)
    {
        if(column==getDescriptionColumn())return "Description (optional)";
        // Column 5 means timestamp here only because the description test above has already taken
        // it when the time column is off.
        if(column==5)return "Timestamp";
        return columnNames[column];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return true;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {


        if(columnIndex == getDescriptionColumn())
        {
            pairs.get(rowIndex).setDescription((String)aValue);
            return;
        }
        switch (columnIndex) {
            case 0:
                pairs.get(rowIndex).setGroupName((String)aValue);
                break;
            case 1:
                pairs.get(rowIndex).setTagName((String)aValue);
                break;
            case 2:
                pairs.get(rowIndex).setValueType(Data.toValueType((String)aValue));
                break;
            case 3:
                pairs.get(rowIndex).setVariableName((String)aValue);
                break;
            case 4:
                pairs.get(rowIndex).setStatus((String)aValue);
                break;
            //Indicates last column is timestamp
            default:
                pairs.get(rowIndex).setTimestampVariable((String)aValue);
                break;
        }
    }

    public TagVariablePair getTagVariablePair(int row)
    {
        return pairs.get(row);
    }

    /**
     * Rejects a pair whose group and tag names equal an existing row's after trimming and
     * lowercasing, so group " Grp " with tag "Tag" duplicates "grp" with "TAG"; the exception
     * message names the tag.
     */
    public void addRow(TagVariablePair pair) throws Exception
    {
        //Enforce unique entries for each tag
        for(int i=0; i<pairs.size(); i++)
        {
            if(pairs.get(i).getGroupName().trim().toLowerCase().equals(pair.getGroupName().trim().toLowerCase())
                    && pairs.get(i).getTagName().trim().toLowerCase().equals(pair.getTagName().trim().toLowerCase()))
            {
                throw new Exception("Duplicate Entry " + pair.getTagName());
            }
        }
        pairs.add(pair);
        fireTableRowsInserted(pairs.size() - 1, pairs.size() - 1);


    }

    /**
     * Appends every tag in order without the duplicate test that addRow applies; with 3 existing
     * rows and 2 new tags the insert event covers rows 3 to 4.
     */
    public void addRows(TagVariablePair[] tags)
    {
        Collections.addAll(pairs, tags);
        fireTableRowsInserted(pairs.size() - tags.length, pairs.size() - 1);
    }

    public void removeRow(int rowIndex)
    {
        pairs.remove(rowIndex);
        fireTableRowsDeleted(rowIndex, rowIndex);
    }
    public TagVariablePair[] getPairs()
    {
        return pairs.toArray(new TagVariablePair[pairs.size()]);
    }

    /**
     * Sorts the caller's array in place, then removes from the highest index down so that no
     * removal shifts a lower index still waiting; for rows {4, 1}, row 4 goes first, then row 1.
     */
    void removeRow(int[] rows)
    {
        Arrays.sort(rows);
        for(int i = rows.length-1; i>=0; i--)
        {

            pairs.remove(rows[i]);
            fireTableRowsDeleted(rows[i], rows[i]);
        }
    }
}
