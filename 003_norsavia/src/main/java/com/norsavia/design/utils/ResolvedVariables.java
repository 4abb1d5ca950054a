/*
 * Caches the handles that a design gives for number, number array and string array variable names,
 * so repeated reads by name do not resolve the name again. Each getter resolves a name on its
 * first call, stores the handle, and reads the current value through it on every call. The lookup
 * happens once, but values stay current. A resolve that throws stores nothing, so the next call
 * for that name tries again.
 */
package com.norsavia.design.utils;

import java.util.HashMap;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;

/**
 * Reads variables of one design by name, resolving each name once and keeping the handle for
 * later reads.
 */
public class ResolvedVariables {
	private final Design design;
	/**
	 * Keyed by the exact name text, so "Pump.Flow" and "pump.Flow" are cached apart.
	 */
	private final HashMap<String, IResolvedNumberVariable> numbers = new HashMap<>();
	private final HashMap<String, IResolvedNumberArrayVariable> numberArrays = new HashMap<>();
	private final HashMap<String, IResolvedStringArrayVariable> stringArrays = new HashMap<>();

	public ResolvedVariables(Design design) {
		this.design = design;
	}

	public boolean isValidNumberVariable(String name) {
		// A name already cached counts as valid without asking the design again.
		return numbers.containsKey(name) || design.isValidNumberVariable(name);
	}

	public boolean isValidNumberArrayVariable(String name) {
		return numberArrays.containsKey(name) || design.isValidNumberArrayVariable(name);
	}

	public boolean isValidStringArrayVariable(String name) {
		return stringArrays.containsKey(name) || design.isValidStringArrayVariable(name);
	}

	public Data getNumberVariableValue(String name) throws Exception {
		IResolvedNumberVariable var = numbers.get(name);
		if (var == null) {
			var = design.resolveNumberVariable(name);
			numbers.put(name, var);
		}
		return var.getNumberValue();
	}

	public Data[] getNumberArrayVariableValue(String name) throws Exception {
		IResolvedNumberArrayVariable var = numberArrays.get(name);
		if (var == null) {
			var = design.resolveNumberArrayVariable(name);
			numberArrays.put(name, var);
		}
		return var.getNumberArray();
	}

	public String[] getStringArrayVariableValue(String name) throws Exception {
		IResolvedStringArrayVariable var = stringArrays.get(name);
		if (var == null) {
			var = design.resolveStringArrayVariable(name);
			stringArrays.put(name, var);
		}
		return var.getStringArray();
	}
}
