/*
 * Resolves one name against a design once, at construction. It tries number, string, number array,
 * string array, number matrix and string matrix in that order, and keeps the first match as an
 * untyped handle with a type code. Callers check isValid or getVariableType, then take the handle
 * from the one typed getter that matches; the others answer null.
 */
package com.norsavia.design.variables;

import com.norsavia.design.Design;

/**
 * A variable resolved as whatever type it has: 1 number, 2 string, 3 number array, 4 string
 * array, 5 number matrix, 6 string matrix; not valid when it is none of them.
 */
public class ResolvedVariable {
	private final String name;
	/**
	 * Stays 0 until a check matches, and stays 0 when none does.
	 */
	private int type = 0;
	private Object handle;

	public ResolvedVariable(Design design, String name) {
		this.name = name;
		try {
			// The first match wins, so a name valid as both a number and a string is held as a
			// number.
			if (design.isValidNumberVariable(name)) {
				handle = design.resolveNumberVariable(name);
				type = 1;
			} else if (design.isValidStringVariable(name)) {
				handle = design.resolveStringVariable(name);
				type = 2;
			} else if (design.isValidNumberArrayVariable(name)) {
				handle = design.resolveNumberArrayVariable(name);
				type = 3;
			} else if (design.isValidStringArrayVariable(name)) {
				handle = design.resolveStringArrayVariable(name);
				type = 4;
			} else if (design.isValidNumberMatrixVariable(name)) {
				handle = design.resolveNumberMatrixVariable(name);
				type = 5;
			} else if (design.isValidStringMatrixVariable(name)) {
				handle = design.resolveStringMatrixVariable(name);
				type = 6;
			}
		} catch (Exception ex) {
			// A check or resolve that throws leaves the variable invalid instead of failing
			// construction, and every typed getter then answers null.
			type = 0;
		}
	}

	public boolean isValid() {
		return type != 0;
	}

	public int getVariableType() {
		return type;
	}

	public String getVariableName() {
		return name;
	}

	public IResolvedNumberVariable getNumber() {
		// The type code guards every cast, so a getter of the wrong kind answers null instead of
		// throwing ClassCastException.
		return type == 1 ? (IResolvedNumberVariable) handle : null;
	}

	public IResolvedStringVariable getString() {
		return type == 2 ? (IResolvedStringVariable) handle : null;
	}

	public IResolvedNumberArrayVariable getNumberArray() {
		return type == 3 ? (IResolvedNumberArrayVariable) handle : null;
	}

	public IResolvedStringArrayVariable getStringArray() {
		return type == 4 ? (IResolvedStringArrayVariable) handle : null;
	}

	public IResolvedNumberMatrixVariable getNumberMatrix() {
		return type == 5 ? (IResolvedNumberMatrixVariable) handle : null;
	}

	public IResolvedStringMatrixVariable getStringMatrix() {
		return type == 6 ? (IResolvedStringMatrixVariable) handle : null;
	}
}
