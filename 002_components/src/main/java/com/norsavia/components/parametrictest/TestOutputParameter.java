/*
 * Holds one output tag and the text of its value, copied field by field by the copy constructor,
 * and turns that text into data through the design only when asked.
 */
package com.norsavia.components.parametrictest;

import java.io.Serializable;

import com.norsavia.common.Data;
import com.norsavia.design.Design;

/**
 * The value a test writes to one output tag: a number, or a number variable of the design read
 * when the test step runs.
 */
public class TestOutputParameter implements Serializable {
	private static final long serialVersionUID = 1L;

	public TestOutputParameter() {
	}

	public TestOutputParameter(TestOutputParameter from) {
		tag = from.tag;
		value = from.value;
	}

	private String tag = "";

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	private String value = "0";

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * The stored text is trimmed before the design lookup, so spaces typed around a variable name
	 * don't reach it; any failure of the lookup passes to the caller as the declared exception.
	 */
	public Data getResolvedValue(Design design) throws Exception {
		return design.getNumberVariableValue(value.trim());
	}
}
