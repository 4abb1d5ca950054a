/*
 * Fills the model from type.getEnumConstants(), so the list shows the constants in declaration
 * order, each shown by its toString.
 */
package com.norsavia.utils.ui;

import javax.swing.DefaultComboBoxModel;

/**
 * A combo box model holding the constants of an enum in declaration order.
 */
public class EnumComboBoxModel<E extends Enum<E>> extends DefaultComboBoxModel<E> {
	private static final long serialVersionUID = 1L;

	public EnumComboBoxModel(Class<E> type) {
		super(type.getEnumConstants());
	}
}
