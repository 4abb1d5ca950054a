/*
 * Starts an app holding a StringConstants component T with two constants and checks the string
 * variables it publishes, both under T and the constant's name and as elements of T.Values in the
 * order given. setStringVariableConfigurableValue changes a constant by name. When the new text
 * names a string variable of another component, T's variable follows that variable's current
 * value; other text is kept as it stands.
 */
package com.norsavia.components.stringconstants;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class StringConstantsTest extends AppTestSupport {

	@Test
	void publishesStringsAndFollowsAReferencedStringVariable() throws Exception {
		// Holder is never triggered: the test writes its DateTimeString.
		GAppEngine engine = startApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.stringconstants.StringConstants", "name": "T",
				   "properties": {"constants": [{"name": "Site", "valueString": "North"}, {"name": "Src", "valueString": "x"}]}}]}""");
		Design design = design(engine);
		StringConstants bean = (StringConstants) design.getComponentFromName("T").getGAppBean();
		assertEquals("North", design.getStringVariableValue("T.Site"));
		// site matches the constant Site, so T.Site changes.
		bean.setStringVariableConfigurableValue("site", "South");
		assertEquals("South", design.getStringVariableValue("T.Site"), "names match ignoring case");
		bean.setStringVariableConfigurableValue("Nobody", "West");
		// Values[0] is the same constant as T.Site, so it shows that the unknown name left it
		// untouched.
		assertEquals("South", design.getStringVariableValue("T.Values[0]"), "an unknown name changes nothing");

		// Holder.Second is a number variable, so the text is stored as it is rather than followed.
		bean.setStringVariableConfigurableValue("Src", "Holder.Second");
		assertEquals("Holder.Second", design.getStringVariableValue("T.Src"), "a number variable stays text");
		bean.setStringVariableConfigurableValue("Src", "Holder.DateTimeString");
		// Each write to Holder.DateTimeString shows up at once under both T.Src and T.Values[1],
		// with no cycle run.
		for (String text : new String[] { "a", "b" }) {
			design.setStringVariableValue("Holder.DateTimeString", text);
			assertEquals(text, design.getStringVariableValue("T.Src"));
			assertEquals(text, design.getStringVariableValue("T.Values[1]"));
		}
	}
}
