/*
 * Holds one timestamped, status-tagged value that is a number, a number array, a string or a
 * string array. Every type also carries a double: constructors and setters keep it in step by
 * parsing strings and giving arrays and unparsable text the bad value. Numeric readers can
 * therefore call getDoubleValue on any type. valueString renders any type as text. equals and
 * hashCode compare type, status and value but never the time, so two reads of an unchanged value
 * are equal.
 */
package com.norsavia.common;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import com.norsavia.utils.DoubleMath;

/**
 * A timestamped value with a status. Value types: 0 number (Double), 1 number array (double[]),
 * 2 string (String), 3 string array (String[]). Status: 0 good, 1 warning, 2 bad. The bad value
 * sentinel is -99999.0.
 */
public class Data implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Names of the value types, indexed by value type. */
	public static final String[] VALUE_TYPE_NAMES = { "Number", "Number Array", "String", "String Array" };

	/**
	 * These codes are also the indices of VALUE_TYPE_NAMES, which is how toValueType maps a name
	 * to its code.
	 */
	private static final byte NUMBER = 0;
	private static final byte NUMBER_ARRAY = 1;
	private static final byte STRING = 2;
	private static final byte STRING_ARRAY = 3;

	private static final int GOOD = 0;
	private static final int WARNING = 1;
	private static final int BAD = 2;

	private long time;
	private int status;
	private byte valueType;
	/** The number for type 0; for a string its parsed value or the bad value; otherwise the bad value. */
	private double doubleValue;
	/** The value of types 1 to 3; null for numbers (a string retagged as number keeps it). */
	private Object value;

	/**
	 * Bad placeholder: value -99999.0, status 2, time now.
	 */
	public Data() {
		this(System.currentTimeMillis(), DoubleMath.BAD_VALUE, BAD);
	}

	/**
	 * Good number, time now.
	 */
	public Data(double value) {
		this(System.currentTimeMillis(), value, GOOD);
	}

	/**
	 * Good number array, time now. The array is not copied.
	 */
	public Data(double[] values) {
		this(System.currentTimeMillis(), NUMBER_ARRAY, values, GOOD);
	}

	/**
	 * Good string, time now.
	 */
	public Data(String value) {
		this(System.currentTimeMillis(), STRING, value, GOOD);
	}

	/**
	 * Good string array, time now. The array is not copied.
	 */
	public Data(String[] values) {
		this(System.currentTimeMillis(), STRING_ARRAY, values, GOOD);
	}

	/**
	 * Copy of other (arrays are copied too).
	 */
	public Data(Data other) {
		setData(other);
	}

	public Data(long time, double value, int status) {
		this.time = time;
		this.valueType = NUMBER;
		this.doubleValue = value;
		this.value = null;
		this.status = status;
	}

	/**
	 * Typed value: double[] for type 1, String for 2, String[] for 3. For type 0 a Number or a
	 * numeric String is accepted.
	 */
	public Data(long time, byte valueType, Object value, int status) {
		this.time = time;
		this.status = status;
		this.valueType = valueType;
		if(valueType == NUMBER) {
			// For type 0 a String is parsed, so " 12.5 " gives 12.5; any other object, null
			// included, gives the bad value.
			this.doubleValue = toDouble(value);
			this.value = null;
		}
		else {
			// A string type keeps its parsed number so getDoubleValue works on numeric text; array
			// types get the bad value.
			this.doubleValue = value instanceof String ? toDouble(value) : DoubleMath.BAD_VALUE;
			this.value = value;
		}
	}

	/**
	 * Value type of a name of VALUE_TYPE_NAMES (case ignored); 0 for an unknown name.
	 */
	public static byte toValueType(String name) {
		if(name != null) {
			for(byte i = 0; i < VALUE_TYPE_NAMES.length; i++) {
				// The trimmed name is compared, so " number array " gives 1 and "Number" gives 0;
				// unknown names and null both fall through to 0.
				if(VALUE_TYPE_NAMES[i].equalsIgnoreCase(name.trim())) {
					return i;
				}
			}
		}
		return NUMBER;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isGood() {
		return status == GOOD;
	}

	public boolean isWarning() {
		return status == WARNING;
	}

	/**
	 * Status 2 only; the value is not looked at.
	 */
	public boolean isBad() {
		return status == BAD;
	}

	public boolean isNaN() {
		return Double.isNaN(getDoubleValue());
	}

	public byte getValueType() {
		return valueType;
	}

	/**
	 * Retags the value. A number retagged as string gets its text; a string retagged as number
	 * gets its parsed value (or -99999.0) and keeps its text for a retag back.
	 */
	public void setValueType(byte valueType) {
		// Text is built only from a plain number; a string earlier retagged as number still holds
		// its own text, which is kept. Example: 3.0 retagged as type 2 gets "3".
		if(valueType == STRING && this.valueType == NUMBER && !(value instanceof String)) {
			value = valueString();
		}
		this.valueType = valueType;
	}

	/**
	 * Double for a number, otherwise the stored double[], String or String[] (may be null).
	 */
	public Object getValue() {
		// The type decides, so a string retagged as number returns its parsed Double, not its
		// text.
		return valueType == NUMBER ? Double.valueOf(doubleValue) : value;
	}

	/**
	 * Sets a string value (type 2); the status is not changed.
	 */
	public void setValue(String value) {
		this.valueType = STRING;
		this.value = value;
		// A non-numeric string such as "on" leaves the bad value here.
		this.doubleValue = toDouble(value);
	}

	/**
	 * The number; -99999.0 for arrays and for strings that are not numbers.
	 */
	public double getDoubleValue() {
		return doubleValue;
	}

	/**
	 * Sets a number value (type 0); the status is not changed.
	 */
	public void setDoubleValue(double value) {
		this.valueType = NUMBER;
		this.doubleValue = value;
		this.value = null;
	}

	/**
	 * NaN when the status is bad or the value is bad, else the value.
	 */
	public double getDoubleValueWithNaNForBad() {
		return (isBad() || DoubleMath.IsBad(doubleValue)) ? Double.NaN : doubleValue;
	}

	/**
	 * The value truncated to int.
	 */
	public int getIntValue() {
		// The cast truncates toward zero: -2.7 gives -2, NaN gives 0, and values beyond the int
		// range clamp to Integer.MIN_VALUE or MAX_VALUE.
		return (int) getDoubleValue();
	}

	public void setIntValue(int value) {
		setDoubleValue(value);
	}

	/**
	 * The value truncated to long.
	 */
	public long getLongValue() {
		return (long) getDoubleValue();
	}

	/**
	 * True when the value is not 0.
	 */
	public boolean getDigtialValue() {
		return DoubleMath.NotEqualTo(getDoubleValue(), 0.0);
	}

	/**
	 * Sets the value to 1.0 or 0.0; the status is not changed.
	 */
	public void setDigitalValue(boolean value) {
		setDoubleValue(value ? 1.0 : 0.0);
	}

	/**
	 * Copies time, type, value and status of other into this instance (arrays are copied).
	 */
	public void setData(Data other) {
		this.time = other.time;
		this.status = other.status;
		this.valueType = other.valueType;
		this.doubleValue = other.doubleValue;
		// Arrays are cloned so changing an element in one copy does not change the other; Object[]
		// also matches String[], whose immutable String elements are shared.
		if(other.value instanceof double[]) {
			this.value = ((double[]) other.value).clone();
		}
		else if(other.value instanceof Object[]) {
			this.value = ((Object[]) other.value).clone();
		}
		else {
			this.value = other.value;
		}
	}

	/**
	 * One number Data per element of a number array, with this time and status. A number gives
	 * one element; other types give an empty array.
	 */
	public Data[] toNumberArrayValue() {
		if(valueType == NUMBER) {
			return new Data[] { new Data(time, doubleValue, status) };
		}
		// A type 1 value that is null or not a double[] yields an empty array instead of failing
		// on the cast.
		if(valueType != NUMBER_ARRAY || !(value instanceof double[])) {
			return new Data[0];
		}
		double[] values = (double[]) value;
		Data[] retval = new Data[values.length];
		for(int i = 0; i < values.length; i++) {
			retval[i] = new Data(time, values[i], status);
		}
		return retval;
	}

	/**
	 * Plain text of the value: the string itself for a string, full-precision number text without
	 * a trailing ".0" for a number, comma-separated elements for arrays, "" for null.
	 */
	public String valueString() {
		switch(valueType) {
			case NUMBER:
				return numberText(doubleValue);
			case STRING:
				return value == null ? "" : value.toString();
			default:
				// Example: {1.0, 2.5} gives "1, 2.5", and an empty array gives "".
				if(value instanceof double[]) {
					StringBuilder sb = new StringBuilder();
					for(double d : (double[]) value) {
						if(sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(numberText(d));
					}
					return sb.toString();
				}
				if(value instanceof Object[]) {
					StringBuilder sb = new StringBuilder();
					for(Object o : (Object[]) value) {
						if(sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(o == null ? "" : o.toString());
					}
					return sb.toString();
				}
				return value == null ? "" : value.toString();
		}
	}

	/**
	 * Same as valueString().
	 */
	@Override
	public String toString() {
		return valueString();
	}

	/**
	 * Value based: type, value and status (the time is ignored).
	 */
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(!(obj instanceof Data)) {
			return false;
		}
		Data oth = (Data) obj;
		// The time is not compared: two reads of 5.0 at different times are equal.
		if(valueType != oth.valueType || status != oth.status) {
			return false;
		}
		if(valueType == NUMBER) {
			// Double.compare treats NaN as equal to NaN and keeps 0.0 and -0.0 apart, matching
			// Double.hashCode in hashCode; for numbers the value field is ignored.
			return Double.compare(doubleValue, oth.doubleValue) == 0;
		}
		return Objects.deepEquals(value, oth.value);
	}

	@Override
	public int hashCode() {
		int h = 31 * valueType + status;
		if(valueType == NUMBER) {
			return 31 * h + Double.hashCode(doubleValue);
		}
		// Wrapping value in an array lets Arrays.deepHashCode hash arrays by content and accept
		// null, matching Objects.deepEquals in equals.
		return 31 * h + Arrays.deepHashCode(new Object[] { value });
	}

	private static double toDouble(Object o) {
		if(o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if(o instanceof String) {
			try {
				// Trimming lets " 7 " parse; Double.parseDouble also accepts forms such as "NaN"
				// and "1e3".
				return Double.parseDouble(((String) o).trim());
			}
			catch(NumberFormatException ex) {
				return DoubleMath.BAD_VALUE;
			}
		}
		return DoubleMath.BAD_VALUE;
	}

	private static String numberText(double d) {
		String s = Double.toString(d);
		// Double.toString(3.0) is "3.0" and becomes "3"; an exponent form such as "1.0E10" does
		// not end in ".0" and is kept as is.
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}
}
