/*
 * Drives the MergeTwo customizer as its dialog would: bind it to a component placed in a design,
 * change the branch spinner and commit. The spinner starts from the component's current count of
 * 2, and only a successful commitChanges copies the new value 3 into the component.
 */
package com.norsavia.components.mergetwo;

import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

class MergeTwoCustomizerTest {
	@Test
	void commitWritesTheNumberOfBranches() throws Exception {
		MergeTwo merge = new MergeTwo();
		design(merge, "Merge");
		MergeTwoCustomizer customizer = new MergeTwoCustomizer();
		customizer.setBean(merge);
		JSpinner spinner = field(customizer, "numBranchesSpinner");
		assertEquals(2, spinner.getValue());

		spinner.setValue(3);
		assertTrue(customizer.commitChanges());
		assertEquals(3, merge.getNumBranches());
	}
}
