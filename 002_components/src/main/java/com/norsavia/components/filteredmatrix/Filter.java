/*
 * Models one row-filter condition made of a column name, a comparison code and a compare-variable
 * text. Before rows are tested, prepare resolves the compare text through the Design as a number
 * or string variable. It caches that resolution in transient fields and reads the variable's
 * current value into compareNumber or compareText. accept then reads the cell from a MatrixSource
 * and sends it to the text or the numeric comparison. Changing the comparison or the variable
 * clears the cache, so the next prepare resolves again; equals and hashCode look only at the three
 * persistent fields.
 */
package com.norsavia.components.filteredmatrix;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

public class Filter implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Codes 0 to 5 are numeric and 6 to 11 are string comparisons; each code is also the index of
     * its label in COMPARISION_STRINGS, so the two lists must stay in the same order.
     */
    public static final int NUM_EQUAL_CHECK = 0;
    public static final int NUM_NOT_EQUAL_CHECK = 1;
    public static final int NUM_GREATER_CHECK = 2;
    public static final int NUM_LESS_CHECK = 3;
    public static final int NUM_GREATER_OR_EQUAL_CHECK = 4;
    public static final int NUM_LESS_OR_EQUAL_CHECK = 5;
    public static final int STR_EQUALS = 6;
    public static final int STR_NOT_EQUALS = 7;
    public static final int STR_LENGTH_EQUALS = 8;
    public static final int STR_LENGTH_NOT_EQUALS = 9;
    public static final int STR_CONTAINS = 10;
    public static final int STR_NOT_CONTAINS = 11;

    /**
     * Labels indexed by comparison code: getComparision maps a label to its code and toString maps
     * a code to its label.
     */
    public static final String[] COMPARISION_STRINGS = {"=",   "<>",   ">",   "<",   ">=",   "<=",
                                                        "Equals",   "Not Equals",
                                                        "Length Equals", "Length Not Equals",
                                                        "Contains", "Does Not Contain"};

    /**
     * Case-sensitive exact match on the label, so "Contains" returns 10 while "contains" throws.
     */
    public static int getComparision(String value) throws Exception {
        for (int i=0; i<COMPARISION_STRINGS.length; ++i) {
            if (COMPARISION_STRINGS[i].equals(value)) {
                return i;
            }
        }
        throw new Exception("Invalid comparision value");
    }

    /**
     * Relies on every string code being at least STR_EQUALS (6), so any new numeric code has to
     * stay below 6.
     */
    public static boolean isStringComparision(int comparision) {
        return comparision >= STR_EQUALS;
    }

    /**
     * True when the compare value must be a number: the six numeric codes plus the two length
     * tests, so STR_LENGTH_EQUALS (8) returns true even though it tests text.
     */
    public static boolean isNumericCompareValue(int comparision) {
        return !isStringComparision(comparision) || comparision==STR_LENGTH_EQUALS || comparision==STR_LENGTH_NOT_EQUALS;
    }

    private String columnName;
    private int comparision;
    private String compareVariable;

    /**
     * Cache filled by prepare; being transient, it is not serialized, so a deserialized filter
     * starts with resolved false and prepare resolves again.
     */
    private transient boolean resolved;
    private transient IResolvedNumberVariable resolvedNumber;
    private transient IResolvedStringVariable resolvedString;
    private transient double compareNumber;
    private transient String compareText;

    public Filter() {
    }

    public Filter(String columnName, int comparision, String compareVariable) {
        this.columnName = columnName;
        this.comparision = comparision;
        this.compareVariable = compareVariable;
    }

    /**
     * Copies only the persistent fields, so the copy starts unresolved and must be prepared before
     * use.
     */
    public Filter(Filter from) {
        this.columnName = from.columnName;
        this.comparision = from.comparision;
        this.compareVariable = from.compareVariable;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * The column name plays no part in prepare, so unlike the other setters this one leaves the
     * cache alone.
     */
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getComparision() {
        return comparision;
    }

    public void setComparision(int comparision) {
        this.comparision = comparision;
        clearResolvedVariables();
    }

    public String getCompareVariable() {
        return compareVariable;
    }

    public void setCompareVariable(String compareVariable) {
        this.compareVariable = compareVariable;
        clearResolvedVariables();
    }
    
    /**
     * Forces the next prepare to resolve again; compareNumber and compareText keep their old
     * values until that prepare runs.
     */
    void clearResolvedVariables() {
        resolved = false;
        resolvedNumber = null;
        resolvedString = null;
    }
    
    /**
     * Must run before accept. Numeric codes always resolve through resolveNumberVariable. String
     * codes resolve only if the design reports a valid string variable; otherwise resolved stays
     * false, the raw compareVariable is used as literal text, and every later prepare checks
     * again.
     */
    void prepare(Design design) throws Exception {
        if (!resolved) {
            if (isNumericCompareValue(comparision)) {
                resolvedNumber = design.resolveNumberVariable(compareVariable);
                resolved = true;
            }
            else {
                if (design.isValidStringVariable(compareVariable)) {
                    resolvedString = design.resolveStringVariable(compareVariable);
                    resolved = true;
                }
            }
        }

        // Values are read on every call, even when resolution is cached, so a resolved variable
        // contributes its current value each time.
        if (resolvedNumber != null) {
            compareNumber = resolvedNumber.getNumberValue().getDoubleValue();
        }
        else {
            if (resolvedString != null)
                compareText = resolvedString.getStringValue();
            else
                compareText = compareVariable;
        }

        // Ensures acceptText can call equalsIgnoreCase and toLowerCase on compareText without a
        // null check.
        if (compareText == null)
            compareText = "";
    }
    
    /**
     * String comparisons work on the formatted cell text, so a numeric column is compared as its
     * formatted number or "BAD". Numeric comparisons reject a null or bad cell outright.
     */
    boolean accept(MatrixSource source, int columnIndex, int row) throws Exception {
        if (isStringComparision(comparision)) {
            return acceptText(source.getFormattedCellValue(columnIndex, row));
        }
        else {
            Data value = source.getCellData(columnIndex, row);
            if (value == null || value.isBad())
                return false;

            return acceptNumber(value.getDoubleValue());
        }
    }
    
    /**
     * A null cell counts as empty text. Equality and containment ignore case. Length tests
     * truncate compareNumber, so a compare value of 3.9 matches text of length 3.
     */
    private boolean acceptText(String value) {
        if (value == null)
            value = "";

        switch (comparision) {
        case STR_EQUALS:
            return value.equalsIgnoreCase(compareText);

        case STR_NOT_EQUALS:
            return ! value.equalsIgnoreCase(compareText);
            
        case STR_LENGTH_EQUALS:
            return value.length() == (int)compareNumber;

        case STR_LENGTH_NOT_EQUALS:
            return value.length() != (int)compareNumber;
            
        case STR_CONTAINS:
            return value.toLowerCase().contains(compareText.toLowerCase());

        case STR_NOT_CONTAINS:
            return !value.toLowerCase().contains(compareText.toLowerCase());

        default:
            return false;
        }
    }
    
    /**
     * Each numeric code uses the matching DoubleMath comparison; a code outside 0 to 5 rejects
     * every value.
     */
    private boolean acceptNumber(double value) {
        switch (comparision) {
        case NUM_EQUAL_CHECK:
            return DoubleMath.EqualTo(value, compareNumber);

        case NUM_NOT_EQUAL_CHECK:
            return DoubleMath.NotEqualTo(value, compareNumber);
            
        case NUM_GREATER_CHECK:
            return DoubleMath.GreaterThan(value, compareNumber);

        case NUM_LESS_CHECK:
            return DoubleMath.LessThan(value, compareNumber);
            
        case NUM_GREATER_OR_EQUAL_CHECK:
            return DoubleMath.GreaterOrEqualTo(value, compareNumber);

        case NUM_LESS_OR_EQUAL_CHECK:
            return DoubleMath.LessOrEqualTo(value, compareNumber);

        default:
            return false;
        }
    }
    
    /**
     * Blank or null text is always invalid. For the four text-only comparisons any filled text
     * passes. Numeric and length comparisons also need a design that accepts the text as a number
     * variable.
     */
    boolean isCompareValueValid(Design design) {
        if (compareVariable == null || compareVariable.trim().isEmpty())
            return false;

        // If this is an alpha-numeric comparision just check for filled value
        if (!Filter.isNumericCompareValue(comparision))
            return true;
        
        // Numeric value check for valid name and if number
        return design != null && design.isValidNumberVariable(compareVariable);
    }

    @Override
    public String toString() {
        // A code outside the label table prints as "?", for example "Price ? 10".
        String comparisionText = (comparision >= 0) && (comparision < Filter.COMPARISION_STRINGS.length) ? Filter.COMPARISION_STRINGS[comparision] : "?";
        return columnName + " " + comparisionText + " " + compareVariable;
    }

    @Override
    public boolean equals(Object obj) {
        if (! (obj instanceof Filter))
            return false;
        
        Filter oth = (Filter) obj;
        // Only the persistent fields count, so two filters that differ just in cached resolution
        // are equal.
        return  TextUtils.equals(this.columnName, oth.columnName) &&
                this.comparision==oth.comparision &&
                TextUtils.equals(this.compareVariable, oth.compareVariable);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual multiply-by-31 scheme, with a
        // null field adding 0.
        int hash = 7;
        hash = 31 * hash + (this.columnName == null ? 0 : this.columnName.hashCode());
        hash = 31 * hash + this.comparision;
        hash = 31 * hash + (this.compareVariable == null ? 0 : this.compareVariable.hashCode());
        return hash;
    }
}
