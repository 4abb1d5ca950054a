/*
 * Renders reports through the engine. A template with custom variable, table, chart and section
 * tags is expanded into HTML, and the wkhtmltopdf program then turns that HTML into a PDF. The
 * first two tests need the program and are skipped without it; installRenderer links it into the
 * platform bin directory, where the Report component looks for it. Templates and data files are
 * written into the temporary dir from AppTestSupport, and DIR in the JSON and templates is
 * replaced with that path. A DateTime marker named Done shows whether the Continue output fired.
 */
package com.norsavia.components.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * A Report made from a template by the engine, with wkhtmltopdf as the PDF renderer.
 */
class ReportTest extends AppTestSupport {
	/**
	 * The expected leading bytes of an encoded chart image.
	 */
	private static final byte[] PNG = { (byte) 0x89, 'P', 'N', 'G' };

	/** Links Debian's wkhtmltopdf into the Griffin bin directory, where Report runs it. */
	private static void installRenderer() throws Exception {
		File wkhtmltopdf = new File("/usr/bin/wkhtmltopdf");
		// assumeTrue marks the test as skipped, not failed, when the program is missing.
		assumeTrue(wkhtmltopdf.canExecute(), "needs wkhtmltopdf (apt-get install wkhtmltopdf; .ci/run does)");
		File bin = PlatformSettings.GetBinDirectory();
		bin.mkdirs();
		Path link = new File(bin, "wkhtmltopdf").toPath();
		// Removing any earlier link first lets createSymbolicLink succeed on a repeated run.
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, wkhtmltopdf.toPath());
	}

	@Test
	void writesTheHtmlAndThePdfWithTablesAndCharts() throws Exception {
		installRenderer();
		// The third data row holds a whole HTML document as its Unit cell, to check how a table
		// shows an HTML cell.
		Files.writeString(dir.resolve("units.csv"), "Unit,Flow\nBoiler,12.5\n\"<html><body style='color: red'>Trip</body></html>\",3\n");
		Files.writeString(dir.resolve("flows.csv"), "t,flow\n1,2\n2,3\n3,2.5\n");
		// The template has one tag of each kind, and the hidden section must vanish from the
		// output.
		Files.writeString(dir.resolve("template.html"), """
				<html><body>
				<p>Level <griffin-variable variable="M.A.r0"/></p>
				<griffin-table dataSourceType="component" dataSource="M"/>
				<griffin-table dataSourceType="file" dataSource="DIR/units.csv" columns="Unit, Flow"/>
				<griffin-chart dataSourceType="component" dataSource="Bars" width="300" height="200"/>
				<griffin-chart dataSourceType="file" dataSource="DIR/flows.csv" chartType="xy" xColumn="t" yColumns="flow"/>
				<griffin-section visible="false"><p>hidden</p></griffin-section>
				</body></html>""".replace("DIR", dir.toString()));
		// saveGeneratedHtmlFile keeps the expanded HTML as _processed_template.html in the
		// template's directory, not under out, so its content can be checked.
		GAppEngine engine = startApp(("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.matrix.Matrix", "name": "M",
				   "properties": {"rowNames": ["r0", "r1"], "columns": [{"name": "A", "columnDisplayHeader": "A", "initialData": [1.5, 2]}]}},
				  {"class": "com.norsavia.components.barchart.BarChart", "name": "Bars",
				   "properties": {"title": "Bars", "bars": [{"name": "A", "variable": "M.A"}]}},
				  {"class": "com.norsavia.components.report.Report", "name": "R",
				   "properties": {"templateFile": "DIR/template.html", "outputFile": "DIR/out/report.pdf",
				     "htmlRenderer": 0, "saveGeneratedHtmlFile": true}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"}],
				"links": [{"from": "S", "output": 0, "to": "R", "input": 0},
				          {"from": "R", "output": 0, "to": "Done", "input": 0}]}""").replace("DIR", dir.toString()));
		engine.runCycle("Main");
		assertTrue(value(engine, "Done.Year") > 0, "Continue fired");

		String html = Files.readString(dir.resolve("_processed_template.html"));
		// M.A.r0 is row r0 of column A, whose initial value is 1.5.
		assertTrue(html.contains("Level <span>1.5</span>"), html);
		// Cells from a component table get an explicit white background and black text.
		assertTrue(html.contains("<td style=\"background: #ffffff; color: #000000\">1.5</td>"), html);
		// The HTML cell keeps only the style and text of its body.
		assertTrue(html.contains("<td style=\"color: red\">Trip</td>"), "an HTML cell keeps its style: " + html);
		// Each chart becomes one img tag naming a numbered PNG file.
		assertEquals(2, Pattern.compile("<img src=\"img[0-9]+\\.png\"").matcher(html).results().count(), html);
		assertFalse(html.contains("hidden"));
		// The chart images are written into dir for the PDF and removed afterwards.
		assertEquals(0, dir.toFile().list((d, name) -> name.startsWith("img")).length, "the images are deleted");

		byte[] pdf = Files.readAllBytes(dir.resolve("out/report.pdf"));
		// ISO-8859-1 maps every byte to one char, so the PDF's byte patterns can be searched as
		// text.
		String text = new String(pdf, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF"));
		// Counting the image objects shows that both charts were embedded.
		assertEquals(2, Pattern.compile("/Subtype\\s*/Image").matcher(text).results().count(), "both charts are in the PDF");
	}

	@Test
	void anEmptyArrayVariableShowsAsEmptyText() throws Exception {
		installRenderer();
		Files.writeString(dir.resolve("template.html"), "<html><body><p>Levels <griffin-variable variable=\"M.A\"/></p></body></html>");
		GAppEngine engine = startApp(("{" + EVENT_MAIN + """
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.matrix.Matrix", "name": "M",
				   "properties": {"rowNames": [], "columns": [{"name": "A", "columnDisplayHeader": "A", "initialData": []}]}},
				  {"class": "com.norsavia.components.report.Report", "name": "R",
				   "properties": {"templateFile": "DIR/template.html", "outputFile": "DIR/out/report.pdf",
				     "htmlRenderer": 0, "saveGeneratedHtmlFile": true}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"}],
				"links": [{"from": "S", "output": 0, "to": "R", "input": 0},
				          {"from": "R", "output": 0, "to": "Done", "input": 0}]}""").replace("DIR", dir.toString()));
		engine.runCycle("Main");
		assertTrue(value(engine, "Done.Year") > 0, "Continue fired");
		// A column with no rows gives an empty span, not an error.
		assertTrue(Files.readString(dir.resolve("_processed_template.html")).contains("Levels <span></span>"));
	}

	@Test
	void chartsFromAFileArePngs() throws Exception {
		Files.writeString(dir.resolve("flows.csv"), "t,flow\n1,2\n2,3\n");
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		// The chart is drawn from the CSV straight to memory without the external renderer, so
		// this test needs no installation.
		new FileChartRenderer(dir.resolve("flows.csv").toString(), "line", "Flow", "t", "flow", "").writeChartImage(image, 200, 100);
		// Only the first four bytes of the image are compared.
		assertArrayEquals(PNG, Arrays.copyOf(image.toByteArray(), 4));
	}
}
