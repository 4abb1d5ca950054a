/*
 * Serializable reply to an AppCall: a success flag, an error message set only by the failure
 * constructor, and optional result data set after construction.
 */
package com.norsavia.rtengine.remote;

import java.io.Serializable;

/**
 * The answer to an AppCall.
 */
public class AppCallResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	private final boolean success;
	private final String errorMessage;
	/**
	 * Package-private, so it is read directly within this package; there is no getter.
	 */
	Object responseData;

	public AppCallResponse(boolean success) {
		this.success = success;
		this.errorMessage = null;
	}

	/** A failed call. */
	public AppCallResponse(String errorMessage) {
		this.success = false;
		this.errorMessage = errorMessage;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setResponseData(Object responseData) {
		this.responseData = responseData;
	}
}
