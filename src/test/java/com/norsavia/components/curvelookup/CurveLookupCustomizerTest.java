/*
 * Tests the CurveLookup customizer. open designs the bean beside a DateTime Now and fills its five
 * variable fields. It also adds the samples (0, 0) and (60, 120) to the samples table model. Each
 * test changes one thing and checks commitChanges.
 */
package com.norsavia.components.curvelookup;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.gui.DesignVariableTextField;

class CurveLookupCustomizerTest {
	private final CurveLookup lookup = new CurveLookup();
	private final CurveLookupCustomizer customizer = new CurveLookupCustomizer();
	private DefaultTableModel samples;

	private void open() throws Exception {
		design(lookup, "Curve", new DateTime(), "Now");
		customizer.setBean(lookup);
		// The two arrays pair by index: X is Now.Second, Min X 0, Max X 60, Min Y 0 and Max Y
		// Now.Minute.
		String[] fields = { "xTF", "minXTF", "maxXTF", "minYTF", "maxYTF" };
		// The successful commit shows these fields take plain numbers as well as variable names.
		String[] values = { "Now.Second", "0", "60", "0", "Now.Minute" };
		for (int i = 0; i < fields.length; i++)
			((DesignVariableTextField) field(customizer, fields[i])).setSelectedVariable(values[i]);
		samples = (DefaultTableModel) ((JTable) field(customizer, "samplesTable")).getModel();
		// The rows hold strings, which are only parsed on commit.
		samples.addRow(new Object[] { "0", "0" });
		samples.addRow(new Object[] { "60", "120" });
	}

	@Test
	void commitWritesTheVariablesCurveTypeAndSamples() throws Exception {
		open();
		((JComboBox<?>) field(customizer, "curveTypeCB")).setSelectedIndex(Curve.LINEAR_TYPE);
		assertTrue(customizer.commitChanges());
		assertEquals("Now.Second", lookup.getX());
		assertEquals("Now.Minute", lookup.getMaxY());
		assertEquals(Curve.LINEAR_TYPE, lookup.getCurveType());
		// The samples become points in table order.
		assertArrayEquals(new Point2D.Double[] { new Point2D.Double(0, 0), new Point2D.Double(60, 120) }, lookup.getSamples());
	}

	@Test
	void refusesAnEmptyOrUnknownVariable() throws Exception {
		open();
		((DesignVariableTextField) field(customizer, "xTF")).setSelectedVariable("");
		// The message ends with the empty name after a space.
		assertEquals(List.of("Invalid X variable "), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((DesignVariableTextField) field(customizer, "xTF")).setSelectedVariable("Now.Second");
		((DesignVariableTextField) field(customizer, "minYTF")).setSelectedVariable("Now.Nope");
		// Each variable is checked on its own, and the message names the field that failed.
		assertEquals(List.of("Invalid Min Y variable Now.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The refused commits wrote nothing, so X keeps its empty value.
		assertEquals("", lookup.getX());
	}

	@Test
	void refusesBadNumbersAndSamplesThatMakeNoCurve() throws Exception {
		open();
		// Row 1 is reported as sample 2, since sample messages count from 1.
		samples.setValueAt("ten", 1, 0);
		assertEquals(List.of("Invalid sample 2: ten, 120"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// With both x values 0 the points are not strictly increasing. This message counts points
		// from 0, unlike the sample message above.
		samples.setValueAt("0", 1, 0);
		assertEquals(List.of("The samples do not make a Linear interpolation curve: points 0 and 1 are not strictly increasing (0 >= 0)"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		samples.removeRow(1);
		// A single sample is refused before any curve is built.
		assertEquals(List.of("Enter at least two samples"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// No samples were written by any of the refused commits.
		assertNull(lookup.getSamples());
	}
}
