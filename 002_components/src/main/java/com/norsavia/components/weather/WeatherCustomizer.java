/*
 * Edits a Weather bean's OpenWeatherMap key, zip code and five unit choices in a Swing panel.
 * initializeCustomizer copies the bean's values into the fields and uses selectUnit to pick each
 * stored unit in its combo box. The user then edits the form, and commitChanges checks that
 * neither the key nor the zip code is blank before writing all seven values back. Nothing reaches
 * the bean before that point, and a refused commit leaves it untouched. The combo boxes hold the
 * unit strings themselves, so the selected text is exactly what gets stored.
 */
package com.norsavia.components.weather;

import com.norsavia.design.gui.GAppBeanCustomizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Weather customizer: the OpenWeatherMap API key, the zip code and the units of the outputs. The
 * unit names are the exact strings Weather compares with; the first of each list is the unit the
 * service answers in, which Weather leaves as it is.
 */
public class WeatherCustomizer extends GAppBeanCustomizer {
	/**
	 * Each array's order is its combo's order. Index 0 is also what selectUnit falls back to when
	 * a stored unit is not in the list. The strings are committed as they stand, so editing one
	 * changes what the bean receives and which saved values can still be reselected.
	 */
	private static final String[] TEMPERATURE_UNITS = { "Kelvin", "Celsius", "Farenheit" };
	private static final String[] HUMIDITY_UNITS = { "%", "Absolute" };
	private static final String[] PRESSURE_UNITS = { "hPa", "psi" };
	/**
	 * Shared by the wind speed and wind gust combos. Each combo gets its own DefaultComboBoxModel
	 * built from this array, so choosing in one does not move the other.
	 */
	private static final String[] SPEED_UNITS = { "m/s", "miles/hour" };

	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	/**
	 * A password field, so the key is masked on screen. commitChanges reads it back through
	 * getPassword rather than getText.
	 */
	private JPasswordField apiKeyTF;
	private JTextField zipcodeTF;
	private JComboBox<String> temperatureCB;
	private JComboBox<String> humidityCB;
	private JComboBox<String> pressureCB;
	private JComboBox<String> windSpeedCB;
	private JComboBox<String> windGustCB;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	/**
	 * Read-only help text shown inside the titled jPanel1. It only describes the inputs; the
	 * checks themselves live in commitChanges.
	 */
	private JTextArea jTextArea1;

	public WeatherCustomizer() {
		initComponents();
	}

	/**
	 * Builds the form with a left column of labels and a right column of inputs. The two text
	 * fields stretch from 260 pixels, while the combos stay at their preferred width. Below them
	 * sits the titled Information panel, which spans the full width and takes all extra height.
	 */
	private void initComponents() {
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		jLabel6 = new JLabel();
		jLabel7 = new JLabel();
		apiKeyTF = new JPasswordField();
		zipcodeTF = new JTextField();
		temperatureCB = new JComboBox<>(new DefaultComboBoxModel<>(TEMPERATURE_UNITS));
		humidityCB = new JComboBox<>(new DefaultComboBoxModel<>(HUMIDITY_UNITS));
		pressureCB = new JComboBox<>(new DefaultComboBoxModel<>(PRESSURE_UNITS));
		windSpeedCB = new JComboBox<>(new DefaultComboBoxModel<>(SPEED_UNITS));
		windGustCB = new JComboBox<>(new DefaultComboBoxModel<>(SPEED_UNITS));
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("API Key :");
		jLabel2.setText("Zip Code :");
		jLabel3.setText("Temperature :");
		jLabel4.setText("Humidity :");
		jLabel5.setText("Pressure :");
		jLabel6.setText("Wind Speed :");
		jLabel7.setText("Wind Gust :");

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));

		// The area is read-only, six rows high and wraps at word boundaries. Inside its scroll
		// pane it starts at 392 by 150 pixels and grows with the panel.
		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(6);
		jTextArea1.setText("Each trigger reads the current weather and the 5 day forecast (40 steps of 3 hours) of the zip code from OpenWeatherMap, with your API key; Success fires when both are read, Failed otherwise (the current values are then -99999 with a bad status).\n"
				+ "Zip Code: a zip or post code, optionally followed by a country code, e.g. 94040,us.\n"
				+ "Units: temperatures in Kelvin, Celsius or Fahrenheit; humidity in % or absolute (g/m3); pressure in hPa or psi; wind speed (current and forecast) and gust in m/s or miles/hour.\n");
		jTextArea1.setWrapStyleWord(true);
		jScrollPane1.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
		);

		// Each label and its input share a baseline row in the vertical group. The rows run key,
		// zip code, temperature, humidity, pressure, wind speed and gust, and the Information
		// panel takes the remaining height.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel1)
					.addComponent(jLabel2)
					.addComponent(jLabel3)
					.addComponent(jLabel4)
					.addComponent(jLabel5)
					.addComponent(jLabel6)
					.addComponent(jLabel7))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(apiKeyTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(zipcodeTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(temperatureCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(humidityCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(pressureCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(windSpeedCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(windGustCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(apiKeyTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(zipcodeTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel3)
					.addComponent(temperatureCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel4)
					.addComponent(humidityCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel5)
					.addComponent(pressureCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel6)
					.addComponent(windSpeedCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel7)
					.addComponent(windGustCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	/**
	 * Selects the bean's unit; a unit Weather does not know (none set yet) shows the first, which
	 * is what Weather does with it.
	 */
	private static void selectUnit(JComboBox<String> combo, String unit) {
		// A non-editable JComboBox ignores setSelectedItem for an item not in its list. Resetting
		// to index 0 first means an unknown stored unit, e.g. "Rankine" for temperature, shows
		// "Kelvin" rather than whatever the combo held before.
		combo.setSelectedIndex(0);
		combo.setSelectedItem(unit);
	}

	protected void initializeCustomizer() {
		// The bean must be a Weather; any other type makes this cast throw ClassCastException. The
		// key and zip code are shown exactly as stored, not trimmed.
		Weather weather = (Weather) bean;
		apiKeyTF.setText(weather.getApiKey());
		zipcodeTF.setText(weather.getZipcode());
		selectUnit(temperatureCB, weather.getTemperatureUnits());
		selectUnit(humidityCB, weather.getHumidityUnits());
		selectUnit(pressureCB, weather.getPressureUnits());
		selectUnit(windSpeedCB, weather.getWindSpeedUnits());
		selectUnit(windGustCB, weather.getWindGustUnits());
	}

	/**
	 * Both requests need the key and the zip code, so neither may be blank.
	 */
	public boolean commitChanges() {
		// getPassword returns a char array, which is turned into a String and trimmed here. A key
		// of only spaces therefore counts as blank, and a committed key never carries outer
		// spaces.
		String apiKey = new String(apiKeyTF.getPassword()).trim();
		String zipcode = zipcodeTF.getText().trim();
		// The key is checked before the zip code, so with both blank only the key message appears.
		// Each refusal returns false before any setter runs.
		if (apiKey.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Enter the API key", "Invalid API key", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (zipcode.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Enter the zip code", "Invalid zip code", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The units need no check, because the combos offer only the listed strings and their
		// selection is stored as the text itself.
		Weather weather = (Weather) bean;
		weather.setApiKey(apiKey);
		weather.setZipcode(zipcode);
		weather.setTemperatureUnits((String) temperatureCB.getSelectedItem());
		weather.setHumidityUnits((String) humidityCB.getSelectedItem());
		weather.setPressureUnits((String) pressureCB.getSelectedItem());
		weather.setWindSpeedUnits((String) windSpeedCB.getSelectedItem());
		weather.setWindGustUnits((String) windGustCB.getSelectedItem());
		return true;
	}
}
