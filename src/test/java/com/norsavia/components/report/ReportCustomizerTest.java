/*
 * Fills the Report customizer's fields by reflection and checks that commitChanges either writes
 * the template, output file, page size and renderer into the bean or refuses with one dialog
 * message. A template given as a path must exist on disk, so the tests create it in a JUnit
 * temporary directory.
 */
package com.norsavia.components.report;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportCustomizerTest {
	/**
	 * JUnit creates a fresh directory for each test and removes it afterwards.
	 */
	@TempDir
	Path dir;
	private final Report report = new Report();
	private final ReportCustomizer customizer = new ReportCustomizer();

	private void open() throws Exception {
		// The design holds only the Report, under the name R.
		design(report, "R");
		customizer.setBean(report);
	}

	@Test
	void commitWritesTheFilesThePageAndTheRenderer() throws Exception {
		open();
		File template = dir.resolve("template.html").toFile();
		// createNewFile makes an empty file, because the commit only checks that the template
		// exists.
		template.createNewFile();
		((JTextField) field(customizer, "templateTF")).setText(template.getPath());
		((JTextField) field(customizer, "outputTF")).setText("{{Now.DateTimeString}}.pdf");
		((JComboBox<?>) field(customizer, "pageSizeCB")).setSelectedItem("A4");
		((JComboBox<?>) field(customizer, "rendererCB")).setSelectedIndex(0);
		// The output name may hold a variable reference, which is written back unexpanded.
		assertTrue(customizer.commitChanges());
		assertEquals(template.getPath(), report.getTemplateFile());
		assertEquals("{{Now.DateTimeString}}.pdf", report.getOutputFile());
		assertEquals("A4", report.getPageSize());
		assertEquals(0, report.getHtmlRenderer());
		// A successful commit also marks the bean as configured.
		assertTrue(report.isConfigured());
	}

	@Test
	void refusesAMissingTemplateNoReportFileOrABadWaitTime() throws Exception {
		open();
		assertEquals(List.of("Choose the HTML template"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "templateTF")).setText(dir.resolve("none.html").toString());
		assertEquals(List.of("The template " + dir.resolve("none.html") + " does not exist"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "templateTF")).setText("{{Cfg.Template}}");
		// A value in braces names a variable, so the existence check is skipped and validation
		// moves on to the report file.
		assertEquals(List.of("Choose the PDF report file"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "outputTF")).setText("out.pdf");
		((JComboBox<?>) field(customizer, "rendererCB")).setSelectedIndex(1);
		((JTextField) field(customizer, "waitTF")).setText("-5");
		// The wait time is checked with renderer index 1 chosen, and -5 is refused because it is
		// below 0.
		assertEquals(List.of("The wait time must be a whole number of milliseconds, 0 or more"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// None of the refused commits changed the bean.
		assertEquals("", report.getTemplateFile());
	}
}
