/*
 * Splits a message text into literal and reference tokens. For each reference, it looks the name
 * up in a design as a number, string, number array or string array variable and keeps a live
 * handle. processedString then reads the current value through that handle, so a token resolved
 * once shows new values on every read. References need resolveVariable before processedString
 * gives anything but their written form.
 */
package com.norsavia.design.utils;

import java.util.ArrayList;

import com.norsavia.design.Design;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.text.TextUtils;

/**
 * A piece of a message text: literal text, or a {{Component.Variable}} reference.
 */
public class MessageToken {
	public boolean isVariable;
	/**
	 * resolveVariable sets one of these handles; processedString reads them in the order number,
	 * string, number array, string array.
	 */
	public IResolvedStringVariable resolvedStringVariable;
	public IResolvedNumberVariable resolvedNumberVariable;
	public IResolvedNumberArrayVariable resolvedNumberArrayVariable;
	public IResolvedStringArrayVariable resolvedStringArrayVariable;
	private final String token;

	public MessageToken(String token, boolean isVariable) {
		this.token = token;
		this.isVariable = isVariable;
	}

	/**
	 * @return the literal text, or the variable reference without its braces
	 */
	public String getToken() {
		return token;
	}

	/**
	 * Splits "a {{X.Y}} b" into "a ", X.Y and " b".
	 */
	public static ArrayList<MessageToken> tokenizeMessage(String text) {
		ArrayList<MessageToken> tokens = new ArrayList<>();
		if (text == null)
			return tokens;
		int pos = 0;
		while (pos < text.length()) {
			// Trace of "a {{X.Y}} b": open is 2 and close is 7. This adds "a ", then the reference
			// X.Y, and sets pos to 9. The next pass finds no "{{" and adds " b".
			int open = text.indexOf("{{", pos);
			// The search for the closing pair starts after the opening pair. So "{{}}" is an empty
			// reference and "}}{{" has none.
			int close = open < 0 ? -1 : text.indexOf("}}", open + 2);
			// When no complete pair is left, the rest of the text, stray braces included, becomes
			// literal. An empty text gives no tokens.
			if (open < 0 || close < 0) {
				tokens.add(new MessageToken(text.substring(pos), false));
				break;
			}
			if (open > pos)
				tokens.add(new MessageToken(text.substring(pos, open), false));
			// Text between the braces is trimmed. A second "{{" inside stays part of the name, so
			// "{{a{{b}}" gives the reference a{{b.
			tokens.add(new MessageToken(text.substring(open + 2, close).trim(), true));
			pos = close + 2;
		}
		return tokens;
	}

	/**
	 * @return whether the reference names a number, string, number array or string array variable
	 */
	public boolean isValid(Design design) {
		return !isVariable || design.isValidNumberVariable(token) || design.isValidStringVariable(token)
				|| design.isValidNumberArrayVariable(token) || design.isValidStringArrayVariable(token);
	}

	public void resolveVariable(Design design) throws Exception {
		if (!isVariable)
			return;
		// The checks run in this order, so a name valid as several kinds resolves as the first
		// one. When none matches, this throws, and Message.resolve catches that.
		if (design.isValidNumberVariable(token))
			resolvedNumberVariable = design.resolveNumberVariable(token);
		else if (design.isValidStringVariable(token))
			resolvedStringVariable = design.resolveStringVariable(token);
		else if (design.isValidNumberArrayVariable(token))
			resolvedNumberArrayVariable = design.resolveNumberArrayVariable(token);
		else if (design.isValidStringArrayVariable(token))
			resolvedStringArrayVariable = design.resolveStringArrayVariable(token);
		else
			throw new Exception("Invalid variable " + token);
	}

	/**
	 * @return the literal text, or the variable's current value; array elements are joined by ", "
	 */
	public String processedString() throws Exception {
		if (resolvedNumberVariable != null)
			return TextUtils.FormatDouble(resolvedNumberVariable.getNumberValue().getDoubleValue());
		if (resolvedStringVariable != null)
			return resolvedStringVariable.getStringValue();
		if (resolvedNumberArrayVariable != null) {
			StringBuilder text = new StringBuilder();
			for (com.norsavia.common.Data d : resolvedNumberArrayVariable.getNumberArray())
				text.append(text.length() > 0 ? ", " : "").append(TextUtils.FormatDouble(d.getDoubleValue()));
			return text.toString();
		}
		if (resolvedStringArrayVariable != null)
			return String.join(", ", resolvedStringArrayVariable.getStringArray());
		// With no handle set, a reference reads as it was written, braces restored.
		return isVariable ? "{{" + token + "}}" : token;
	}
}
