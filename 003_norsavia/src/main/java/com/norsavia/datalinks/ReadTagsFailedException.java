/*
 * A checked exception that carries only a message, with no cause.
 */
package com.norsavia.datalinks;

/**
 * No tag of a read request could be added or read.
 */
public class ReadTagsFailedException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ReadTagsFailedException(String message)
	{
		super(message);
	}
}
