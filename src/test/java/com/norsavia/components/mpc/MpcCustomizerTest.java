/*
 * Exercises MpcCustomizer on an Mpc placed in a design beside a DateTime named Now. open selects
 * the model Boiler, adds one MV row and one CV row, and fills the MV's name, rate of change and
 * current value cells by column index. Each test then edits cells or fields and checks either what
 * commitChanges writes into the Mpc or the dialog text of a refusal. After a refusal the bean
 * keeps its unset values.
 */
package com.norsavia.components.mpc;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class MpcCustomizerTest {
	private final Mpc mpc = new Mpc();
	private final MpcCustomizer customizer = new MpcCustomizer();
	private JTable mvs;
	private JTable cvs;

	private void open() throws Exception {
		design(mpc, "Ctl", new DateTime(), "Now");
		customizer.setBean(mpc);
		((JComboBox<?>) field(customizer, "modelCB")).setSelectedItem("Boiler");
		((JButton) field(customizer, "addMVButton")).doClick();
		((JButton) field(customizer, "addCVButton")).doClick();
		mvs = field(customizer, "mvTable");
		cvs = field(customizer, "cvTable");
		// MV column 0 holds the name, 3 the rate of change variable and 4 the current value. In
		// the CV table, column 2 holds the objective parameter and column 3 the second one, as the
		// assertions and messages below show.
		mvs.setValueAt("Steam Valve", 0, 0);
		mvs.setValueAt("5", 0, 3);
		mvs.setValueAt("Now.Second", 0, 4);
	}

	@Test
	void commitWritesTheModelHorizonMVsAndCVs() throws Exception {
		open();
		((JTextField) field(customizer, "horizonTF")).setText("120");
		cvs.setValueAt("3", 0, 1);
		cvs.setValueAt("Now.Minute", 0, 2);
		assertTrue(customizer.commitChanges());
		assertEquals("Boiler", mpc.getModelName());
		assertEquals(120, mpc.getPredictionTimeHorizonSeconds());
		// The space in the typed name becomes an underscore. That name, prefixed by the component
		// name, also forms the design variable Ctl.Steam_Valve.
		assertEquals("Steam_Valve", mpc.getMVs()[0].getName());
		assertEquals("Now.Second", mpc.getMVs()[0].getCurrentValue());
		assertEquals("Now.Minute", mpc.getCVs()[0].getObjectiveParameter());
		assertEquals("Ctl.Steam_Valve", mpc.getDesignVariables()[0].getUniqueName());
	}

	@Test
	void refusesNoModelAndABadHorizon() throws Exception {
		open();
		((JComboBox<?>) field(customizer, "modelCB")).setSelectedItem(" ");
		// A model selection of a single space counts as no model selected.
		assertEquals(List.of("Select a model"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JComboBox<?>) field(customizer, "modelCB")).setSelectedItem("Boiler");
		((JTextField) field(customizer, "horizonTF")).setText("2.5");
		// The horizon must be a whole number of seconds, so 2.5 is refused with the text echoed
		// back.
		assertEquals(List.of("Invalid prediction time horizon 2.5"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Neither refusal writes the model name, which stays null.
		assertNull(mpc.getModelName());
	}

	@Test
	void refusesAnEmptyNameOrAnEmptyOrUnknownVariable() throws Exception {
		open();
		// A blank MV name is caught before any of its variables are checked.
		mvs.setValueAt(" ", 0, 0);
		assertEquals(List.of("Enter a name for every MV"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		mvs.setValueAt("Steam Valve", 0, 0);
		// An empty rate of change cell is refused as an invalid variable. The message shows the
		// empty name between two spaces and already uses the underscored MV name.
		mvs.setValueAt("", 0, 3);
		assertEquals(List.of("Invalid rate of change variable  of Steam_Valve"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		mvs.setValueAt("5", 0, 3);
		// This CV row gets 4 in column 1 and 0 in column 2. The unknown Now.Nope in column 3 is
		// reported as its second objective parameter, and the unnamed CV is called CV1.
		cvs.setValueAt("4", 0, 1);
		cvs.setValueAt("0", 0, 2);
		cvs.setValueAt("Now.Nope", 0, 3);
		assertEquals(List.of("Invalid second objective parameter variable Now.Nope of CV1"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// No refusal writes an MV array, so getMVs stays null.
		assertNull(mpc.getMVs());
	}
}
