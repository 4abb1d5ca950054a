/*
 * Helpers for SQL components. quote turns a table or column name into a quoted identifier for the
 * database type. resolveName gives a name field as an IResolvedStringVariable: either the design's
 * string variable of that name, or a read-only wrapper around the literal text.
 */
package com.norsavia.components.sqlread;

import com.norsavia.design.Design;
import com.norsavia.design.variables.IResolvedStringVariable;

/**
 * Table and column names in SQL text, and the names a SQL component is given.
 */
public final class SqlIdentifiers {

	private SqlIdentifiers() {
	}

	/**
	 * Quotes a table or column name for the database type: [name] for type 1 (SQL Server), "name"
	 * for type 2. Each part of a dotted name is quoted on its own (dbo.Readings gives
	 * [dbo].[Readings]). A name already holding a quote character ([, " or `) is left as written.
	 */
	public static String quote(String name, int databaseType) {
		String trimmed = name.trim();
		// Example: "[dbo].Readings" is returned as typed, so a name quoted by hand is never quoted
		// twice.
		if (trimmed.indexOf('[') >= 0 || trimmed.indexOf('"') >= 0 || trimmed.indexOf('`') >= 0)
			return trimmed;
		StringBuilder quoted = new StringBuilder();
		// The -1 limit keeps empty parts, so "a..b" with type 1 gives [a].[].[b].
		for (String part : trimmed.split("\\.", -1)) {
			if (quoted.length() > 0)
				quoted.append('.');
			// Closing quotes inside a part are doubled: with type 1, "x]y" gives [x]]y], and with
			// type 2, a " becomes "".
			if (databaseType == 2)
				quoted.append('"').append(part.trim().replace("\"", "\"\"")).append('"');
			else
				quoted.append('[').append(part.trim().replace("]", "]]")).append(']');
		}
		return quoted.toString();
	}

	/**
	 * The string variable a table, server, database or user name field names, or else the text of
	 * the field itself: these names are typed as text or taken from a string variable.
	 */
	public static IResolvedStringVariable resolveName(Design design, String text) {
		if (design.isValidStringVariable(text))
			return design.resolveStringVariable(text);
		// The wrapper reports itself valid with status 0, returns the text as both name and value,
		// and throws on any change.
		return new IResolvedStringVariable() {
			public String getName() {
				return text;
			}

			public boolean isValid() {
				return true;
			}

			public String getStringValue() {
				return text;
			}

			public void setStringValue(String value) throws Exception {
				throw new Exception("The text " + text + " cannot be changed");
			}

			public int getStatus() {
				return 0;
			}

			public void setStatus(int status) throws Exception {
				throw new Exception("The text " + text + " cannot be changed");
			}
		};
	}
}
