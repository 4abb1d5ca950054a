/*
 * Turns each engine cycle into a flat name-to-value map and rebuilds it on the client. On the
 * engine end, writeToStream walks every bean of the design and merges four sources of values: the
 * bean's own variables, the variables it lists, those under one level of its branches
 * (putListedVariables) and the variables it refers to. A value that cannot be read is dropped, and
 * the rest of the update still goes out. On the client end, readFromStream replaces the whole map
 * at once and notifies listeners. Every has and get accessor goes through get, which lowercases
 * the name and falls back to array-element syntax.
 */
package com.norsavia.rtengine.livedata;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.norsavia.common.Data;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.INumberArrayVariable;
import com.norsavia.design.INumberVariable;
import com.norsavia.design.IStringArrayVariable;
import com.norsavia.design.IStringVariable;
import com.norsavia.design.Design;
import com.norsavia.design.runtime.data.IAppRuntimeData;
import com.norsavia.rtengine.GAppEngine;

/**
 * Both ends of the live data stream (call type 5). After each cycle the engine writes the names
 * of the threads that completed and the values of every bean's variables (its own, and the number
 * and number-array variables it lists for the chooser, such as a Matrix's "M.Column.Row" cells),
 * plus the variables the beans refer to: a count, then per value its name, a type byte (1
 * number, 2 string, 3 number array, 4 string array) and the value. The client keeps the last
 * update and fires "RealtimeData". Names are matched ignoring case; "Comp.Arr[2]" reads an element.
 */
public class AppLiveData implements IAppRuntimeData {
	private GAppEngine engine;
	private InputStream in;
	private OutputStream out;
	private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
	/**
	 * Replaced as a whole by readFromStream and never changed in place, so readers on other
	 * threads see one complete update. Keys are lowercase.
	 */
	private volatile Map<String, Object> values = new HashMap<>();
	private volatile String[] completedThreadNames = new String[0];

	/** The client end; setIOStream connects it. */
	public AppLiveData() {
	}

	/** The engine end. */
	public AppLiveData(GAppEngine engine, InputStream in, OutputStream out) {
		this.engine = engine;
		this.in = in;
		this.out = out;
	}

	public void setIOStream(InputStream in, OutputStream out) throws Exception {
		this.in = in;
		this.out = out;
	}

	/**
	 * Needs the engine-end constructor, since the design comes from engine. Writes in the order
	 * readFromStream reads: thread count, thread names, value count, then the entries.
	 */
	public void writeToStream(Set<String> completedThreads) throws IOException, InterruptedException {
		StreamUtils.writeInt(out, completedThreads.size());
		for (String thread : completedThreads)
			StreamUtils.writeString(out, thread, StandardCharsets.UTF_8);
		// A bean's own variables are put, so a later bean with the same unique name overwrites an
		// earlier one. Listed and referenced variables only fill names that are still absent.
		Map<String, Object> current = new HashMap<>();
		Design design = engine.getDesign();
		for (GAppBean bean : design.getBeans()) {
			for (DesignVariable var : bean.getDesignVariables())
				current.put(var.getUniqueName(), valueOf(var));
			if (bean instanceof AbstractGAppBean)
				putListedVariables(design, (AbstractGAppBean) bean, null, current);
			String[] refs = bean.getReferencedVariables();
			// A null reference array counts as none, and null names are skipped. A name already
			// present is not read again, even when its value is null because it could not be read.
			for (String ref : refs == null ? new String[0] : refs) {
				if (ref == null || current.containsKey(ref))
					continue;
				try {
					// Referenced numbers go in as Double and strings as String; a name that is
					// neither is left out.
					if (design.isValidNumberVariable(ref))
						current.put(ref, design.getNumberVariableValue(ref).getDoubleValue());
					else if (design.isValidStringVariable(ref))
						current.put(ref, design.getStringVariableValue(ref));
				} catch (Exception ex) {
					// not readable now: left out of this update
				}
			}
		}
		// Unreadable entries are removed before the count is written, so the count matches the
		// entries that follow.
		current.values().removeIf(v -> v == null);
		StreamUtils.writeInt(out, current.size());
		for (Map.Entry<String, Object> entry : current.entrySet()) {
			StreamUtils.writeString(out, entry.getKey(), StandardCharsets.UTF_8);
			Object value = entry.getValue();
			if (value instanceof Double) {
				StreamUtils.writeByte(out, (byte) 1);
				StreamUtils.writeDouble(out, (Double) value);
			} else if (value instanceof String) {
				StreamUtils.writeByte(out, (byte) 2);
				StreamUtils.writeString(out, (String) value, StandardCharsets.UTF_8);
			} else if (value instanceof double[]) {
				StreamUtils.writeByte(out, (byte) 3);
				StreamUtils.writeInt(out, ((double[]) value).length);
				for (double d : (double[]) value)
					StreamUtils.writeDouble(out, d);
			} else {
				// Everything not matched above is written as a string array, so only the four
				// value kinds may go into current. A null element is sent as an empty string.
				StreamUtils.writeByte(out, (byte) 4);
				StreamUtils.writeInt(out, ((String[]) value).length);
				for (String s : (String[]) value)
					StreamUtils.writeString(out, s == null ? "" : s, StandardCharsets.UTF_8);
			}
		}
		// Flushes so the whole update reaches the client, whose readFromStream blocks until every
		// value has arrived.
		out.flush();
	}

	/**
	 * Adds the number, number-array, string and string-array variables a bean lists for the
	 * variable chooser under path (null for the top), and those under its branches, such as a
	 * Matrix's "M.Column.Row" cells or a MixedMatrix's string cells.
	 */
	private static void putListedVariables(Design design, AbstractGAppBean bean, String path, Map<String, Object> current) {
		// Example: bean "M" gives prefix "M." at the top and "M.Column." for branch "Column", so
		// the name "Row" becomes "M.Column.Row".
		String prefix = bean.getName() + "." + (path == null ? "" : path + ".");
		// Each name is read on its own, and a failure drops only that name. putIfAbsent keeps any
		// value already put by the bean's own variables or by an earlier pass.
		for (String name : bean.getNumberVariableNames(path)) {
			try {
				current.putIfAbsent(prefix + name, design.getNumberVariableValue(prefix + name).getDoubleValue());
			} catch (Exception ex) {
				// not readable now: left out of this update
			}
		}
		for (String name : bean.getNumberArrayVariableNames(path)) {
			try {
				Data[] data = design.getNumberArrayVariableValue(prefix + name);
				double[] values = new double[data.length];
				for (int i = 0; i < data.length; i++)
					values[i] = data[i].getDoubleValue();
				current.putIfAbsent(prefix + name, values);
			} catch (Exception ex) {
				// not readable now: left out of this update
			}
		}
		for (String name : bean.getStringVariableNames(path)) {
			try {
				current.putIfAbsent(prefix + name, design.getStringVariableValue(prefix + name));
			} catch (Exception ex) {
				// not readable now: left out of this update
			}
		}
		for (String name : bean.getStringArrayVariableNames(path)) {
			try {
				current.putIfAbsent(prefix + name, design.getStringArrayVariableValue(prefix + name));
			} catch (Exception ex) {
				// not readable now: left out of this update
			}
		}
		// Branches are expanded only from the top call, so the recursion is one level deep. A
		// branch listed for both numbers and strings is visited twice, and each visit reads all
		// four kinds, with putIfAbsent keeping the first value.
		if (path == null) {
			for (String branch : bean.getNumberVariableBranchNames(null))
				putListedVariables(design, bean, branch, current);
			for (String branch : bean.getStringVariableBranchNames(null))
				putListedVariables(design, bean, branch, current);
		}
	}

	/** @return Double, String, double[] or String[]; null for other variables or when unreadable */
	private static Object valueOf(DesignVariable var) {
		try {
			// The checks run in this order, so a variable implementing more than one interface is
			// read as the first match.
			if (var instanceof INumberVariable)
				return ((INumberVariable) var).getDoubleValue();
			if (var instanceof IStringVariable)
				return ((IStringVariable) var).getStringValue();
			if (var instanceof INumberArrayVariable) {
				Data[] data = ((INumberArrayVariable) var).getData();
				double[] result = new double[data.length];
				for (int i = 0; i < data.length; i++)
					result[i] = data[i].getDoubleValue();
				return result;
			}
			if (var instanceof IStringArrayVariable)
				return ((IStringArrayVariable) var).getStringValue();
		} catch (Exception ex) {
			// unreadable now
		}
		return null;
	}

	/**
	 * Blocks for one update, keeps it, and fires "RealtimeData".
	 */
	public void readFromStream() throws Exception {
		// Reads exactly what writeToStream writes. An exception here leaves the previous values
		// and thread names in place, since nothing is stored until the end.
		String[] threads = new String[StreamUtils.readInt(in)];
		for (int i = 0; i < threads.length; i++)
			threads[i] = StreamUtils.readString(in, StandardCharsets.UTF_8);
		int count = StreamUtils.readInt(in);
		Map<String, Object> update = new HashMap<>();
		for (int i = 0; i < count; i++) {
			// Lowercasing here and in get is what makes lookups ignore case; two names that differ
			// only in case keep the later value.
			String name = StreamUtils.readString(in, StandardCharsets.UTF_8).toLowerCase();
			int type = StreamUtils.readByte(in);
			Object value;
			if (type == 1) {
				value = StreamUtils.readDouble(in);
			} else if (type == 2) {
				value = StreamUtils.readString(in, StandardCharsets.UTF_8);
			} else if (type == 3) {
				double[] array = new double[StreamUtils.readInt(in)];
				for (int j = 0; j < array.length; j++)
					array[j] = StreamUtils.readDouble(in);
				value = array;
			} else {
				String[] array = new String[StreamUtils.readInt(in)];
				for (int j = 0; j < array.length; j++)
					array[j] = StreamUtils.readString(in, StandardCharsets.UTF_8);
				value = array;
			}
			update.put(name, value);
		}
		// Stored only once the whole update has been read. The event then fires on this reading
		// thread, and because the old value is null it always fires.
		values = update;
		completedThreadNames = threads;
		changes.firePropertyChange("RealtimeData", null, this);
	}

	/**
	 * @return the value of name, or of element i of the array when name is "Array[i]"
	 */
	private Object get(String name, Class<?> type) {
		if (name == null)
			return null;
		// Example: "Comp.Arr[2]" is not a key, so "comp.arr", the part before the last '[', is
		// looked up and element 2 is taken. A double[] element comes back boxed as a Double, so
		// getDoubleValue works on it.
		String key = name.trim().toLowerCase();
		Object value = values.get(key);
		// indexOf('[') > 0 requires a name before the bracket, so "[2]" on its own is never read
		// as an element.
		if (value == null && key.endsWith("]") && key.indexOf('[') > 0) {
			Object array = values.get(key.substring(0, key.lastIndexOf('[')));
			try {
				int index = Integer.parseInt(key.substring(key.lastIndexOf('[') + 1, key.length() - 1).trim());
				if (array instanceof double[])
					value = ((double[]) array)[index];
				else if (array instanceof String[])
					value = ((String[]) array)[index];
			} catch (RuntimeException ex) {
				// A bad index, such as "arr[x]" or one past the end, gives null rather than an
				// exception.
				return null;
			}
		}
		// A value of any other type yields null, so each has method is true only when the name
		// holds that exact type.
		return type.isInstance(value) ? value : null;
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changes.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		changes.removePropertyChangeListener(listener);
	}

	public String[] getCompletedThreadNames() {
		return completedThreadNames;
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
