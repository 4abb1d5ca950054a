/*
 * open places the calculator in a design with a DateTime named In, whose Minute and Hour are valid
 * variables, binds the customizer and fetches its expression and result fields by name. One test
 * commits a trimmed expression and then two accepted kinds of result name. The other checks each
 * refusal message in turn.
 */
package com.norsavia.components.calculator;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.norsavia.components.datetime.DateTime;

class CalculatorCustomizerTest {
	private final Calculator calc = new Calculator();
	private final CalculatorCustomizer customizer = new CalculatorCustomizer();
	private JTextArea equation;
	private JTextField result;

	private void open() throws Exception {
		design(calc, "Calc", new DateTime(), "In");
		customizer.setBean(calc);
		equation = field(customizer, "equationTextArea");
		result = field(customizer, "resultTextField");
	}

	@Test
	void commitWritesTheExpressionAndResult() throws Exception {
		open();
		equation.setText(" In.Minute * 2.5 ");
		// A plain name such as Total is accepted, and so is an existing variable such as In.Hour;
		// a dotted name with no variable behind it, In.Nope, is refused in the next test.
		result.setText("Total");
		assertTrue(customizer.commitChanges());
		assertEquals("In.Minute * 2.5", calc.getExpression());
		assertEquals("Total", calc.getResultName());
		result.setText("In.Hour");
		assertTrue(customizer.commitChanges());
		assertEquals("In.Hour", calc.getResultName());
		assertTrue(calc.isConfigured());
	}

	@Test
	void refusesAnEmptyOrInvalidExpressionOrAnUnknownResultVariable() throws Exception {
		open();
		String invalid = "Invalid expression. Check syntax and variables in the expression.";
		// Blank text counts as empty once trimmed.
		equation.setText(" ");
		assertEquals(List.of("Empty expression. Enter a valid expression"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// An unknown variable and a syntax error both give the same message.
		equation.setText("In.Nope * 2");
		assertEquals(List.of(invalid), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		equation.setText("In.Minute * * 2");
		assertEquals(List.of(invalid), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		equation.setText("In.Minute * 2");
		result.setText("In.Nope");
		assertEquals(List.of("Invalid external variable name for result."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// After only refusals the bean keeps its defaults: an empty expression and the result name
		// Result.
		assertEquals("", calc.getExpression());
		assertEquals("Result", calc.getResultName());
	}
}
