/*
 * Checks the XYChart customizer's commit of title, X array variable and line series. open places
 * the chart in a design beside a NumberArray named Arr, binds the customizer and types the title
 * Profile. The X variable is chosen through the customizer's DesignVariableTextField, and lines
 * are added directly to its lines list.
 */
package com.norsavia.components.xychart;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.linechart.SeriesInfo;
import com.norsavia.components.numberarray.NumberArray;
import com.norsavia.design.gui.DesignVariableTextField;

class XYChartCustomizerTest {
	private final XYChart chart = new XYChart();
	private final XYChartCustomizer customizer = new XYChartCustomizer();

	private void open() throws Exception {
		design(chart, "XY", new NumberArray(), "Arr");
		customizer.setBean(chart);
		((JTextField) field(customizer, "titleTF")).setText("Profile");
	}

	@Test
	void commitWritesTheXArrayAndTheLines() throws Exception {
		open();
		((DesignVariableTextField) field(customizer, "xVariableTF")).setSelectedVariable("Arr.Value");
		customizer.lines.add(new SeriesInfo("Arr.Value"));
		assertTrue(customizer.commitChanges());
		assertEquals("Profile", chart.getTitle());
		assertEquals("Arr.Value", chart.getxArrayVariable());
		assertEquals("Arr.Value", chart.getLineSeries()[0].getVariable());
		// With an X array and one line set, the chart reports itself configured.
		assertTrue(chart.isConfigured());
	}

	@Test
	void refusesAnInvalidXArrayOrNoLine() throws Exception {
		open();
		((DesignVariableTextField) field(customizer, "xVariableTF")).setSelectedVariable("Arr.Size");
		// Arr.Size is refused as an X array while Arr.Value is accepted. The X variable is checked
		// before the lines, and refused commits leave the chart's X variable empty.
		assertEquals(List.of("Configure a valid X array variable"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((DesignVariableTextField) field(customizer, "xVariableTF")).setSelectedVariable("Arr.Value");
		assertEquals(List.of("Configure at least one variable"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertEquals("", chart.getxArrayVariable());
	}
}
