/*
 * Checks the LineChart customizer. open places the chart beside a DateTime named Now and binds the
 * customizer. The tests add series straight to the customizer's lines list and set its private
 * history and date-format fields by name. A commit copies the lines, the history mode, the value
 * limit and the date format. Refusals come one at a time in this order: no line, an unknown
 * variable, a bad history period, a bad date format.
 */
package com.norsavia.components.linechart;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class LineChartCustomizerTest {
	private final LineChart chart = new LineChart();
	private final LineChartCustomizer customizer = new LineChartCustomizer();

	private void open() throws Exception {
		design(chart, "Lines", new DateTime(), "Now");
		customizer.setBean(chart);
	}

	@Test
	void commitWritesTheLinesAndTheHistoryKept() throws Exception {
		open();
		// Series are added to the customizer's own list, which commitChanges reads.
		customizer.lines.add(new SeriesInfo("Now.Second"));
		((JRadioButton) field(customizer, "numValuesRB")).setSelected(true);
		((JTextField) field(customizer, "maxValuesTF")).setText(" 500 ");
		((JTextField) field(customizer, "dateFormatTF")).setText("HH:mm");
		assertTrue(customizer.commitChanges());
		assertEquals("Now.Second", chart.getLineSeries()[0].getVariable());
		// Selecting the number-of-values radio button turns off time-period history, and " 500 "
		// is trimmed to 500.
		assertFalse(chart.isUseTimePeriodForHistory());
		assertEquals(500, chart.getMaxNumberOfValues());
		assertEquals("HH:mm", chart.getDateFormat());
		assertTrue(chart.isConfigured());
	}

	@Test
	void refusesNoLineAnUnknownVariableABadPeriodOrDateFormat() throws Exception {
		open();
		// An empty lines list is the first refusal.
		assertEquals(List.of("Configure at least one line"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		customizer.lines.add(new SeriesInfo("Now.Nope"));
		assertEquals(List.of("Now.Nope is not a valid number variable"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// The same SeriesInfo is corrected in place, so the list still holds one line.
		customizer.lines.get(0).setVariable("Now.Second");
		((JTextField) field(customizer, "historyMinsTF")).setText("0");
		// A history of 0 minutes is below the minimum of 1.
		assertEquals(List.of("The history period must be a whole number of minutes, at least 1"),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "historyMinsTF")).setText("60");
		((JTextField) field(customizer, "dateFormatTF")).setText("H:mm:ss'");
		// The pattern ends in an unmatched quote; the message carries the date-format parser's own
		// text.
		assertEquals(List.of("Invalid date format: Unterminated quote"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// No refused commit reached the chart, which still has no series.
		assertEquals(0, chart.getLineSeries().length);
	}
}
