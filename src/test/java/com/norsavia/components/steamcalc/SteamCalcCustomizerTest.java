/*
 * Checks that the SteamCalc customizer writes its temperature and pressure inputs to the bean and
 * marks it configured, and that it refuses an unknown variable or fewer than two inputs. open puts
 * the bean beside a DateTime named In and pulls the two input fields out of the customizer by
 * name; the other inputs the refusal message counts are left empty.
 */
package com.norsavia.components.steamcalc;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.gui.DesignVariableTextField;

class SteamCalcCustomizerTest {
	private final SteamCalc steamCalc = new SteamCalc();
	private final SteamCalcCustomizer customizer = new SteamCalcCustomizer();
	private DesignVariableTextField temperature;
	private DesignVariableTextField pressure;

	private void open() throws Exception {
		design(steamCalc, "Steam", new DateTime(), "In");
		customizer.setBean(steamCalc);
		temperature = field(customizer, "temperatureTF");
		pressure = field(customizer, "pressureTF");
	}

	@Test
	void commitWritesTheInputs() throws Exception {
		open();
		temperature.setSelectedVariable("In.Second");
		// A plain number is accepted in place of a variable, and its padding is trimmed on commit.
		pressure.setSelectedVariable(" 14.696 ");
		assertTrue(customizer.commitChanges());
		assertEquals("In.Second", steamCalc.getTemperature());
		assertEquals("14.696", steamCalc.getPressure());
		assertTrue(steamCalc.isConfigured());
	}

	@Test
	void refusesAnUnknownVariableOrFewerThanTwoInputs() throws Exception {
		open();
		temperature.setSelectedVariable("In.Second");
		pressure.setSelectedVariable("In.Nope");
		// The unknown pressure variable is reported by name before the number of inputs is
		// checked.
		assertEquals(List.of("Invalid pressure variable In.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Clearing pressure leaves temperature as the only input, one short of the two needed.
		pressure.setSelectedVariable("");
		assertEquals(List.of("Enter at least two of the five inputs"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refused commit wrote anything, so temperature is still empty.
		assertEquals("", steamCalc.getTemperature());
	}
}
