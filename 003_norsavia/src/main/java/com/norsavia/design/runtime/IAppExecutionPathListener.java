/*
 * Receives, per app file, an array of per-thread paths, plus a call when that connection closes.
 */
package com.norsavia.design.runtime;

import java.io.File;

/**
 * Told of the links each thread of a running app went through.
 */
public interface IAppExecutionPathListener {
	void appExecPathReceived(File appPath, ThreadExecutionPath[] paths);

	void appExecPathConnectionClosed();
}
