/*
 * Tests the SISOMpc customizer. Each test calls open(), which saves the Fast Tank model, builds a
 * design holding Ctl and a DateTime named Now, binds the bean and picks the model, and then fills
 * the MV and CV fields. The tests then check either what commitChanges writes to the bean or which
 * dialog texts it shows when it refuses. The model is picked before the fields are filled because
 * its single input and output supply the MV and CV names.
 */
package com.norsavia.components.sisompc;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.gui.DesignVariableTextField;

class SISOMpcCustomizerTest {
	/**
	 * JUnit makes a new test instance per test, so each test gets its own bean and customizer.
	 */
	private final SISOMpc mpc = new SISOMpc();
	private final SISOMpcCustomizer customizer = new SISOMpcCustomizer();

	/**
	 * Sets a DesignVariableTextField found by its field name; the value may be a variable
	 * reference such as Now.Second or a literal such as 0.5.
	 */
	private void set(String field, String value) throws Exception {
		((DesignVariableTextField) field(customizer, field)).setSelectedVariable(value);
	}

	/** The customizer on the FOPDT model Fast Tank, its variables read from Now. */
	private void open() throws Exception {
		// Called directly because the @BeforeAll of SISOMpcTest does not run for this class; it
		// writes Fast Tank to the model directory so the combo box can offer it.
		SISOMpcTest.model();
		design(mpc, "Ctl", new DateTime(), "Now");
		customizer.setBean(mpc);
		((JComboBox<?>) field(customizer, "modelComboBox")).setSelectedItem("Fast Tank");
		set("mvValTF", "Now.Second");
		set("mvDeadbandTF", "0.5");
		set("mvROCTF", "2");
		set("cvValTF", "Now.Minute");
		set("cvDeadbandTF", "0.5");
		set("cvObjTypeTF", "3");
		set("cvObjParam1TF", "40");
	}

	@Test
	void commitWritesTheHorizonAndTheVariables() throws Exception {
		open();
		// the single input and output of the model name the MV and the CV
		assertEquals("Valve", ((JTextField) field(customizer, "mvNameTF")).getText());
		((JTextField) field(customizer, "timeHorizonTF")).setText("10, 20");
		assertTrue(customizer.commitChanges());
		assertEquals("Fast Tank", mpc.getModelName());
		assertArrayEquals(new int[] { 10, 20 }, mpc.getTimeHorizonBlocksSeconds());
		assertEquals("Now.Second", mpc.getMV().getCurrentValue());
		assertEquals("Level", mpc.getCV().getName());
		assertEquals("40", mpc.getCV().getObjectiveParameter());
		// Configured once model, horizon, MV and CV have all been committed.
		assertTrue(mpc.isConfigured());
	}

	@Test
	void refusesABadHorizonAndAnUnknownVariable() throws Exception {
		open();
		((JTextField) field(customizer, "timeHorizonTF")).setText("10, x");
		assertEquals(List.of("Invalid time horizon blocks"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "timeHorizonTF")).setText("10");
		set("cvValTF", "Now.Nope");
		assertEquals(List.of("Invalid controlled variable current value"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// A refused commit writes nothing, so the CV's current value stays empty after both
		// refusals.
		assertEquals("", mpc.getCV().getCurrentValue());
	}
}
