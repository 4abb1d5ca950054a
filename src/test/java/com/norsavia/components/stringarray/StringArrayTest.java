/*
 * Starts an app with a filled and an empty StringArray and checks the Values and ArraySize
 * variables each publishes. It then edits the saved app file through
 * Design.UpdateAppConfigurableStringVariables and starts the app again to see the change. The app
 * is written with writeApp and started from that file, so the same file can be updated after
 * shutdown and reopened.
 */
package com.norsavia.components.stringarray;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

class StringArrayTest extends AppTestSupport {

	@Test
	void publishesItsStringsAndTakesConfiguredValuesOfItsOwnStringVariablesOnly() throws Exception {
		File appFile = writeApp("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.components.stringarray.StringArray", "name": "Names",
				   "properties": {"arrayValues": ["pump", "valve"]}},
				  {"class": "com.norsavia.components.stringarray.StringArray", "name": "Empty"}]}""");
		GAppEngine engine = start(appFile);
		Design design = engine.getDesign();
		assertArrayEquals(new String[] { "pump", "valve" }, design.getStringArrayVariableValue("Names.Values"));
		assertEquals(2, value(engine, "Names.ArraySize"));
		assertEquals(0, value(engine, "Empty.ArraySize"));
		// A StringArray with no values reports size 0 and counts as not configured.
		assertFalse(design.getComponentFromName("Empty").getGAppBean().isConfigured());
		engine.shutdown();

		// Element 1 of Values is a configurable string, so the file takes the new value; ArraySize
		// is refused with an exception, so the size cannot be changed this way.
		Design.UpdateAppConfigurableStringVariables(appFile, new String[] { "Names.Values[1]" }, new String[] { "gate" });
		assertThrows(Exception.class, () -> Design.UpdateAppConfigurableStringVariables(appFile,
				new String[] { "Names.ArraySize" }, new String[] { "3" }));
		GAppEngine updated = start(appFile);
		assertEquals("gate", updated.getDesign().getStringVariableValue("Names.Values[1]"));
		// After the restart only element 1 differs, and the size is still 2.
		assertEquals(2, value(updated, "Names.ArraySize"));
	}
}
