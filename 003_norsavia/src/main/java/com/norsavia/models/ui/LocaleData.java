/*
 * Looks up localized texts in one resource bundle, falling back to the key itself.
 */
package com.norsavia.models.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts of the model classes and screens (LocaleData*.properties beside this class).
 */
public final class LocaleData {
	private static final String BUNDLE = "com.norsavia.models.ui.LocaleData";

	private LocaleData() {
	}

	/**
	 * The text for key, or the key itself when there is none. Never throws.
	 */
	public static String getMessage(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE).getString(key);
		} catch (MissingResourceException | NullPointerException | ClassCastException ex) {
			return key;
		}
	}
}
