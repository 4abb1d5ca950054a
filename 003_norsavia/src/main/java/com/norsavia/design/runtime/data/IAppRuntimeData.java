/*
 * Adds listener registration and typed presence checks to the name lookup: on each "RealtimeData"
 * change a view tests hasXxxValue before calling the matching getter.
 */
package com.norsavia.design.runtime.data;

import java.beans.PropertyChangeListener;

/**
 * The live data of a running app as the runtime views see it. A "RealtimeData" property change is
 * fired after each update.
 */
public interface IAppRuntimeData extends IAppLiveData {
	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	/** @return the threads whose cycles produced this update */
	String[] getCompletedThreadNames();

	boolean hasDoubleValue(String name);

	boolean hasDoubleArrayValue(String name);

	double[] getDoubleArrayValue(String name);

	boolean hasStringValue(String name);

	boolean hasStringArrayValue(String name);

	String[] getStringArrayValue(String name);
}
