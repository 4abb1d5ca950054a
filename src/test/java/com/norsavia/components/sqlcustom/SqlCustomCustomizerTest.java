/*
 * Tests the SqlCustom customizer on a design whose SQL_DATA_SOURCES property holds one H2 source
 * named Plant. Each test fills the query area and the read-columns table, then checks either what
 * commitChanges writes (data source, query, columns and the string variable Query.Tag) or the
 * single dialog text it shows for the first faulty entry.
 */
package com.norsavia.components.sqlcustom;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import com.norsavia.utils.datasource.DataSourceConfig;

class SqlCustomCustomizerTest {
	private final SqlCustom custom = new SqlCustom();
	private final SqlCustomCustomizer customizer = new SqlCustomCustomizer();

	private void open() throws Exception {
		// The data sources are set on the design before setBean, so the customizer can offer
		// Plant, which the commit then stores.
		design(custom, "Query").setDesignProperty("SQL_DATA_SOURCES",
				new DataSourceConfig[] { new DataSourceConfig("Plant", 1, "org.h2.jdbcx.JdbcDataSource", "jdbc:h2:mem:x", "sa", "") });
		customizer.setBean(custom);
	}

	@Test
	void commitWritesTheQueryAndItsColumns() throws Exception {
		open();
		((JTextArea) field(customizer, "queryTA")).setText("SELECT Tag FROM Readings");
		((JButton) field(customizer, "addRowButton")).doClick();
		JTable columns = field(customizer, "readColJTable");
		columns.setValueAt("Tag", 0, 0);
		columns.setValueAt("VARCHAR", 0, 1);
		columns.setValueAt("Tag", 0, 2);
		assertTrue(customizer.commitChanges());
		assertEquals("Plant", custom.getDataSourceName());
		assertEquals("SELECT Tag FROM Readings", custom.getSqlQuery());
		// A VARCHAR column gives variable type 2, a string, so the variable Tag appears as
		// Query.Tag in the design.
		assertEquals(2, custom.getReadColumns()[0].getVariableType());
		assertTrue(custom.getDesign().isValidStringVariable("Query.Tag"));
	}

	@Test
	void refusesABlankQueryOrColumnName() throws Exception {
		open();
		// The query area starts empty, so the query is refused before any column is checked.
		assertEquals(List.of("Invalid Query. Enter a valid value"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextArea) field(customizer, "queryTA")).setText("SELECT 1");
		((JButton) field(customizer, "addRowButton")).doClick();
		// The (0) in the message is the index of the row whose column name is blank.
		assertEquals(List.of("Invalid SQL Column Name (0). Enter a valid value"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The query stays empty in the bean: the second commit was refused on its column, even
		// though its query was valid.
		assertEquals("", custom.getSqlQuery());
	}
}
