/*
 * Drives DataSieveCustomizer against a DataSieve whose input file is a CSV written to a temporary
 * folder. open adds one breakpoint row, x at 5, through the add button and the table. A valid
 * commit writes the breakpoints, the cluster size, the output file and the manual-cluster flag. A
 * non-numeric field, a column that is not in the file, or a missing input file each give one
 * dialog message, return false and leave the bean unchanged.
 */
package com.norsavia.components.datasieve;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataSieveCustomizerTest {
	/**
	 * A fresh folder for each test, holding data.csv and out.csv.
	 */
	@TempDir
	Path dir;
	private final DataSieve sieve = new DataSieve();
	private final DataSieveCustomizer customizer = new DataSieveCustomizer();
	private JTable breakpoints;

	/** The customizer on data.csv (columns x and y), with a breakpoint row x at 5. */
	private void open() throws Exception {
		// The header row x,y holds the column names that breakpoint variable names are checked
		// against.
		Files.writeString(dir.resolve("data.csv"), "x,y\n1,2\n");
		design(sieve, "Sieve");
		sieve.setInputFileName(dir.resolve("data.csv").toString());
		customizer.setBean(sieve);
		((JTextField) field(customizer, "outputFileTF")).setText(dir.resolve("out.csv").toString());
		((JButton) field(customizer, "addBreakButton")).doClick();
		breakpoints = field(customizer, "breakpointsJTable");
		// Column 0 is the variable name and column 1 the breakpoint, which is entered as text and
		// stored as the double 5.
		breakpoints.setValueAt("x", 0, 0);
		breakpoints.setValueAt("5", 0, 1);
	}

	@Test
	void commitWritesTheBreakpointsAndTheSizes() throws Exception {
		open();
		((JTextField) field(customizer, "minPatternsPerClusterTF")).setText("3");
		assertTrue(customizer.commitChanges());
		assertEquals("x", sieve.getBreakpoints()[0].getVariableName());
		assertArrayEquals(new double[] { 5 }, sieve.getBreakpoints()[0].getBreakpoints());
		assertEquals(3, sieve.getMinNumberOfPatternsPerClusterToBeSignificant());
		assertEquals(dir.resolve("out.csv").toString(), sieve.getOutputFileName());
		// Manual cluster definition was never switched on, so a breakpoint commit stores it as
		// false.
		assertFalse(sieve.isUseManualClusterDefinition());
	}

	@Test
	void refusesABadNumberAnUnknownColumnAndAMissingInputFile() throws Exception {
		open();
		((JTextField) field(customizer, "maxAgeTF")).setText("a week");
		assertEquals(List.of("Invalid Max. Age for Data"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "maxAgeTF")).setText("7");
		breakpoints.setValueAt("z", 0, 0);
		assertEquals(List.of("Variable Name z not found in input file " + dir.resolve("data.csv")),
				answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		((JTextField) field(customizer, "inputFileTF")).setText(dir.resolve("none.csv").toString());
		assertEquals(List.of("Invalid input file."), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Every commit failed, so the bean has no breakpoints and its max age is still 0.
		assertNull(sieve.getBreakpoints());
		assertEquals(0, sieve.getMaxAgeOfDataInDays());
	}
}
