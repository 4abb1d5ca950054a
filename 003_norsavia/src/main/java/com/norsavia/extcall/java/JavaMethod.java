/*
 * Holds one method's body code next to the name, description, parameters and return values kept by
 * Function. CustomClassEditorDialog reads the code through getCode and builds new instances from
 * its edits.
 */
package com.norsavia.extcall.java;

import com.norsavia.extcall.CallParamInfo;
import com.norsavia.extcall.Function;
import com.norsavia.extcall.ReturnParamInfo;

/**
 * A method of a CustomClass: its parameters, return values and the Java code of its body. The
 * body sees the parameters as variables of their Java types and sets the return values, which
 * are variables of their Java types set to their defaults first.
 */
public class JavaMethod extends Function {
	private static final long serialVersionUID = 1L;

	/**
	 * May be null; the editor shows a null code as an empty area.
	 */
	private String code;

	public JavaMethod(String name, String description, CallParamInfo[] callParameters, ReturnParamInfo[] returnParameters, String code) {
		super(name, description, callParameters, returnParameters);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
