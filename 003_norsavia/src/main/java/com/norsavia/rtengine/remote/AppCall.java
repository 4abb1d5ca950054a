/*
 * Carries the target app path and a call type number through an object stream. Each subclass fixes
 * its own type and adds the data its call needs.
 */
package com.norsavia.rtengine.remote;

import java.io.Serializable;

/**
 * A request to a running app: 1 status, 2 shutdown, 3 refresh, 4 live-data subscription, 5 live
 * data stream, 6 execution-path stream, 10 update variables, 11 remote function call.
 */
public class AppCall implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String appPath;
	private final int callType;

	public AppCall(String appPath, int callType) {
		this.appPath = appPath;
		this.callType = callType;
	}

	public String getAppPath() {
		return appPath;
	}

	public int getCallType() {
		return callType;
	}
}
