/*
 * Checked exception that carries only a message and adds no fields of its own.
 */
package com.norsavia.design;

/**
 * Thrown when a design setting, such as a component name, is not acceptable.
 */
public class InvalidDesignArgument extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidDesignArgument(String message) {
		super(message);
	}
}
