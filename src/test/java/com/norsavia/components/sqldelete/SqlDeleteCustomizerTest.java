/*
 * Tests the SqlDelete customizer on a design holding Delete, a DateTime named Holder and one data
 * source, Plant. The first test fills the table name, the filter condition and the SQL type of its
 * parameter and checks what commitChanges stores; the second checks that a blank table name is
 * refused and nothing is written.
 */
package com.norsavia.components.sqldelete;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.utils.datasource.DataSourceConfig;

class SqlDeleteCustomizerTest {
	private final SqlDelete delete = new SqlDelete();
	private final SqlDeleteCustomizer customizer = new SqlDeleteCustomizer();

	private void open() throws Exception {
		design(delete, "Delete", new DateTime(), "Holder").setDesignProperty("SQL_DATA_SOURCES",
				new DataSourceConfig[] { new DataSourceConfig("Plant", 1, "org.h2.jdbcx.JdbcDataSource", "jdbc:h2:mem:x", "sa", "") });
		customizer.setBean(delete);
	}

	@Test
	void commitWritesTheTableAndTheConditionWithItsParameters() throws Exception {
		open();
		((DesignVariableTextField) field(customizer, "tableNameTF")).setSelectedVariable(" Readings ");
		((JTextArea) field(customizer, "filterTA")).setText("Tag = {{Holder.DateTimeString}}");
		((JTable) field(customizer, "filterParamJTable")).setValueAt("VARCHAR", 0, 1);
		assertTrue(customizer.commitChanges());
		assertEquals("Plant", delete.getDataSourceName());
		assertEquals("Readings", delete.getSqlTableName());
		assertEquals("Tag = {{Holder.DateTimeString}}", delete.getDeleteFilterCondition().getCondition());
		assertEquals("VARCHAR", delete.getDeleteFilterCondition().getParameters()[0].getSqlDataType());
	}

	@Test
	void refusesABlankTableName() throws Exception {
		open();
		// The table name is blank after open, which is the first thing refused.
		assertEquals(List.of("Invalid SQL Table Name. Enter a valid value"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The data source name stays null because the refused commit writes nothing.
		assertEquals(null, delete.getDataSourceName());
	}
}
