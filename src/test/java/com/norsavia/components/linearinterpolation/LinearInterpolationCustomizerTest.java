/*
 * Checks the LinearInterpolation customizer. open places the bean beside a DateTime named Now,
 * binds the customizer and fills the five DesignVariableTextFields for the points (x1, y1) and
 * (x2, y2) and the x to interpolate. Each field may hold a number or a variable name. A commit
 * stores these fields, the result variable and the limits option; a refusal names the failing
 * field and writes nothing to the bean.
 */
package com.norsavia.components.linearinterpolation;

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

class LinearInterpolationCustomizerTest {
	private final LinearInterpolation interpolation = new LinearInterpolation();
	private final LinearInterpolationCustomizer customizer = new LinearInterpolationCustomizer();

	private void open(String x1, String y1, String x2, String y2, String x) throws Exception {
		design(interpolation, "Interp", new DateTime(), "Now");
		customizer.setBean(interpolation);
		((DesignVariableTextField) field(customizer, "x1TF")).setSelectedVariable(x1);
		((DesignVariableTextField) field(customizer, "y1TF")).setSelectedVariable(y1);
		((DesignVariableTextField) field(customizer, "x2TF")).setSelectedVariable(x2);
		((DesignVariableTextField) field(customizer, "y2TF")).setSelectedVariable(y2);
		((DesignVariableTextField) field(customizer, "xInterpTF")).setSelectedVariable(x);
	}

	@Test
	void commitWritesThePointsTheResultAndTheLimitsOption() throws Exception {
		// Points (0, 100) and (60, 200), with x read from Now.Second.
		open("0", "100", "60", "200", "Now.Second");
		((DesignVariableTextField) field(customizer, "resultTF")).setSelectedVariable("Now.Minute");
		((JComboBox<?>) field(customizer, "limitsCB")).setSelectedIndex(LinearInterpolation.SET_BAD);
		assertTrue(customizer.commitChanges());
		assertEquals("60", interpolation.getX2());
		assertEquals("Now.Second", interpolation.getXInterp());
		assertEquals("Now.Minute", interpolation.getResultName());
		assertEquals(LinearInterpolation.SET_BAD, interpolation.getLimitsOption());
		// Because the result goes to the existing Now.Minute, the bean declares no design variable
		// of its own.
		assertEquals(0, interpolation.getDesignVariables().length, "an outside result needs no own variable");
	}

	@Test
	void refusesAnEmptyOrUnknownVariable() throws Exception {
		// The empty X2 is refused first, and the message ends with the empty name.
		open("0", "100", "", "200", "Now.Second");
		assertEquals(List.of("Invalid X2 variable "), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((DesignVariableTextField) field(customizer, "x2TF")).setSelectedVariable("60");
		((DesignVariableTextField) field(customizer, "resultTF")).setSelectedVariable("Now.Nope");
		// Once X2 is fixed, the unknown result variable is the next refusal.
		assertEquals(List.of("Invalid result variable Now.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// x1 stays empty because no commit succeeded.
		assertEquals("", interpolation.getX1());
	}
}
