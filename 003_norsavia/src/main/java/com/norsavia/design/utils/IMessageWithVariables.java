/*
 * Parses a text into literal and {{Component.Variable}} tokens once, when the message is created,
 * and answers every later question from that token list. A caller resolves the references against
 * a design with resolve, then reads getResolvedMessage. Before resolve, or for a reference that
 * failed to resolve, the reference prints as {{name}}. Values are read through the resolved
 * handles each time getResolvedMessage runs, so one resolve serves many reads.
 */
package com.norsavia.design.utils;

import java.util.ArrayList;

import com.norsavia.design.Design;

/**
 * A text with {{Component.Variable}} references whose current values are put in its place.
 */
public interface IMessageWithVariables {
	static IMessageWithVariables create(String text) {
		return new Message(text, false);
	}

	/**
	 * With html, the values put in the text are HTML-escaped, so that a value shows as written
	 * inside an HTML text.
	 */
	static IMessageWithVariables create(String text, boolean html) {
		return new Message(text, html);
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
			// The reference was trimmed when tokenized, so "{{ Old.X }}" comes back as
			// "{{New.X}}". An unclosed "{{" stays literal text and is never renamed.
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

	/** @return the references and the words of the text, for searching the design */
	String[] getKeywords();

	/** @return the text with a ? in place of each reference, for a PreparedStatement */
	String getSqlParameterizedString();

	/** The implementation over MessageToken. */
	class Message implements IMessageWithVariables {
		private final ArrayList<MessageToken> tokens;
		private final boolean html;

		Message(String text, boolean html) {
			// The text is tokenized only here; the token list and the html flag never change
			// afterwards.
			tokens = MessageToken.tokenizeMessage(text);
			this.html = html;
		}

		public void resolve(Design design) {
			for (MessageToken token : tokens) {
				// Each reference resolves on its own. One failure leaves that token unresolved,
				// and the rest still resolve.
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
					String value = token.processedString();
					// Only the values of references are escaped in html mode; the literal text is
					// copied unescaped.
					result.append(html && token.isVariable ? escapeHtml(value) : value);
				} catch (Exception ex) {
					// A failing read puts the reference and the exception's message into the text,
					// as {{Pump.Flow: message}}, so the rest of the message is still built.
					result.append("{{").append(token.getToken()).append(": ").append(ex.getMessage()).append("}}");
				}
			}
			return result.toString();
		}

		public String[] getVariableNames() {
			return tokens.stream().filter(t -> t.isVariable).map(MessageToken::getToken).toArray(String[]::new);
		}

		public boolean validateMessage(Design design) {
			// Literal tokens count as valid, so a text without references, an empty one included,
			// is always valid.
			return tokens.stream().allMatch(t -> t.isValid(design));
		}

		public String[] getKeywords() {
			ArrayList<String> keywords = new ArrayList<>();
			for (MessageToken token : tokens) {
				if (token.isVariable)
					keywords.add(token.getToken());
				else
					for (String word : token.getToken().trim().split("\\s+"))
						if (!word.isEmpty())
							keywords.add(word);
			}
			return keywords.toArray(new String[0]);
		}

		public String getSqlParameterizedString() {
			StringBuilder result = new StringBuilder();
			// The ? marks stand in the order of getVariableNames, so the i-th bound parameter
			// belongs to the i-th reference.
			for (MessageToken token : tokens)
				result.append(token.isVariable ? "?" : token.getToken());
			return result.toString();
		}

		private static String escapeHtml(String value) {
			// The & is replaced first so that the & of the entities added next is not escaped
			// again: a<b becomes a&lt;b, not a&amp;lt;b.
			return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		}
	}
}
