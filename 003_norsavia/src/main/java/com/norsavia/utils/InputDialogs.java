/*
 * Shows a modal OK/Cancel question dialog that holds a number spinner and returns the chosen
 * value.
 */
package com.norsavia.utils;

import java.awt.Window;

import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Small modal input dialogs.
 */
public final class InputDialogs {
	private InputDialogs() {
	}

	/**
	 * Asks for a whole number in a spinner.
	 * @return the number, or null when cancelled
	 */
	public static Integer readIntegerValue(Window parent, String prompt, int initial, int min, int max, int step) {
		// SpinnerNumberModel rejects an initial value outside min..max with an
		// IllegalArgumentException, so callers must pass one in range.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(initial, min, max, step));
		int answer = JOptionPane.showConfirmDialog(parent, new Object[] { prompt, spinner }, prompt,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Closing the window counts as Cancel; the cast holds because the model was built from
		// ints.
		return answer == JOptionPane.OK_OPTION ? (Integer) spinner.getValue() : null;
	}
}
