/*
 * Drives the XY history chart customizer through its Swing fields, looked up by name, and checks
 * what commitChanges writes to the bound chart, or which dialog message it shows when it refuses.
 * Each test calls open first. open passes the chart and a DateTime named "Now" to the design
 * helper, binds the customizer to the chart, and fills in a valid title and live X/Y variables, so
 * each test changes only what it checks. A refused commit writes nothing back, which the final
 * title check relies on.
 */
package com.norsavia.components.xyhistchart;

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

class XYHistChartCustomizerTest {
	/**
	 * JUnit creates a fresh test instance per test method by default, so each test starts from a
	 * new chart and customizer.
	 */
	private final XYHistChart chart = new XYHistChart();
	private final XYHistChartCustomizer customizer = new XYHistChartCustomizer();

	private void open() throws Exception {
		design(chart, "Hist", new DateTime(), "Now");
		customizer.setBean(chart);
		((JTextField) field(customizer, "titleTF")).setText("Pump curve");
		((DesignVariableTextField) field(customizer, "xLiveTF")).setSelectedVariable("Now.Second");
		((DesignVariableTextField) field(customizer, "yLiveTF")).setSelectedVariable("Now.Minute");
	}

	@Test
	void commitWritesTheVariablesTheRangeAndTheAxisLines() throws Exception {
		open();
		((JCheckBox) field(customizer, "autoXCB")).setSelected(false);
		((JTextField) field(customizer, "xMinTF")).setText("0");
		((JTextField) field(customizer, "xMaxTF")).setText("60");
		// The new row's column 1 is read back as the line's variable, and the value "Y" in column
		// 2 as AxisLine.Y_AXIS.
		customizer.axisLinesModel.addRow();
		customizer.axisLinesModel.setValueAt("30", 0, 1);
		customizer.axisLinesModel.setValueAt("Y", 0, 2);
		// commitChanges returns true when the commit is accepted; the assertions then read the
		// values back from the chart itself.
		assertTrue(customizer.commitChanges());
		assertEquals("Pump curve", chart.getTitle());
		assertEquals("Now.Minute", chart.getYLiveVariable());
		assertFalse(chart.isAutoRangeXAxis());
		assertEquals(60, chart.getXAxisMax());
		assertEquals("30", chart.getAxisLines()[0].getVariable());
		assertEquals(AxisLine.Y_AXIS, chart.getAxisLines()[0].getAxis());
		assertTrue(chart.isConfigured());
	}

	@Test
	void refusesNoTitleAFileWithoutColumnsOrABadRange() throws Exception {
		open();
		((JTextField) field(customizer, "titleTF")).setText(" ");
		// answeringDialogs runs the commit, answers each dialog it opens and returns their
		// messages; a title of one space counts as no title.
		assertEquals(List.of("Enter the chart title"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "titleTF")).setText("Pump curve");
		((JTextField) field(customizer, "fileTF")).setText("/data/pump.csv");
		// A CSV file name with no X and Y column names set is refused.
		assertEquals(List.of("Name the X and Y columns of the CSV file"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "fileTF")).setText("");
		((JCheckBox) field(customizer, "autoYCB")).setSelected(false);
		((JTextField) field(customizer, "yMinTF")).setText("10");
		((JTextField) field(customizer, "yMaxTF")).setText("5");
		// With the file cleared, the range check is reached: automatic Y range is off and Min 10
		// is above Max 5, so the commit is refused.
		assertEquals(List.of("The Y axis Min and Max must be numbers, Min below Max"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Three refused commits leave the chart title at its empty starting value, so nothing was
		// written.
		assertEquals("", chart.getTitle());
	}
}
