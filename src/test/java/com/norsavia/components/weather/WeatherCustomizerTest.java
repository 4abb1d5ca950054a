/*
 * Checks the Weather customizer's commit of API key, zip code and units. open places the bean in a
 * design as W, binds the customizer and fetches the key and zip fields; a test fetches the unit
 * combo boxes only where it needs them. A blank key or zip refuses the commit and leaves the
 * bean's key as it was.
 */
package com.norsavia.components.weather;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class WeatherCustomizerTest {
	private final Weather weather = new Weather();
	private final WeatherCustomizer customizer = new WeatherCustomizer();
	private JTextField apiKey;
	private JTextField zipcode;

	private void open() throws Exception {
		design(weather, "W");
		customizer.setBean(weather);
		apiKey = field(customizer, "apiKeyTF");
		zipcode = field(customizer, "zipcodeTF");
	}

	@Test
	void commitWritesTheKeyZipAndTheUnitsWeatherKnows() throws Exception {
		open();
		apiKey.setText("key1");
		// The surrounding spaces are trimmed on commit, so the bean gets 94040,us.
		zipcode.setText(" 94040,us ");
		JComboBox<?> temperature = field(customizer, "temperatureCB");
		temperature.setSelectedIndex(2);
		JComboBox<?> pressure = field(customizer, "pressureCB");
		pressure.setSelectedIndex(1);
		assertTrue(customizer.commitChanges());
		assertEquals("key1", weather.getApiKey());
		assertEquals("94040,us", weather.getZipcode());
		assertEquals("Farenheit", weather.getTemperatureUnits());
		assertEquals("psi", weather.getPressureUnits());
		// Wind speed was left alone and commits as m/s. Temperature index 2 and pressure index 1
		// give the names asserted, spelled as the component has them.
		assertEquals("m/s", weather.getWindSpeedUnits());
	}

	@Test
	void refusesABlankKeyOrZip() throws Exception {
		open();
		zipcode.setText("94040");
		assertEquals(List.of("Enter the API key"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		apiKey.setText("key1");
		zipcode.setText("");
		assertEquals(List.of("Enter the zip code"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertEquals("", weather.getApiKey());
	}
}
