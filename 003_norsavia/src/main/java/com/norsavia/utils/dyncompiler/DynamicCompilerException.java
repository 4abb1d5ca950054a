/*
 * Checked exception for a failed compilation; besides the message and cause, it carries the name
 * of the class being compiled and the compiler's diagnostic text.
 */
package com.norsavia.utils.dyncompiler;

/**
 * A Java source did not compile; getDiagnostics gives the compiler's messages.
 */
public class DynamicCompilerException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String className;
	private final String diagnostics;

	public DynamicCompilerException(String message, Throwable cause, String className, String diagnostics) {
		super(message, cause);
		this.className = className;
		this.diagnostics = diagnostics;
	}

	public String getClassName() {
		return className;
	}

	public String getDiagnostics() {
		return diagnostics;
	}
}
