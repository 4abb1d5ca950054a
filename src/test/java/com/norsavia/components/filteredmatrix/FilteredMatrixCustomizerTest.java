/*
 * Tests that the FilteredMatrix customizer writes its source, filters, sorts and match mode into
 * the bean on commit, and that it refuses bad filters with one dialog message each. Each test
 * first calls open, which designs view F beside a MixedMatrix MM, binds the customizer to F and
 * points its source field at MM. The tests then edit the customizer's filters and sorts lists
 * directly before calling commitChanges. A refused commit writes nothing, so the bean's filters
 * stay null.
 */
package com.norsavia.components.filteredmatrix;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import com.norsavia.components.mixedmatrix.MixedMatrix;
import com.norsavia.components.mixedmatrix.MixedMatrixColumn;
import com.norsavia.design.gui.DesignComponentNameField;

class FilteredMatrixCustomizerTest {
	private final FilteredMatrix view = new FilteredMatrix();
	private final FilteredMatrixCustomizer customizer = new FilteredMatrixCustomizer();

	/**
	 * Builds MM with a Price column and a Name column set to the string type, so string
	 * comparisons validate against Name and numeric ones against Price.
	 */
	private void open() throws Exception {
		MixedMatrix source = new MixedMatrix();
		MixedMatrixColumn name = new MixedMatrixColumn("Name", 1);
		name.setColumnType(MixedMatrixColumn.STRING_TYPE);
		source.setColumnAndRowName(new MixedMatrixColumn[] { new MixedMatrixColumn("Price", 1), name }, new String[] { "r0" });
		design(view, "F", source, "MM");
		customizer.setBean(view);
		((DesignComponentNameField) field(customizer, "sourceTF")).setComponentName("MM");
	}

	@Test
	void commitWritesSourceFiltersAndSorts() throws Exception {
		open();
		customizer.filters.add(new Filter("Price", Filter.NUM_GREATER_CHECK, "2"));
		// The column is typed "name" while MM's column is "Name", yet the commit succeeds, so the
		// column lookup ignores case; toString keeps the text exactly as typed.
		customizer.filters.add(new Filter("name", Filter.STR_CONTAINS, "p"));
		// The second argument is the descending flag, which isDescending reads back.
		customizer.sorts.add(new Sort("Price", true));
		((JComboBox<?>) field(customizer, "matchCB")).setSelectedIndex(1);
		// Index 1 of matchCB was selected above and commits as "match any", so isMatchAllFilters
		// is false.
		assertTrue(customizer.commitChanges());
		assertEquals("MM", view.getSourceMatrix());
		assertEquals("name Contains p", view.getFilters()[1].toString());
		assertTrue(view.getSorts()[0].isDescending());
		assertFalse(view.isMatchAllFilters());
	}

	@Test
	void refusesAnUnknownColumnABadNumberAndAnEmptyText() throws Exception {
		open();
		customizer.filters.add(new Filter("Cost", Filter.NUM_EQUAL_CHECK, "1"));
		// answeringDialogs runs the commit, closes every dialog it raises and returns their
		// messages. Cost is not a column of MM, so the commit stops at the column check.
		assertEquals(List.of("Invalid column Cost in filter"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// set replaces the single filter, so each refusal below comes from that filter alone;
		// F.Nope names no variable of F.
		customizer.filters.set(0, new Filter("Price", Filter.NUM_EQUAL_CHECK, "F.Nope"));
		assertEquals(List.of("Compare value F.Nope is not a valid numeric variable or value"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// Text that is only whitespace counts as empty for a string comparison.
		customizer.filters.set(0, new Filter("Name", Filter.STR_EQUALS, " "));
		assertEquals(List.of("Enter a string variable or the text to match for the Name filter"), answeringDialogs(() -> assertFalse(customizer.commitChanges())));
		// None of the three refused commits reached the bean.
		assertNull(view.getFilters());
	}
}
