/*
 * Checks SqlIdentifiers: quote wraps each dotted part of a name in the quotes of the data source
 * type, and resolveName turns a name into the value of a string variable when one has that name.
 */
package com.norsavia.components.sqlread;

import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.Design;

class SqlIdentifiersTest {

	@Test
	void quotesEachPartOfANameForTheDatabaseType() {
		// The spaces are trimmed, the name is split at the dot, type 1 uses brackets, and a ]
		// inside a part is doubled.
		assertEquals("[dbo].[Read]]ings]", SqlIdentifiers.quote(" dbo.Read]ings ", 1));
		assertEquals("\"public\".\"Readings\"", SqlIdentifiers.quote("public.Readings", 2));
		// A name already in brackets is kept as it is, even for type 2, which would otherwise use
		// double quotes.
		assertEquals("[Already Quoted]", SqlIdentifiers.quote("[Already Quoted]", 2), "a quoted name is left as written");
	}

	@Test
	void aNameIsItsTextUnlessItNamesAStringVariable() throws Exception {
		Design design = design(new DateTime(), "Holder");
		design.setStringVariableValue("Holder.DateTimeString", "Readings2");
		// The name of a string variable resolves to its value; any other text resolves to itself.
		assertEquals("Readings2", SqlIdentifiers.resolveName(design, "Holder.DateTimeString").getStringValue());
		assertEquals("dbo.Readings", SqlIdentifiers.resolveName(design, "dbo.Readings").getStringValue());
	}
}
