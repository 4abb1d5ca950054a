/*
 * Covers one app file's running process: reading its ports and live data, stopping or refreshing
 * it, writing variables, calling a bean method remotely, and registering listeners for live data
 * and execution paths.
 */
package com.norsavia.design.runtime;

import java.io.File;

import com.norsavia.design.runtime.data.IAppRuntimeData;

/**
 * Remote control of the running app of an app file.
 */
public interface IAppRemoteInterface {
	File getAppPath();

	int getApplicationLogSocketPort();

	/** @return the running app's ports, or null when it does not run */
	AppRuntimeInfo getApplicationRuntimeInfo();

	void shutdownApplication() throws Exception;

	void refreshApplication() throws Exception;

	/**
	 * Variables and values are paired by index.
	 */
	void updateApplicationVariables(String[] variables, double[] values) throws Exception;

	void updateApplicationStringVariables(String[] variables, String[] values) throws Exception;

	/**
	 * datatypes gives each value's type, again paired by index with variables and values.
	 */
	void updateApplicationVariables(String[] variables, byte[] datatypes, Object[] values) throws Exception;

	Object remoteFunctionCall(String bean, String methodName, Object[] args) throws Exception;

	IAppRuntimeData getAppLiveData();

	void addAppRealtimeDataListener(IAppRealtimeDataListener listener);

	void removeAppRealtimeDataListener(IAppRealtimeDataListener listener);

	void addAppExecutionPathListener(IAppExecutionPathListener listener);

	void removeAppExecutionPathListener(IAppExecutionPathListener listener);

	void close();
}
