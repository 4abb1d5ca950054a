/*
 * A checked exception for a failed write request; it carries only a message, never a cause.
 */
package com.norsavia.datalinks;

/**
 * No tag of a write request could be added or written.
 */
public class WriteTagsFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public WriteTagsFailedException(String message)
	{
		super(message);
	}
}
