/*
 * Opens a BranchTwoCustomizer on a new BranchTwo whose spinner starts at two branches, raises it
 * to four, and checks that the commit sets the count and adds outputs captioned by their 1-based
 * number, the fourth being Out 4.
 */
package com.norsavia.components.branchtwo;

import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

class BranchTwoCustomizerTest {
	@Test
	void commitWritesTheNumberOfBranches() throws Exception {
		BranchTwo branch = new BranchTwo();
		design(branch, "Branch");
		BranchTwoCustomizer customizer = new BranchTwoCustomizer();
		customizer.setBean(branch);
		JSpinner spinner = field(customizer, "numBranchesSpinner");
		assertEquals(2, spinner.getValue());

		spinner.setValue(4);
		assertTrue(customizer.commitChanges());
		assertEquals(4, branch.getNumBranches());
		assertEquals("Out 4", branch.getTriggerOutputs(3).getCaption());
	}
}
