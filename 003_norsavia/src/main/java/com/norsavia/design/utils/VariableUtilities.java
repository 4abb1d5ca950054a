/*
 * Rewrites and resolves the text of variable references. Renaming runs one regular expression over
 * the whole reference, so subscripts that are references themselves are renamed too.
 * resolveIndexIfAny asks the design for the value of each subscript.
 */
package com.norsavia.design.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.norsavia.design.Design;
import com.norsavia.utils.text.TextUtils;

/**
 * Helpers for variable references ("Component.Variable", "Comp.Arr[Other.Index]").
 */
public final class VariableUtilities {
	private VariableUtilities() {
	}

	/**
	 * Renames the component in a reference, in its subscripts too; the old name is matched
	 * ignoring case. "Old.Arr[old.i]" becomes "New.Arr[New.i]". A null reference stays null.
	 */
	public static String updateVariableComponentName(String ref, String oldName, String newName) {
		if (ref == null || oldName == null || newName == null)
			return ref;
		// The lookbehind stops a longer name or a later part of a reference from matching. With
		// the old name Pump, "MyPump.X" and "A.Pump.X" stay as they are, and "Pump" with no dot
		// after it is left alone.
		Pattern pattern = Pattern.compile("(?<![A-Za-z0-9_.])" + Pattern.quote(oldName) + "\\.", Pattern.CASE_INSENSITIVE);
		// quoteReplacement keeps a $ or a backslash in the new name literal.
		return pattern.matcher(ref).replaceAll(Matcher.quoteReplacement(newName + "."));
	}

	/**
	 * Renames the component in every reference of the array, in place.
	 */
	public static void updateVariableComponentName(String[] refs, String oldName, String newName) {
		if (refs == null)
			return;
		for (int i = 0; i < refs.length; i++)
			refs[i] = updateVariableComponentName(refs[i], oldName, newName);
	}

	/**
	 * For log text: replaces each subscript that is a variable by its current value, so
	 * "A.Arr[B.i]" reads "A.Arr[3]".
	 */
	public static String resolveIndexIfAny(String ref, Design design) throws Exception {
		int bracket = ref.indexOf('[');
		if (bracket < 0)
			return ref;
		// Everything after the first '[' is rebuilt only from the subscripts. Each subscript is
		// read as a number variable and cut to an int by getIntValue. With B.i at 3.0,
		// "A.Arr[B.i]" becomes "A.Arr[3]".
		StringBuilder result = new StringBuilder(ref.substring(0, bracket));
		for (String subscript : TextUtils.GetArraySubscripts(ref))
			result.append('[').append(design.getNumberVariableValue(subscript).getIntValue()).append(']');
		return result.toString();
	}
}
