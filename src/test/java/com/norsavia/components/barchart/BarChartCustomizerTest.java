/*
 * The tests drive a BarChartCustomizer on a bar chart placed in a design beside a DateTime named
 * Now, whose Second and Minute variables serve as valid number variables. open must run first, so
 * the design and the bean exist before the customizer reads them. The tests fill the widgets
 * through the table models and through fields fetched by name. They then check what commitChanges
 * writes, or the dialog messages that answeringDialogs collects.
 */
package com.norsavia.components.barchart;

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

import com.norsavia.components.datetime.DateTime;

class BarChartCustomizerTest {
	private final BarChart chart = new BarChart();
	private final BarChartCustomizer customizer = new BarChartCustomizer();

	private void open() throws Exception {
		design(chart, "Bars", new DateTime(), "Now");
		customizer.setBean(chart);
	}

	@Test
	void commitWritesTheBarsMarkersAndLabels() throws Exception {
		open();
		((JTextField) field(customizer, "titleTF")).setText(" Plant ");
		customizer.barsModel.addRow();
		// Column 1 of the bars model holds the variable; the name is left unset, so the default
		// Bar 1 is expected.
		customizer.barsModel.setValueAt("Now.Second", 0, 1);
		customizer.markersModel.addRow();
		customizer.markersModel.setValueAt("Now.Minute", 0, 1);
		((JComboBox<?>) field(customizer, "labelTypeCB")).setSelectedIndex(BarChart.NUMBER_LABEL_TYPE);
		assertTrue(customizer.commitChanges());
		assertEquals("Plant", chart.getTitle());
		assertEquals("Now.Second", chart.getBars()[0].getVariable());
		assertEquals("Bar 1", chart.getBars()[0].getName());
		assertEquals("Now.Minute", chart.getMarkers()[0].getVariable());
		assertEquals(BarChart.NUMBER_LABEL_TYPE, chart.getSeriesLabelType());
		assertTrue(chart.isConfigured());
	}

	@Test
	void refusesNoBarAnUnknownVariableAMissingAxisOrLabelsVariable() throws Exception {
		open();
		// Each refused commit shows exactly one message, in the order the checks are made.
		assertEquals(List.of("Configure at least one bar"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.barsModel.addRow();
		customizer.barsModel.setValueAt("Now.Nope", 0, 1);
		assertEquals(List.of("Now.Nope is not a valid number or number array variable"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.barsModel.setValueAt("Now.Second", 0, 1);
		// Column 3 holds the Y axis number: axis 2 does not exist on this chart, axis 1 does.
		customizer.barsModel.setValueAt(2, 0, 3);
		assertEquals(List.of("Bar Bar 1: there is no Y axis 2"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.barsModel.setValueAt(1, 0, 3);
		((JComboBox<?>) field(customizer, "labelTypeCB")).setSelectedIndex(BarChart.STRING_ARRAY_LABEL_TYPE);
		assertEquals(List.of("Configure a valid string array variable for the labels"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// No refused commit wrote to the chart, so it still has no bars.
		assertEquals(0, chart.getBars().length);
	}
}
