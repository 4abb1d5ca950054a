/*
 * Tests the SqlRead customizer on a design holding Read, a DateTime named Holder and one data
 * source, Plant. open() binds the bean, sets the table name to Readings and keeps the read-columns
 * table for addColumn. The first test fills columns, a filter condition with a parameter, a row
 * limit and the array option, then checks what commitChanges stores and the variables it creates.
 * The second walks the refusals in the order the customizer checks them, fixing each fault so that
 * the next check is reached.
 */
package com.norsavia.components.sqlread;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;
import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.utils.datasource.DataSourceConfig;

class SqlReadCustomizerTest {
	private final SqlRead read = new SqlRead();
	private final SqlReadCustomizer customizer = new SqlReadCustomizer();
	/**
	 * Set by open(); the tests fill its rows through addColumn and setValueAt.
	 */
	private JTable columns;

	private void open() throws Exception {
		Design design = design(read, "Read", new DateTime(), "Holder");
		design.setDesignProperty("SQL_DATA_SOURCES", new DataSourceConfig[] {
				new DataSourceConfig("Plant", 1, "org.h2.jdbcx.JdbcDataSource", "jdbc:h2:mem:x", "sa", "") });
		customizer.setBean(read);
		((DesignVariableTextField) field(customizer, "tableNameTF")).setSelectedVariable("Readings");
		columns = field(customizer, "readColJTable");
	}

	/**
	 * Appends a row through the customizer's table model and fills the last row, where the new one
	 * lands, with column name, SQL type and variable name.
	 */
	private void addColumn(String name, String type, String variable) {
		customizer.sqlColumnsTableModel.addColumn();
		int row = columns.getRowCount() - 1;
		columns.setValueAt(name, row, 0);
		columns.setValueAt(type, row, 1);
		columns.setValueAt(variable, row, 2);
	}

	@Test
	void commitWritesTheTableColumnsAndCondition() throws Exception {
		open();
		addColumn("Val", "FLOAT", "Vals");
		// Row 1 is VARCHAR, so its variable Tags becomes a string variable.
		addColumn("Tag", "VARCHAR", "Tags");
		((JTextArea) field(customizer, "filterTA")).setText("Qty > {{Holder.Second}}");
		((JTable) field(customizer, "filterParamJTable")).setValueAt("INTEGER", 0, 1);
		((DesignVariableTextField) field(customizer, "limitTF")).setSelectedVariable("10");
		((JCheckBox) field(customizer, "resultArrayCB")).setSelected(true);
		assertTrue(customizer.commitChanges());
		assertEquals("Plant", read.getDataSourceName());
		assertEquals("Readings", read.getSqlTableName());
		// The limit is stored as text, so it can also name a number variable.
		assertEquals("10", read.getLimitNumberOfRows());
		assertEquals("Qty > {{Holder.Second}}", read.getFilterCondition().getCondition());
		assertEquals("Holder.Second", read.getFilterCondition().getParameters()[0].getVariableName());
		assertEquals("INTEGER", read.getFilterCondition().getParameters()[0].getSqlDataType());
		assertEquals(2, read.getReadColumns().length);
		assertEquals(2, read.getReadColumns()[1].getVariableType(), "a VARCHAR column gives a string variable");
		assertTrue(read.isResultAsArray());
		assertTrue(read.getDesign().isValidStringArrayVariable("Read.Tags"));
		assertTrue(read.isConfigured());
	}

	@Test
	void refusesNoColumnABadLimitOrAnUnknownConditionVariable() throws Exception {
		open();
		// The table starts with no rows, so this is the first refusal.
		assertEquals(List.of("Add at least one column to read"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// An empty variable name refuses row 0.
		addColumn("Val", "FLOAT", "");
		assertEquals(List.of("Invalid Variable Name (0). Enter a valid value"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Naming the variable lets the next commit reach the limit check.
		columns.setValueAt("Val", 0, 2);
		((DesignVariableTextField) field(customizer, "limitTF")).setSelectedVariable("ten");
		assertEquals(List.of("Invalid row limit ten. Enter a number or a number variable"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((DesignVariableTextField) field(customizer, "limitTF")).setSelectedVariable("");
		((JTextArea) field(customizer, "filterTA")).setText("Val > {{Holder.Nope}}");
		assertEquals(List.of("Invalid variable Holder.Nope in the filter condition"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// All commits here were refused, so the bean still has no read columns.
		assertEquals(0, read.getReadColumns().length);
	}
}
