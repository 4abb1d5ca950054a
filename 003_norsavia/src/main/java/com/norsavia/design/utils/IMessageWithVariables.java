package com.norsavia.design.utils;

import java.util.ArrayList;

import com.norsavia.design.Design;

/**
 * A text with {{Component.Variable}} references whose current values are put in its place.
 */
public interface IMessageWithVariables {
	static IMessageWithVariables create(String text) {
		return new Message(text);
	}

	static String toHandlebarVariable(String ref) {
		return "{{" + ref + "}}";
	}

	/**
	 * Rewrites references of an older form to {{Comp.Var}}. Only the {{…}} form is known to this
	 * code, so the text comes back as it is.
	 */
	static String migrateLegacyVariablesToHandlebars(String text) {
		return text;
	}

	/**
	 * Renames a component in every reference of the text.
	 */
	static String updateComponentName(String text, String oldName, String newName) {
		if (text == null)
			return null;
		StringBuilder result = new StringBuilder();
		for (MessageToken token : MessageToken.tokenizeMessage(text)) {
			if (token.isVariable)
				result.append(toHandlebarVariable(VariableUtilities.updateVariableComponentName(token.getToken(), oldName, newName)));
			else
				result.append(token.getToken());
		}
		return result.toString();
	}

	/** Resolves every reference once; an invalid one is shown as written. */
	void resolve(Design design);

	/** @return the text with the current values of its references */
	String getResolvedMessage();

	/** @return the references in order of appearance */
	String[] getVariableNames();

	/** @return whether every reference names a variable of the design */
	boolean validateMessage(Design design);

	/** The implementation over MessageToken. */
	class Message implements IMessageWithVariables {
		private final ArrayList<MessageToken> tokens;

		Message(String text) {
			tokens = MessageToken.tokenizeMessage(text);
		}

		public void resolve(Design design) {
			for (MessageToken token : tokens) {
				try {
					token.resolveVariable(design);
				} catch (Exception ex) {
					// left unresolved: shown as written
				}
			}
		}

		public String getResolvedMessage() {
			StringBuilder result = new StringBuilder();
			for (MessageToken token : tokens) {
				try {
					result.append(token.processedString());
				} catch (Exception ex) {
					result.append("{{").append(token.getToken()).append(": ").append(ex.getMessage()).append("}}");
				}
			}
			return result.toString();
		}

		public String[] getVariableNames() {
			return tokens.stream().filter(t -> t.isVariable).map(MessageToken::getToken).toArray(String[]::new);
		}

		public boolean validateMessage(Design design) {
			return tokens.stream().allMatch(t -> t.isValid(design));
		}
	}
}
