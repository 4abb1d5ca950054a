/*
 * Checks that the Steam97 customizer writes its unit and lookup selections and its two input
 * variables to the bean, and that it refuses an empty or unknown first variable. open places the
 * bean beside a DateTime named Now, binds the customizer and sets the second input to the text
 * 200, which commit accepts as it stands, so the tests turn only on the first field.
 */
package com.norsavia.components.steam97;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.gui.DesignVariableTextField;

class Steam97CustomizerTest {
	private final Steam97 steam = new Steam97();
	private final Steam97Customizer customizer = new Steam97Customizer();
	private DesignVariableTextField first;

	private void open() throws Exception {
		design(steam, "Steam", new DateTime(), "Now");
		customizer.setBean(steam);
		first = field(customizer, "firstVariableTF");
		((DesignVariableTextField) field(customizer, "secondVariableTF")).setSelectedVariable("200");
	}

	@Test
	void commitWritesTheUnitsLookupAndVariables() throws Exception {
		open();
		// The padding is trimmed on commit, since getVariable1 returns Now.Second without it.
		first.setSelectedVariable(" Now.Second ");
		((JComboBox<?>) field(customizer, "unitCB")).setSelectedIndex(3);
		((JComboBox<?>) field(customizer, "lookupTypeCB")).setSelectedIndex(2);
		// Combo indexes are stored as they are: index 3 becomes unit type 3 and index 2 becomes
		// lookup type 2.
		assertTrue(customizer.commitChanges());
		assertEquals(3, steam.getUnitType());
		assertEquals(2, steam.getLookupType());
		assertEquals("Now.Second", steam.getVariable1());
		assertEquals("200", steam.getVariable2());
	}

	@Test
	void refusesAnEmptyOrUnknownVariable() throws Exception {
		open();
		// With the first field empty, the message ends after its fixed text; the next commit names
		// the unknown variable instead.
		assertEquals(List.of("Invalid variable "), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		first.setSelectedVariable("Now.Nope");
		assertEquals(List.of("Invalid variable Now.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refused commit changed the bean, whose first variable is still the empty string.
		assertEquals("", steam.getVariable1());
	}
}
