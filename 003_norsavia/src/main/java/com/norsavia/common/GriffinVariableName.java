/*
 * Has no members and cannot be instantiated; only its class is of use.
 */
package com.norsavia.common;

/**
 * Marks a table column whose cells hold variable names, so the table edits them with the
 * variable editor registered for this class.
 */
public final class GriffinVariableName {
	private GriffinVariableName() {
	}
}
