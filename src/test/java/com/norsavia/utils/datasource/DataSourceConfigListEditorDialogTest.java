package com.norsavia.utils.datasource;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class DataSourceConfigListEditorDialogTest {
	private final DataSourceConfig plant = new DataSourceConfig("Plant", 1, "org.h2.jdbcx.JdbcDataSource", "jdbc:h2:mem:x", "sa", "");
	private DataSourceConfigListEditorDialog dialog;
	private JTable table;

	private void open() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "a dialog needs a display");
		dialog = new DataSourceConfigListEditorDialog((Window) null, new DataSourceConfig[] { plant });
		table = field(dialog, "configTable");
		((JButton) field(dialog, "addB")).doClick();
		table.setValueAt(" Lab ", 1, 0);
		table.setValueAt(DataSourceConfigListEditorDialog.TYPE_NAMES[1], 1, 1);
		table.setValueAt("org.postgresql.ds.PGSimpleDataSource", 1, 2);
		table.setValueAt("jdbc:postgresql://127.0.0.1/lab", 1, 3);
	}

	@Test
	void okGivesTheEditedCopies() throws Exception {
		open();
		table.setValueAt("jdbc:h2:mem:y", 0, 3);
		((JButton) field(dialog, "okB")).doClick();
		assertEquals(DataSourceConfigListEditorDialog.OK, dialog.getAction());
		DataSourceConfig[] configs = dialog.getConfigs();
		assertEquals("jdbc:h2:mem:y", configs[0].getConnectionUrl());
		assertEquals("jdbc:h2:mem:x", plant.getConnectionUrl(), "the given config is left alone");
		assertEquals("Lab", configs[1].getName());
		assertEquals(2, configs[1].getDataSourceType());
		assertEquals("", configs[1].getPassword());
	}

	@Test
	void refusesATwiceUsedNameOrABlankUrl() throws Exception {
		open();
		JButton ok = field(dialog, "okB");
		table.setValueAt("PLANT", 1, 0);
		assertEquals(List.of("The data source name PLANT is used twice"), answeringDialogs(ok::doClick));
		table.setValueAt("Lab", 1, 0);
		table.setValueAt("", 1, 3);
		assertEquals(List.of("Enter the connection URL of Lab"), answeringDialogs(ok::doClick));
		assertEquals(DataSourceConfigListEditorDialog.CANCEL, dialog.getAction());
	}
}
