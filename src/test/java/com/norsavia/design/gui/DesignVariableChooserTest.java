/*
 * Checks which variable paths DesignVariableChooser offers for each type code when a design holds
 * two Grid beans and one of them is the caller. Only the other bean, G, appears in the expected
 * lists. Its number cells under the branch come after its own numbers, as G.ColA.Row1 and
 * G.ColA.Row2.
 */
package com.norsavia.design.gui;

import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringVariable;

class DesignVariableChooserTest {
	/** A bean with own variables and, like the matrices, number cells under column branches. */
	static class Grid extends AbstractGAppBean {
		private static final long serialVersionUID = 1L;

		Grid() {
			setDesignVariables(new DesignVariable[] { new NumberVariable(this, "Count", "", 0),
					new StringVariable(this, "Title", "", ""), new NumberArrayVariable(this, "Values", "", new double[2]) });
		}

		/**
		 * With no path this yields the single branch ColA. Any path yields no sub-branches, so the
		 * tree is one level deep.
		 */
		public String[] getNumberVariableBranchNames(String path) {
			return path == null ? new String[] { "ColA" } : new String[0];
		}

		public String[] getNumberVariableNames(String path) {
			// The root (null path) keeps the bean's own number names, here Count. Any branch path
			// answers the two cells, so ColA expands to ColA.Row1 and ColA.Row2.
			return path == null ? super.getNumberVariableNames(null) : new String[] { "Row1", "Row2" };
		}
	}

	@Test
	void listsTheVariablesOfTheTypeOfEveryOtherComponent() throws Exception {
		Grid caller = new Grid();
		// design() names the beans pairwise. None of the caller's variables appear in any expected
		// list.
		Design design = design(new Grid(), "G", caller, "Caller");

		assertEquals(List.of("G.Count", "G.ColA.Row1", "G.ColA.Row2"),
				new DesignVariableChooser(null, design, 1, caller).getVariableStrings());
		// The extra true argument adds the number-array variable Values after all the numbers.
		assertEquals(List.of("G.Count", "G.ColA.Row1", "G.ColA.Row2", "G.Values"),
				new DesignVariableChooser(null, design, 1, true, caller).getVariableStrings());
		assertEquals(List.of("G.Title"), new DesignVariableChooser(null, design, 2, caller).getVariableStrings());
		assertEquals(List.of("G.Values"), new DesignVariableChooser(null, design, 3, caller).getVariableStrings());
		// Type 0 gives the numbers and the string Title, but not the array Values.
		assertEquals(List.of("G.Count", "G.ColA.Row1", "G.ColA.Row2", "G.Title"),
				new DesignVariableChooser(null, design, 0, caller).getVariableStrings());
	}
}
