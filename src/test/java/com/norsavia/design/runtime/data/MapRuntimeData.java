/*
 * Gives runtime view tests a map of live values, looked up by trimmed, lower-cased name and
 * filtered by class. Each has/get pair goes through get, which returns the value only when it is
 * an instance of the requested type, and null otherwise. update() swaps in a whole new map, so
 * names left out of a call vanish. It then notifies listeners under "RealtimeData" with this
 * instance as the new value.
 */
package com.norsavia.design.runtime.data;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Live data for runtime view tests, as AppLiveData keeps it: values by lower-cased qualified
 * name; update() replaces them and fires "RealtimeData".
 */
public class MapRuntimeData implements IAppRuntimeData {
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	/**
	 * Replaced wholesale by update, never changed in place.
	 */
	private Map<String, Object> values = new HashMap<>();

	/** name, value, name, value, … (Double, String, double[] or String[]) */
	public void update(Object... namesAndValues) {
		Map<String, Object> update = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			update.put(namesAndValues[i].toString().toLowerCase(), namesAndValues[i + 1]);
		values = update;
		// The old value is null and the new one is this, so PropertyChangeSupport does not treat
		// the two as equal and always fires.
		changes.firePropertyChange("RealtimeData", null, this);
	}

	private Object get(String name, Class<?> type) {
		// For example, update("Holder.Second", 42.0) stores the key "holder.second", so get("
		// HOLDER.Second ", Double.class) finds 42.0 while the same name with String.class gives
		// null. A value passed as the int 42 boxes to Integer and is not found as a Double.
		Object value = name == null ? null : values.get(name.trim().toLowerCase());
		return type.isInstance(value) ? value : null;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	/**
	 * Reports how many listeners are currently registered.
	 */
	public int listenerCount() {
		return changes.getPropertyChangeListeners().length;
	}

	/**
	 * Always answers the single thread Main, whatever update stored.
	 */
	public String[] getCompletedThreadNames() {
		return new String[] { "Main" };
	}

	public boolean hasDoubleValue(String name) {
		return get(name, Double.class) != null;
	}

	public Double getDoubleValue(String name) {
		return (Double) get(name, Double.class);
	}

	public boolean hasDoubleArrayValue(String name) {
		return get(name, double[].class) != null;
	}

	public double[] getDoubleArrayValue(String name) {
		return (double[]) get(name, double[].class);
	}

	public boolean hasStringValue(String name) {
		return get(name, String.class) != null;
	}

	public String getStringValue(String name) {
		return (String) get(name, String.class);
	}

	public boolean hasStringArrayValue(String name) {
		return get(name, String[].class) != null;
	}

	public String[] getStringArrayValue(String name) {
		return (String[]) get(name, String[].class);
	}
}
