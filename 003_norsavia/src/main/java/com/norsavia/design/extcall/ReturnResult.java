/*
 * Owns the design variable that receives one return value and converts each returned Java value
 * into it. createResultVariable must run before any updateResultValue, because the updates cast
 * resultVariable to the class that matches the value type. The typed overloads take values
 * directly; the ReturnParameterValues overload pulls the value by name from an answer and
 * dispatches on the same type code. A null value is handled by kind: a number is overwritten with
 * DoubleMath.BAD_VALUE, strings, arrays and matrices keep their last contents under status 2, and
 * multidimensional data is reset to an empty array.
 */
package com.norsavia.design.extcall;

import com.norsavia.common.Data;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.MultiDimensionalDataVariable;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberMatrixVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringArrayVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.extcall.ExtValueType;
import com.norsavia.extcall.ReturnParamInfo;
import com.norsavia.extcall.ReturnParameterValues;
import com.norsavia.utils.DoubleMath;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;

/**
 * One value a JavaCall or PythonCall function returns, kept in a design variable of the calling
 * bean named after it: a number (BOOLEAN as 1 or 0, LONG, DOUBLE), a number array, a string (and
 * the path types), a string array, a number matrix or multidimensional data. A missing value, and
 * a number that is NaN, infinite or -99999, is written with status 2 (bad).
 */
public class ReturnResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Given back by setBean after loading. */
	private transient GAppBean bean;
	private String name;
	private ExtValueType valueType;
	private String description;
	/**
	 * Serialized with the result, unlike bean; each createResultVariable call replaces it.
	 */
	private DesignVariable resultVariable;

	public ReturnResult(GAppBean bean, ReturnParamInfo info) {
		this.bean = bean;
		name = info.getName();
		valueType = info.getValueType();
		description = info.getDescription();
	}

	public void setBean(GAppBean bean) {
		this.bean = bean;
	}

	public String getName() {
		return name;
	}

	public ExtValueType getValueType() {
		return valueType;
	}

	public DesignVariable getResultVariable() {
		return resultVariable;
	}

	/**
	 * Makes a new variable of the kind of the value type, empty or 0 with status good.
	 */
	public void createResultVariable() {
		// Replaces any earlier variable; the new one is owned by bean, which must already be set.
		switch (CallParameter.getVariableType(valueType)) {
		case 1:
			resultVariable = new NumberVariable(bean, name, description, 0d);
			break;
		case 3:
			resultVariable = new NumberArrayVariable(bean, name, description, new double[0]);
			break;
		case 4:
			resultVariable = new StringArrayVariable(bean, name, description, new String[0]);
			break;
		case 5:
			resultVariable = new NumberMatrixVariable(bean, name, description, new Data[0][0]);
			break;
		case 7:
			resultVariable = new MultiDimensionalDataVariable(bean, name, description, new JSONArray());
			break;
		default:
			resultVariable = new StringVariable(bean, name, description, "");
		}
	}

	private void setNumber(Double value) {
		if (value == null)
			((NumberVariable) resultVariable).setDoubleValue(DoubleMath.BAD_VALUE, 2);
		else
			((NumberVariable) resultVariable).setDoubleValue(value, DoubleMath.IsBad(value) ? 2 : 0);
	}

	public void updateResultValue(Boolean value) throws Exception {
		// BOOLEAN is stored as 1 for true and 0 for false; null takes the bad path.
		setNumber(value == null ? null : value ? 1d : 0d);
	}

	public void updateResultValue(Long value) throws Exception {
		setNumber(value == null ? null : value.doubleValue());
	}

	public void updateResultValue(Double value) throws Exception {
		setNumber(value);
	}

	private void setNumbers(Object[] values) throws Exception {
		NumberArrayVariable var = (NumberArrayVariable) resultVariable;
		if (values == null) {
			// Sized from the current array, so the previous elements stay and only their statuses
			// turn bad; an empty array stays empty.
			int[] bad = new int[var.getArraySize()];
			Arrays.fill(bad, 2);
			var.setStatus(bad);
			return;
		}
		var.setData(toData(values));
	}

	private static Data[] toData(Object[] values) {
		Data[] data = new Data[values.length];
		long time = System.currentTimeMillis();
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			// Booleans become 1 or 0 and other elements are read through Number, so a Long 3 gives
			// 3.0; all the elements share one timestamp.
			Double d = value == null ? null : value instanceof Boolean ? ((Boolean) value ? 1d : 0d) : ((Number) value).doubleValue();
			data[i] = DoubleMath.IsBad(d) ? new Data(time, d == null ? DoubleMath.BAD_VALUE : d, 2) : new Data(time, d, 0);
		}
		return data;
	}

	public void updateResultValue(Boolean[] value) throws Exception {
		setNumbers(value);
	}

	public void updateResultValue(Long[] value) throws Exception {
		setNumbers(value);
	}

	public void updateResultValue(Double[] value) throws Exception {
		setNumbers(value);
	}

	public void updateResultValue(Double[][] value) throws Exception {
		NumberMatrixVariable var = (NumberMatrixVariable) resultVariable;
		if (value == null) {
			// A null matrix sets status 2 on each Data cell that getData returns and writes
			// nothing back through setData.
			Data[][] data = var.getData();
			for (Data[] column : data)
				for (Data cell : column)
					cell.setStatus(2);
			return;
		}
		// Each row goes through toData on its own, so ragged rows keep their lengths.
		Data[][] data = new Data[value.length][];
		for (int i = 0; i < value.length; i++)
			data[i] = toData(value[i]);
		var.setData(data);
	}

	public void updateResultValue(String value) throws Exception {
		if (value == null)
			((StringVariable) resultVariable).setStatus(2);
		else
			((StringVariable) resultVariable).setStringValue(value, 0);
	}

	public void updateResultValue(String[] value) throws Exception {
		StringArrayVariable var = (StringArrayVariable) resultVariable;
		// Writes the current strings back with status 2, which keeps the contents but marks them
		// bad.
		if (value == null)
			var.setStringValue(var.getStringValue(), 2);
		else
			var.setStringValue(value, 0);
	}

	public void updateResultValue(JSONArray value) throws Exception {
		((MultiDimensionalDataVariable) resultVariable).setMultiDimensionalJsonData(value == null ? new JSONArray() : value);
	}

	/**
	 * Writes the value of this result's name from a Python answer.
	 */
	public void updateResultValue(ReturnParameterValues values) throws Exception {
		// Looked up by this result's name and valueType; a null answer goes to the same bad-status
		// handling as the typed overloads.
		Object value = values.getValue(name, valueType);
		switch (CallParameter.getVariableType(valueType)) {
		case 1:
			// A number result may arrive as a Boolean or as any Number; true gives 1, false gives
			// 0, and a Long gives its double value.
			setNumber(value == null ? null : value instanceof Boolean ? ((Boolean) value ? 1d : 0d) : ((Number) value).doubleValue());
			break;
		case 3:
			setNumbers((Object[]) value);
			break;
		case 4:
			updateResultValue((String[]) value);
			break;
		case 5:
			updateResultValue((Double[][]) value);
			break;
		case 7:
			updateResultValue((JSONArray) value);
			break;
		default:
			updateResultValue((String) value);
		}
	}
}
