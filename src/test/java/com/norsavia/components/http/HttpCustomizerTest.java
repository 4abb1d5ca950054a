/*
 * Tests the Http customizer. open designs an Http named Get beside a DateTime In and binds the
 * customizer. One test commits a method that was set before opening, a padded URL and one response
 * variable row. The other test checks that a blank URL is refused and leaves the bean's URL
 * untouched.
 */
package com.norsavia.components.http;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.NumberArrayVariable;

class HttpCustomizerTest {
	private final Http http = new Http();
	private final HttpCustomizer customizer = new HttpCustomizer();

	private void open() throws Exception {
		design(http, "Get", new DateTime(), "In");
		customizer.setBean(http);
	}

	@Test
	void commitWritesTheUrlAndTheResponseVariables() throws Exception {
		// Set before open, so the customizer loads HTTP_DELETE and the commit writes it back
		// unchanged.
		http.setHttpMethod(Http.HTTP_DELETE);
		open();
		JTextField url = field(customizer, "urlTF");
		// Only the surrounding spaces are trimmed; the {{In.Second}} placeholder is stored exactly
		// as typed.
		url.setText(" http://127.0.0.1:8080/level?at={{In.Second}} ");
		ResponseVariableTableModel variables = field(customizer, "responseTableModel");
		// The new row takes the variable name in column 0, the type label in column 1 and the JSON
		// field path in column 2.
		variables.addRow();
		variables.setValueAt("Levels", 0, 0);
		variables.setValueAt("Number Array", 0, 1);
		variables.setValueAt("data.levels", 0, 2);
		assertTrue(customizer.commitChanges());
		assertEquals(Http.HTTP_DELETE, http.getHttpMethod());
		assertEquals("http://127.0.0.1:8080/level?at={{In.Second}}", http.getUrl());
		assertEquals("data.levels", http.getResponseVariables()[0].getFieldPath());
		// The "Number Array" label produces a NumberArrayVariable named Levels.
		assertTrue(http.getDesignVariable("Levels") instanceof NumberArrayVariable);
	}

	@Test
	void refusesABlankUrl() throws Exception {
		open();
		// The URL field was never filled, so the commit is refused and the bean's URL stays "".
		assertEquals(List.of("Enter a valid URL"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		assertEquals("", http.getUrl());
	}
}
