/*
 * Holds one named device metric (its value, timestamp, quality code and optional variable name)
 * and converts that value to and from Data objects, strings and string arrays. Outgoing
 * conversions (toData, toDataArray, toStringValue, toStringArrayValue) switch on
 * runtimeValueDataType, which setValue can change. Incoming conversions (setValueFromData and the
 * others) switch on the final declaredDataType. applyGriffinVariableValue picks the incoming path
 * from griffinVariableType, which the constructor derives once from the declared type. It resolves
 * the design variable on first use and caches it in transient fields, which standard Java
 * deserialization leaves null, so they are resolved again after loading.
 */
package com.norsavia.mqtt.client;

import com.norsavia.common.Data;
import com.norsavia.common.serialization.RebuiltOnLoad;
import com.norsavia.design.Design;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.InvalidArgumentException;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Date;

import org.eclipse.tahu.message.model.MetricDataType;

/**
 * DeviceMetric represents a single named metric value of a device.
 */
public class DeviceMetric implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String name;    
    /**
     * Fixed at construction; every incoming conversion switches on this type to decide which Java
     * class to store.
     */
    private final MetricDataType declaredDataType;
    /**
     * Starts equal to the declared type and is changed only by setValue; outgoing conversions cast
     * the value according to this type.
     */
    @RebuiltOnLoad
    private MetricDataType runtimeValueDataType;
    /**
     * Derived from declaredDataType by MetricDataTypeUtil; applyGriffinVariableValue dispatches on
     * the values 1 to 4 and returns false for any other value.
     */
    private final int griffinVariableType;
    @RebuiltOnLoad
    private Object value;
    @RebuiltOnLoad
    private long timestamp;
    @RebuiltOnLoad
    private QualityCode qualityCode;
    private String variableName;    
    /**
     * Carried only by its getter and setter; the copy constructor does not copy it.
     */
    private String errorMessage;
    /**
     * These four caches are filled lazily by applyGriffinVariableValue, at most one per metric in
     * practice, and are not copied by the copy constructor.
     */
    transient IResolvedNumberVariable resolvedNumberVariable;
    transient IResolvedNumberArrayVariable resolvedNumberArrayVariable;
    transient IResolvedStringVariable resolvedStringVariable;
    transient IResolvedStringArrayVariable resolvedStringArrayVariable;
    
//Contruct a metric with no value
    public DeviceMetric(String name, MetricDataType type) throws InvalidArgumentException {
        this(name, null, type);
    }
    
//Construct a metric with no variable name
    public DeviceMetric(String name, Object value, MetricDataType type) throws InvalidArgumentException {
        this(name, value, type, null);
    }

// Construct using full values
    public DeviceMetric(String name, Object value, MetricDataType type, String variableName) throws InvalidArgumentException {
        // The name must be non-null because it is trimmed; a null variableName is allowed and
        // simply leaves the field null.
        this.name = name.trim();
        this.value = value;
        this.declaredDataType = type;
        // Until setValue is called, the runtime type is the declared type, so outgoing conversions
        // cast the value as the declared type.
        this.runtimeValueDataType = type;
        if (variableName != null)
            this.variableName = variableName.trim();
        
        // Computed once; because declaredDataType is final, this value can never drift from it.
        griffinVariableType = MetricDataTypeUtil.getGriffinVariableType(declaredDataType);
    }

//Copy constructor
    public DeviceMetric(DeviceMetric from) {
        name = from.name;
        timestamp = from.timestamp;
        declaredDataType =from.declaredDataType ;
        runtimeValueDataType = from.runtimeValueDataType;
        // Copies the reference only, so an array value is the same array object in the copy and in
        // the original.
        value = from.value;
        variableName = from.variableName;
        griffinVariableType = from.griffinVariableType;
        qualityCode = from.qualityCode;
    }
    
    /**
     * Java serialization calls this after reading the object; if the stream held no runtime type,
     * it falls back to the declared type so that the switches in the conversion methods never see
     * null.
     */
    private Object readResolve() {
        if (runtimeValueDataType == null)
            runtimeValueDataType = declaredDataType;
        return this;
    }
    
//Get the name of this metric
    public String getName() {
        return name;
    }

//Get the optional associated variable name string
    public String getVariableName() {
        return variableName;
    }

//Set the associated variable name
    public void setVariableName(String variableName) {
        this.variableName = variableName;
    }

//Get the metric's value
    public Object getValue() {
        return value;
    }
//Get the metric's data type
    public MetricDataType getDeclaredDataType() {
        return declaredDataType;
    }

//Get the metric's actual value type
    public MetricDataType getRuntimeDataType() {
        return runtimeValueDataType;
    }

//Set the metric's value, data type, and timestamp
    public void setValue(long timestamp, Object val, MetricDataType valType) {
        // valType must describe the Java class of val, because toData and its siblings cast
        // according to it; for example setValue(t, 5, Int32) stores an Integer that toData reads
        // as 5.0.
        this.timestamp = timestamp;
        this.value = val;
        this.runtimeValueDataType = valType;
    }

//Set the metric's timestamp
    public void setTimestamp(long time) {
        this.timestamp = time;
    }

//Get the metric's timestamp
    public long getTimestamp() {
        return timestamp;
    }

//Get any error message
    public String getErrorMessage() {
        return errorMessage;
    }

//Set an error message
    public void setErrorMessage(String err) {
        errorMessage = err;
    }

//Get the Griffin variable type (NUMBER / STRING / NUMBER_ARRAY / STRING_ARRAY)
    public int getGriffinVariableType() {
        return griffinVariableType;
    }

//Get the metric's quality code status
    public QualityCode getQualityCode() {
        return qualityCode;
    }

//Set the metric's quality code status
    public void setQualityCode(QualityCode qualityCode) {
        this.qualityCode = qualityCode;
    }
    
//Convert a single (scalar) value metric to Griffin Data object
    public Data toData() throws InvalidArgumentException {
        
        // no value is reported with bad status (2)
        if (value == null)
            return new Data(timestamp, -99999.0, 2);
        
        // Status 0 is reported when no quality code is set; otherwise the quality code's
        // griffinQualityType is used.
        int status = 0;
        if (qualityCode != null)
            status = qualityCode.griffinQualityType;
        
        // Each case casts to the class this metric stores for that type and widens it to double,
        // for example UInt8 as Short, UInt16 as Integer, UInt32 as Long and UInt64 as BigInteger;
        // Boolean true becomes 1.0.
        switch (runtimeValueDataType) {
            case Boolean:
                return new Data(timestamp, (((Boolean)value).booleanValue() ? 1.0 : 0.0), status);
            case DateTime:
                // A date is reported as its epoch-millisecond count.
                return new Data(timestamp, ((Date)value).getTime(), status);
            case Double:
                return new Data(timestamp, ((Double)value).doubleValue(), status);
            case Float:
                return new Data(timestamp, ((Float)value).doubleValue(), status);
            case Int16:
            case UInt8:
                return new Data(timestamp, ((Short)value).doubleValue(), status);
            case Int32:
            case UInt16:
                return new Data(timestamp, ((Integer)value).doubleValue(), status);
            case Int64:
            case UInt32:
                return new Data(timestamp, ((Long)value).doubleValue(), status);
            case Int8:
                return new Data(timestamp, ((Byte)value).doubleValue(), status);
            case UInt64:
                // BigInteger.doubleValue rounds values above 2^53, so very large UInt64 values
                // lose low-order digits.
                return new Data(timestamp, ((BigInteger)value).doubleValue(), status);
            // String, Text and all array types land here; those are handled by the string and
            // array methods.
            default:
                throw new InvalidArgumentException("Unsupported data type " + runtimeValueDataType 
                        + " encountered for number value");
        }

    }
    
//Set a single (scalar) numeric metric from a Data object
    public boolean setValueFromData(Data val) throws InvalidArgumentException {
        
        // A bad Data clears the value and returns false, leaving the quality code and timestamp as
        // they were.
        if (val.isBad()) {
            value = null;
            return false;
        }
        // The value is stored in the declared type's class; the timestamp and runtimeValueDataType
        // are not touched here.
        switch (declaredDataType) {
            case Boolean:
                value = val.getDigtialValue(); 
                break;
            case DateTime:
                value = new Date(val.getLongValue());
                break;
            case Double:
                value = val.getDoubleValue();
                break;
            case Float:
               value = (float) val.getDoubleValue();
               break;
            case Int16:
            case UInt8:
                // The narrowing cast wraps out-of-range values, for example an int of 70000
                // becomes the short 4464.
                value = (short) val.getIntValue();
                break;
            case Int32:
            case UInt16:
                value = val.getIntValue();
                break;
            case Int64:
            case UInt32:
                value = val.getLongValue();
                break;
            case Int8:
                // Same wrapping for bytes, for example 300 becomes 44.
                value = (byte) val.getIntValue();
                break;
            case UInt64:
                // Built from a signed long, so a negative long gives a negative BigInteger.
                value = BigInteger.valueOf(val.getLongValue());
                break;
            default:
                throw new InvalidArgumentException("Data cannot be converted to type " + declaredDataType);
        }
        
        // Maps Data status 0, 1 and 2 to good, warning and bad quality. Any other status clears
        // the quality code, so a later toData reports status 0; for example status 5 becomes null
        // here and then 0.
        switch (val.getStatus()) {
            case 0:
                qualityCode = QualityCodeLookup.GOOD_QUALITY;
                break;
            case 1:
                qualityCode = QualityCodeLookup.WARNING_QUALITY;
                break;
            case 2:
                qualityCode = QualityCodeLookup.BAD_QUALITY;
                break;
            default:
                qualityCode = null;
        }
        return true;
    }

//Convert an array metric to Data objects
    public Data[] toDataArray() throws InvalidArgumentException {
        
        // A null value gives an empty array, unlike toData, which reports a bad sentinel point.
        if (value == null)
            return new Data[0];
        
        int status = 0;
        if (qualityCode != null)
            status = qualityCode.griffinQualityType;
        
        Data[] retval; 
        Boolean[] boolArr;
        Date[] dateArr;
        Double[] doubleArr;
        Float[] floatArr;
        Short[] shortArr;
        Integer[] intArr;
        Long[] longArr;
        Byte[] byteArr;
        BigInteger[] bigIntArr;
        byte[] bytes;
        // Every element gets the metric's single timestamp and status; elements are unboxed, so
        // each must be non-null.
        switch (runtimeValueDataType) {
            case BooleanArray:
                boolArr = (Boolean[])value;
                retval = new Data[boolArr.length];
                for (int i=0; i<boolArr.length; i++)
                    retval[i] = new Data(timestamp, (boolArr[i].booleanValue() ? 1.0 : 0.0), status);
                return retval;
            case DateTimeArray:
                dateArr = (Date[])value;
                retval = new Data[dateArr.length];
                for (int i=0; i<dateArr.length; i++)
                    retval[i] = new Data(timestamp, dateArr[i].getTime(), status);
                return retval;
            case DoubleArray:
                doubleArr = (Double[])value;
                retval = new Data[doubleArr.length];
                for (int i=0; i<doubleArr.length; i++)
                    retval[i] = new Data(timestamp, doubleArr[i].doubleValue(), status);
                return retval;
            case FloatArray:
                floatArr = (Float[])value;
                retval = new Data[floatArr.length];
                for (int i=0; i<floatArr.length; i++)
                    retval[i] = new Data(timestamp, floatArr[i].floatValue(), status);
                return retval;
            case Int16Array:
            case UInt8Array:
                shortArr = (Short[])value;
                retval = new Data[shortArr.length];
                for (int i=0; i<shortArr.length; i++)
                    retval[i] = new Data(timestamp, shortArr[i].shortValue(), status);
                return retval;
            case Int32Array:
            case UInt16Array:
                intArr = (Integer[])value;
                retval = new Data[intArr.length];
                for (int i=0; i<intArr.length; i++)
                    retval[i] = new Data(timestamp, intArr[i].intValue(), status);
                return retval;
            case Int64Array:
            case UInt32Array:
                longArr = (Long[])value;
                retval = new Data[longArr.length];
                for (int i=0; i<longArr.length; i++)
                    retval[i] = new Data(timestamp, longArr[i].longValue(), status);
                return retval;
            case Int8Array:
                byteArr = (Byte[])value;
                retval = new Data[byteArr.length];
                for (int i=0; i<byteArr.length; i++)
                    retval[i] = new Data(timestamp, byteArr[i].byteValue(), status);
                return retval;
            // Bytes is held as a primitive byte[], unlike Int8Array, which uses boxed Byte[].
            case Bytes:
                bytes = (byte[])value;
                retval = new Data[bytes.length];
                for (int i=0; i<bytes.length; i++)
                    retval[i] = new Data(timestamp, bytes[i], status);
                return retval;
            // As in toData, each BigInteger is rounded to double.
            case UInt64Array:
                bigIntArr = (BigInteger[])value;
                retval = new Data[bigIntArr.length];
                for (int i=0; i<bigIntArr.length; i++)
                    retval[i] = new Data(timestamp, bigIntArr[i].doubleValue(), status);
                return retval;
            default:
                throw new InvalidArgumentException("Unsupported data type " + runtimeValueDataType 
                        + " encountered");
        }        
    }
    
//Convert an array of Data to an array metric
    public boolean setValueFromDataArray(Data[] val) throws InvalidArgumentException {

        Boolean[] boolArr;
        Date[] dateArr;
        Double[] doubleArr;
        Float[] floatArr;
        Short[] shortArr;
        Integer[] intArr;
        Long[] longArr;
        Byte[] byteArr;
        BigInteger[] bigIntArr;
        byte[] bytes;
        // Starts true and is cleared by any bad element; a bad element leaves its slot null in the
        // boxed arrays. For example, DoubleArray input [good 1.5, bad, good 2.0] stores {1.5,
        // null, 2.0} and returns false.
        boolean retval = true;

        // val must be non-null because its length sizes the new array; an empty val stores an
        // empty array and returns true.
        switch (declaredDataType) {
            case BooleanArray:
                boolArr = new Boolean[val.length];
                for (int i=0; i<boolArr.length; i++) {
                    if (!val[i].isBad())
                        boolArr[i] = val[i].getDigtialValue();
                    else
                        retval = false;
                }
                value =  boolArr;
                break;

            case DateTimeArray:
                dateArr = new Date[val.length];
                for (int i=0; i<dateArr.length; i++) {
                    if (!val[i].isBad())
                        dateArr[i] = new Date(val[i].getLongValue());
                    else
                        retval = false;
                }
                value =  dateArr;
                break;

            case DoubleArray:
                doubleArr = new Double[val.length];
                for (int i=0; i<doubleArr.length; i++) {
                    if (!val[i].isBad())
                        doubleArr[i] = val[i].getDoubleValue();
                    else
                        retval = false;
                }
                value =  doubleArr;
                break;
            case FloatArray:
                floatArr = new Float[val.length];
                for (int i=0; i<floatArr.length; i++) {
                    if (!val[i].isBad())
                        floatArr[i] = (float) val[i].getDoubleValue();
                    else
                        retval = false;
                }
                value =  floatArr;
                break;
            case Int16Array:
            case UInt8Array:
                shortArr = new Short[val.length];
                for (int i=0; i<shortArr.length; i++) {
                    if (!val[i].isBad())
                        shortArr[i] = (short) val[i].getIntValue();
                    else
                        retval = false;
                }
                value =  shortArr;
                break;
            case Int32Array:
            case UInt16Array:
                intArr = new Integer[val.length];
                for (int i=0; i<intArr.length; i++) {
                    if (!val[i].isBad())
                        intArr[i] = val[i].getIntValue();
                    else
                        retval = false;
                }
                value =  intArr;
                break;
            case Int64Array:
            case UInt32Array:
                longArr = new Long[val.length];
                for (int i=0; i<longArr.length; i++) {
                    if (!val[i].isBad())
                        longArr[i] = val[i].getLongValue();
                    else
                        retval = false;
                }
                value =  longArr;
                break;
            case Int8Array:
                byteArr = new Byte[val.length];
                for (int i=0; i<byteArr.length; i++) {
                    if (!val[i].isBad())
                        byteArr[i] = (byte) val[i].getIntValue();
                    else
                        retval = false;
                }
                value =  byteArr;
                break;
            // In this primitive array, bad elements stay at 0 rather than null.
            case Bytes:
                bytes = new byte[val.length];
                for (int i=0; i<bytes.length; i++) {
                    if (!val[i].isBad())
                        bytes[i] = (byte) val[i].getIntValue();
                    else
                        retval = false;
                }
                value =  bytes;
                break;
            case UInt64Array:
                bigIntArr = new BigInteger[val.length];
                for (int i=0; i<bigIntArr.length; i++) {
                    if (!val[i].isBad())
                        bigIntArr[i] = BigInteger.valueOf(val[i].getLongValue()); 
                    else
                        retval = false;
                }
                value = bigIntArr;
                break;
            default:
                throw new InvalidArgumentException("Data[] cannot be converted to type " + declaredDataType);
        }
        // Quality reflects only whether any element was bad; per-element warning statuses are not
        // kept, so all-warning input still yields GOOD_QUALITY.
        qualityCode = retval ? QualityCodeLookup.GOOD_QUALITY : QualityCodeLookup.BAD_QUALITY;
        return retval;
    }

//Return the string value (with data type check) 
    public String toStringValue() throws InvalidArgumentException {
        // A null value returns null before the type is checked, so a null value never throws here.
        if (value == null)
            return null;

        switch (runtimeValueDataType) {
            case String:
            case Text:
                return (String)value;
            default:
                throw new InvalidArgumentException("Unsupported data type " + runtimeValueDataType 
                    + " encountered");
        }
    }
    
//Set a string value (with data type check)
    public boolean setValueFromString(String val) throws InvalidArgumentException {
        // A null val is stored and reported as false; for any other declared type, the current
        // value is left unchanged and an exception is thrown.
        switch (declaredDataType) {
            case String:
            case Text:
                value = val;
                return (null != val);
            default:
                throw new InvalidArgumentException("String cannot be converted to type " + declaredDataType);
        }
    }

//Return a string[] value (returns empty array if no value) 
    public String[] toStringArrayValue() throws InvalidArgumentException {
        // A null value gives an empty array and skips the type check.
        if (value == null)
            return new String[0];

        switch (runtimeValueDataType) {
            case StringArray:
                // Returns the stored array itself, so a caller that changes its elements changes
                // this metric's value.
                return (String[])value;
            default:
                throw new InvalidArgumentException("Unsupported data type " + runtimeValueDataType 
                    + " encountered");
        }
    }
    
//Set an array of strings 
    public boolean setValueFromStringArray(String[] val) throws InvalidArgumentException {
        // The array is stored before it is scanned, so an array such as {"a", null} is kept but
        // reported as false.
        if (declaredDataType == MetricDataType.StringArray) {
            value = val;
            for (String v : val)
                if (v == null)
                    return false;
            return true;
        } else {
            throw new InvalidArgumentException("String array cannot be converted to type " + declaredDataType);             
        }
    }
    
//Set this metric's value from the associated Griffin design variable of the appropriate type
    public boolean applyGriffinVariableValue(Design design) throws Exception {
        // The variable is resolved by variableName on first use and the resolved object is reused
        // on later calls; the boolean result is that of the matching setValueFrom method.
        switch (griffinVariableType) {
            case 1: // number
                if (resolvedNumberVariable == null)
                    resolvedNumberVariable = design.resolveNumberVariable(variableName);
                return setValueFromData(resolvedNumberVariable.getNumberValue());
            case 3: // number array
                if (resolvedNumberArrayVariable == null)
                    resolvedNumberArrayVariable = design.resolveNumberArrayVariable(variableName);
                return setValueFromDataArray(resolvedNumberArrayVariable.getNumberArray());
            case 2: // string
                if (resolvedStringVariable == null)
                    resolvedStringVariable = design.resolveStringVariable(variableName);
                return setValueFromString(resolvedStringVariable.getStringValue());
            case 4: // string array
                if (resolvedStringArrayVariable == null)
                    resolvedStringArrayVariable = design.resolveStringArrayVariable(variableName);
                return setValueFromStringArray(resolvedStringArrayVariable.getStringArray());
        }
        // Reached only for an unrecognised griffinVariableType; the value is left unchanged.
        return false;
    }
}
