/*
 * Checked exception with a message only; callers must catch or declare it.
 */
package com.norsavia.utils;

/**
 * Checked exception for an invalid argument or configuration value.
 */
public class InvalidArgumentException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String message) {
		super(message);
	}
}
