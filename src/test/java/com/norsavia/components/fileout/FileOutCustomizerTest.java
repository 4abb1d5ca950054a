/*
 * Checks that the FileOut customizer writes the file path, the column table and the rotation
 * settings into the bean, and refuses a blank path, an unknown variable in the path and an unknown
 * number variable in a column. open places the bean as Out in a design beside a DateTime named In.
 * It then fills two table rows through the add button and table cells, so each test starts from a
 * form that would commit.
 */
package com.norsavia.components.fileout;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class FileOutCustomizerTest {
	private final FileOut fileOut = new FileOut();
	private final FileOutCustomizer customizer = new FileOutCustomizer();
	private JTextField file;
	private JTable table;

	private void open() throws Exception {
		design(fileOut, "Out", new DateTime(), "In");
		customizer.setBean(fileOut);
		file = field(customizer, "fileTF");
		table = field(customizer, "table");
		// The {{In.DateTimeString}} part names a variable inside the file path; it is kept as
		// written and checked on commit.
		file.setText(" /tmp/out_{{In.DateTimeString}}.csv ");
		((JButton) field(customizer, "addButton")).doClick();
		((JButton) field(customizer, "addButton")).doClick();
		// In the table, column 0 is the name, column 1 the type and column 2 the variable. Row 1
		// gets type String with 'abc, which FileOutTest shows being written out as the text abc.
		table.setValueAt("Temp", 0, 0);
		table.setValueAt("In.Second", 0, 2);
		table.setValueAt("String", 1, 1);
		table.setValueAt("'abc", 1, 2);
	}

	@Test
	void commitWritesTheFileColumnsAndRotation() throws Exception {
		open();
		((JCheckBox) field(customizer, "rotateCB")).setSelected(true);
		((JSpinner) field(customizer, "thresholdSpinner")).setValue(5);
		assertTrue(customizer.commitChanges());
		// Commit trims the padding but leaves the placeholder unexpanded.
		assertEquals("/tmp/out_{{In.DateTimeString}}.csv", fileOut.getFilePath());
		assertEquals(2, fileOut.getColumnVariablePairs().length);
		assertEquals("Temp", fileOut.getColumnVariablePairs(0).columnName);
		assertEquals("In.Second", fileOut.getColumnVariablePairs(0).variableName);
		assertEquals(ColumnVariablePair.COLUMN_TYPE_STRING, fileOut.getColumnVariablePairs(1).columnType);
		assertEquals("'abc", fileOut.getColumnVariablePairs(1).variableName);
		assertTrue(fileOut.isEnableRotate());
		assertEquals(5, fileOut.getRotateSizeThreshold());
		// No row header was set, so it stays null while the bean still counts as configured.
		assertNull(fileOut.getRowHeader());
		assertTrue(fileOut.isConfigured());
	}

	@Test
	void refusesABlankFileOrAnUnknownNumberVariable() throws Exception {
		open();
		file.setText(" ");
		assertEquals(List.of("Enter a valid file name."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		file.setText("/tmp/out_{{In.Nope}}.csv");
		// The placeholder's variable must exist; In has no Nope.
		assertEquals(List.of("Invalid variable in the file name."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		file.setText("/tmp/out.csv");
		table.setValueAt("In.Nope", 0, 2);
		// A numeric column's variable is checked against the design's number variables, and the
		// message names the column.
		assertEquals(List.of("Invalid number variable In.Nope for column Temp."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// None of the refusals reached the bean, so its path is still null.
		assertNull(fileOut.getFilePath());
	}
}
