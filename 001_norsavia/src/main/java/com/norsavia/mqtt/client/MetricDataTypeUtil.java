/*
 * Converts Tahu MetricDataType values to and from their names and maps each supported type to an
 * integer variable category. The two public arrays are parallel: the name at index i belongs to
 * the type at index i. A type added to one array must be added to the other at the same position,
 * or both lookups return mismatched pairs. Both lookups scan the arrays linearly.
 */
package com.norsavia.mqtt.client;

import com.norsavia.utils.InvalidArgumentException;

import org.eclipse.tahu.message.model.MetricDataType;

public class MetricDataTypeUtil {
    
    /**
     * These public arrays can be changed by any caller, and every lookup reads them directly.
     */
    public static final String validMetricTypeStrings[] = new String[] {
        "Boolean", 
        "DateTime", 
        "Double", 
        "Float", 
        "Int16", 
        "Int32", 
        "Int64", 
        "Int8", 
        "UInt16", 
        "UInt32", 
        "UInt64", 
        "UInt8", 
        "BooleanArray", 
        "Bytes", 
        "DateTimeArray", 
        "DoubleArray", 
        "FloatArray", 
        "Int16Array", 
        "Int32Array", 
        "Int64Array", 
        "Int8Array", 
        "UInt16Array", 
        "UInt32Array", 
        "UInt64Array", 
        "UInt8Array", 
        "String", 
        "StringArray", 
        "Text" };
    
    public static final MetricDataType validMetricTypes[] = new MetricDataType[] {
        MetricDataType.Boolean, 
        MetricDataType.DateTime,
        MetricDataType.Double, 
        MetricDataType.Float, 
        MetricDataType.Int16,
        MetricDataType.Int32,
        MetricDataType.Int64,
        MetricDataType.Int8,
        MetricDataType.UInt16,
        MetricDataType.UInt32,
        MetricDataType.UInt64,
        MetricDataType.UInt8,
        MetricDataType.BooleanArray,
        MetricDataType.Bytes,
        MetricDataType.DateTimeArray,
        MetricDataType.DoubleArray,
        MetricDataType.FloatArray,
        MetricDataType.Int16Array,
        MetricDataType.Int32Array,
        MetricDataType.Int64Array,
        MetricDataType.Int8Array,
        MetricDataType.UInt16Array,
        MetricDataType.UInt32Array,
        MetricDataType.UInt64Array,
        MetricDataType.UInt8Array,
        MetricDataType.String,
        MetricDataType.StringArray,
        MetricDataType.Text
    };
    
    /**
     * Compares enum constants by identity. For example, MetricDataType.Int32 matches at index 5
     * and returns "Int32". A null or unlisted type returns an empty string.
     */
    public static String getMetricDataTypeString(MetricDataType type) {
        for (int i = 0; i < validMetricTypes.length; i++) {
            if (type == validMetricTypes[i]) {
                return validMetricTypeStrings[i];
            }
        }
        return "";
    }
    
    /**
     * Matching is exact and case-sensitive, so "int32" or null falls through to the default below.
     */
    public static MetricDataType getMetricDataType(String typeStr) {
        for (int i = 0; i < validMetricTypeStrings.length; i++) {
            if (validMetricTypeStrings[i].equals(typeStr)) {
                return validMetricTypes[i];
            }
        }
        
        // If we get a weird type, let's return a default.
        return MetricDataType.Float;
    }
    
    /**
     * Scalars (numbers, Boolean, DateTime) map to 1, String and Text map to 2, Bytes and every
     * non-string array map to 3, and StringArray maps to 4. For example, UInt8Array gives 3. A
     * null argument fails at the switch with NullPointerException.
     */
    public static int getGriffinVariableType(MetricDataType metricType) throws InvalidArgumentException {
        switch (metricType) {
            case Boolean:
            case DateTime:
            case Double:
            case Float:
            case Int16:
            case Int32:
            case Int64:
            case Int8:
            case UInt16:
            case UInt32:
            case UInt64:
            case UInt8:
                return 1;
            case Bytes:
                return 3;
            case String:
            case Text:
                return 2;
            case DateTimeArray:
            case BooleanArray:
            case DoubleArray:    
            case FloatArray:
            case Int16Array:
            case Int32Array:
            case Int64Array:
            case Int8Array:
            case UInt16Array:   
            case UInt32Array:    
            case UInt64Array:    
            case UInt8Array:
                return 3;
            case StringArray:
                return 4;
            default:
                // Raised for any MetricDataType not named in the cases above.
                throw new InvalidArgumentException("Unsupported data type " + metricType);
        }
    }
}
