/*
 * Thrown by GriffinMemDBConnection when the server answers a call with failure and a message.
 */
package com.norsavia.memdb.client;

/**
 * A memdb call that the server refused or failed, with the server's message.
 */
public class DBCallException extends Exception {
	private static final long serialVersionUID = 1L;

	public DBCallException(String message) {
		super(message);
	}
}
