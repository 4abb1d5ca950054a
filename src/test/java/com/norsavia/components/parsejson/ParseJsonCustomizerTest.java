/*
 * Drives the ParseJson customizer through its Swing fields. open places the parser in a design
 * next to a DateTime named Holder, binds the customizer and takes its field table model.
 * commitChanges copies the form into the bean only when every check passes. Otherwise it shows a
 * dialog, which answeringDialogs captures, and the bean keeps its earlier values.
 */
package com.norsavia.components.parsejson;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.gui.DesignVariableTextField;

class ParseJsonCustomizerTest {
	private final ParseJson parser = new ParseJson();
	private final ParseJsonCustomizer customizer = new ParseJsonCustomizer();
	private ParseJsonCustomizer.FieldInfosTableModel fields;

	/**
	 * Must run before any test step. design registers the bean as Parse, so variable references
	 * typed into the form resolve against Holder.
	 */
	private void open() throws Exception {
		design(parser, "Parse", new DateTime(), "Holder");
		customizer.setBean(parser);
		fields = field(customizer, "tableModel");
	}

	@Test
	void commitWritesTheFileAndTheFields() throws Exception {
		open();
		JCheckBox file = field(customizer, "fileCheckBox");
		file.setSelected(true);
		JTextField path = field(customizer, "fileTF");
		// The path is padded with spaces to show that commit trims it before storing it as the
		// JSON source.
		path.setText(" /data/in.json ");
		fields.addField();
		fields.setValueAt("a.list", 0, 0);
		fields.setValueAt("Number Array", 0, 1);
		fields.setValueAt("List", 0, 2);
		assertTrue(customizer.commitChanges());
		assertTrue(parser.isParseFile());
		assertEquals("/data/in.json", parser.getJsonSource());
		// The "Number Array" choice is stored as variable type 3, and the variable name List
		// becomes the bean's first design variable.
		assertEquals(3, parser.getFields()[0].getVariableType());
		assertEquals("List", parser.getDesignVariables()[0].getName());
	}

	@Test
	void refusesAnUnknownVariableOrNoField() throws Exception {
		open();
		DesignVariableTextField source = field(customizer, "jsonVariableTF");
		source.setSelectedVariable("Holder.Nope");
		// The unknown variable is refused first. Once Holder.DateTimeString resolves, the empty
		// field table is the next refusal.
		assertEquals(List.of("Invalid JSON Variable Holder.Nope"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		source.setSelectedVariable("Holder.DateTimeString");
		assertEquals(List.of("Add a valid JSON field to parse "), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Both refusals left the source at its empty default.
		assertEquals("", parser.getJsonSource());
	}
}
