/*
 * Each update names the app file and its source interface; a closed connection gets its own call.
 */
package com.norsavia.design.runtime;

import java.io.File;

/**
 * Told of each live-data update of a running app.
 */
public interface IAppRealtimeDataListener {
	void realtimeDataReceived(File appPath, IAppRemoteInterface source);

	void realtimeDataConnectionClosed();
}
