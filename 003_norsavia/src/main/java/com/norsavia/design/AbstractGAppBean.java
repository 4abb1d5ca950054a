/*
 * Common base for design components: it holds the name, caption, trigger ports and the bean's own
 * DesignVariables, and supplies do-nothing lifecycle hooks that subclasses override. Its
 * resolution part checks a local reference such as "Var", "Arr[i]" or "Mat[c][r]" against the own
 * variables with isValid and wraps it in a VariableHandle. All the get and set...VariableValue
 * helpers go through such a handle. The setters for identity, ports and variables stamp
 * lastModifiedTime, and setDesignVariables also re-owns the variables and fires a property change.
 * When a Design is attached, names are checked for uniqueness and subscripts may be number
 * variables; without one, subscripts must be literal numbers.
 */
package com.norsavia.design;

import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberMatrixVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringMatrixVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.text.TextUtils;

/**
 * Base of every component. It holds the name, ports and design variables, and resolves the
 * bean's own variables: "Var", an array element "Arr[i]" and a matrix cell "Mat[c][r]", where a
 * subscript is a number or a reference to a number variable.
 */
public abstract class AbstractGAppBean implements GAppBean, Serializable {
	private static final long serialVersionUID = 1L;

	protected String name;
	protected String caption;
	protected boolean debug = false;
	/**
	 * Transient, so it is not serialized; readObject rebuilds it.
	 */
	protected transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Transient, so a deserialized bean has no design until setDesign; until then names are not
	 * checked for uniqueness and subscripts must be literal numbers.
	 */
	private transient Design design;
	private TriggerInput[] triggerInputs = new TriggerInput[0];
	private TriggerOutput[] triggerOutputs = new TriggerOutput[0];
	private DesignVariable[] designVariables = new DesignVariable[0];
	/**
	 * Serialized with the bean, so a loaded bean keeps its stored time rather than the load time.
	 */
	private long lastModifiedTime = System.currentTimeMillis();

	public AbstractGAppBean() {
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// Without this the transient field would be null after loading, and setDesignVariables
		// would throw when it fires its property change.
		propertyChangeSupport = new PropertyChangeSupport(this);
	}

	// ---------------------------------------------------------------- identity

	public String getName() {
		return name;
	}

	/**
	 * A name is letters, digits and underscores, and unique in its design ignoring case. Renaming
	 * a placed bean tells every bean of the design, so references follow.
	 */
	public void setName(String name) throws InvalidDesignArgument {
		// A name that ToAlphaNumericAndUnderscore would change is rejected, as is a null or empty
		// name.
		if (name == null || name.isEmpty() || !name.equals(TextUtils.ToAlphaNumericAndUnderscore(name)))
			throw new InvalidDesignArgument("Invalid component name '" + name + "': use letters, digits and underscores");
		String oldName = this.name;
		if (design != null) {
			// A match that is this bean itself is allowed, so setting the current name again does
			// not throw.
			DesignComponent other = design.getComponentFromName(name);
			if (other != null && other.getGAppBean() != this)
				throw new InvalidDesignArgument("A component named " + name + " already exists");
		}
		this.name = name;
		touch();
		// No notification on the first naming (old name null) or on the same name; a change of
		// case only, such as "Abc" to "ABC", does notify because equals compares case.
		if (design != null && oldName != null && !oldName.equals(name))
			design.componentNameChanged(oldName, name);
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
		touch();
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public Design getDesign() {
		return design;
	}

	public void setDesign(Design value) {
		// Only stores the reference; the current name is not checked against the new design.
		design = value;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	private void touch() {
		lastModifiedTime = System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- ports

	public TriggerInput[] getTriggerInputs() {
		return triggerInputs;
	}

	public TriggerInput getTriggerInputs(int index) {
		// The index is not checked, so an out-of-range index throws
		// ArrayIndexOutOfBoundsException.
		return triggerInputs[index];
	}

	public void setTriggerInputs(TriggerInput[] inputs) {
		// Null becomes an empty array, so the getter never returns null; a non-null array is kept
		// as passed.
		triggerInputs = inputs == null ? new TriggerInput[0] : inputs;
		touch();
	}

	public TriggerOutput[] getTriggerOutputs() {
		return triggerOutputs;
	}

	public TriggerOutput getTriggerOutputs(int index) {
		return triggerOutputs[index];
	}

	public void setTriggerOutputs(TriggerOutput[] outputs) {
		triggerOutputs = outputs == null ? new TriggerOutput[0] : outputs;
		touch();
	}

	// ---------------------------------------------------------------- design variables

	public DesignVariable[] getDesignVariables() {
		return designVariables;
	}

	public DesignVariable getDesignVariables(int index) {
		return designVariables[index];
	}

	public void setDesignVariables(DesignVariable[] vars) {
		DesignVariable[] old = designVariables;
		designVariables = vars == null ? new DesignVariable[0] : vars;
		// Every variable is handed this bean as owner, including ones the bean already had; a null
		// element throws here.
		for (DesignVariable var : designVariables)
			var.restoreOwnerBean(this);
		touch();
		// PropertyChangeSupport fires nothing when old and new are equal, so passing the same
		// array instance again notifies no listener.
		propertyChangeSupport.firePropertyChange("designVariables", old, designVariables);
	}

	/**
	 * @return the own variable of that name, ignoring case, or null
	 */
	public DesignVariable getDesignVariable(String name) {
		// The name is trimmed and compared ignoring case, and the first match in array order wins.
		if (name == null)
			return null;
		for (DesignVariable var : designVariables) {
			if (name.trim().equalsIgnoreCase(var.getName()))
				return var;
		}
		return null;
	}

	private DesignVariable getVariableOfType(String name, Class<?> type) {
		DesignVariable var = getDesignVariable(name);
		// A variable of another type gives null, just like a missing one, since isInstance is
		// false for null too.
		return type.isInstance(var) ? var : null;
	}

	public DesignVariable getNumberVariable(String name) {
		return getVariableOfType(name, INumberVariable.class);
	}

	public DesignVariable getNumberArrayVariable(String name) {
		return getVariableOfType(name, INumberArrayVariable.class);
	}

	public DesignVariable getStringVariable(String name) {
		return getVariableOfType(name, IStringVariable.class);
	}

	public DesignVariable getStringArrayVariable(String name) {
		return getVariableOfType(name, IStringArrayVariable.class);
	}

	/**
	 * Matrix variables are not counted here.
	 */
	public boolean hasNumberDesignVariables() {
		return getVariableNames(INumberVariable.class).length > 0
				|| getVariableNames(INumberArrayVariable.class).length > 0;
	}

	public boolean hasStringDesignVariables() {
		return getVariableNames(IStringVariable.class).length > 0
				|| getVariableNames(IStringArrayVariable.class).length > 0;
	}

	private String[] getVariableNames(Class<?> type) {
		ArrayList<String> names = new ArrayList<>();
		for (DesignVariable var : designVariables) {
			if (type.isInstance(var))
				names.add(var.getName());
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Names for the variable chooser: a null path gives the top level, a branch name the leaves
	 * under it. The default has no branches.
	 */
	public String[] getNumberVariableNames(String path) {
		// Any non-null path gives an empty array, because the default bean has no branches.
		return path == null ? getVariableNames(INumberVariable.class) : new String[0];
	}

	public String[] getNumberArrayVariableNames(String path) {
		return path == null ? getVariableNames(INumberArrayVariable.class) : new String[0];
	}

	public String[] getNumberMatrixVariableNames(String path) {
		return path == null ? getVariableNames(INumberMatrixVariable.class) : new String[0];
	}

	public String[] getStringVariableNames(String path) {
		return path == null ? getVariableNames(IStringVariable.class) : new String[0];
	}

	public String[] getStringArrayVariableNames(String path) {
		return path == null ? getVariableNames(IStringArrayVariable.class) : new String[0];
	}

	public String[] getStringMatrixVariableNames(String path) {
		return path == null ? getVariableNames(IStringMatrixVariable.class) : new String[0];
	}

	public String[] getNumberVariableBranchNames(String path) {
		return new String[0];
	}

	public String[] getStringVariableBranchNames(String path) {
		return new String[0];
	}

	// ---------------------------------------------------------------- life cycle

	public void applicationStarting() throws Exception {
	}

	public void applicationEnding() throws Exception {
	}

	public void applicationPreRefresh() throws Exception {
	}

	public void applicationRefreshed() throws Exception {
	}

	/**
	 * The standard implementation carries over the values of the own variables that the old bean
	 * has under the same name and of the same class; proxies are left alone.
	 */
	public void copyTransientProperties(GAppBean bean) throws Exception {
		// Only variables present in both beans under the same name and of exactly the same class
		// are copied, which keeps the casts below from failing; proxies keep their own values.
		for (DesignVariable from : bean.getDesignVariables()) {
			DesignVariable to = getDesignVariable(from.getName());
			if (to == null || to.getClass() != from.getClass() || to instanceof ProxyNumberVariable
					|| to instanceof ProxyStringVariable)
				continue;
			// The first matching interface decides what is copied; matrix variables match no
			// branch and keep their current values.
			if (to instanceof INumberVariable)
				((INumberVariable) to).setData(((INumberVariable) from).getData());
			else if (to instanceof IStringVariable) {
				((IStringVariable) to).setStringValue(((IStringVariable) from).getStringValue());
				((IStringVariable) to).setStatus(((IStringVariable) from).getStatus());
			} else if (to instanceof INumberArrayVariable)
				((INumberArrayVariable) to).setData(((INumberArrayVariable) from).getData());
			else if (to instanceof IStringArrayVariable)
				((IStringArrayVariable) to).setStringValue(((IStringArrayVariable) from).getStringValue());
		}
	}

	public void designComponentNameChanged(String oldName, String newName) {
	}

	public void updateDesignVariables() throws Exception {
	}

	public void prePropertiesUpdate() {
	}

	public void postPropertiesUpdate() {
	}

	public boolean isConfigured() {
		return true;
	}

	public String[] getReferencedVariables() {
		return new String[0];
	}

	/**
	 * @return the qualified names of the bean's own number variables
	 */
	public String[] getLiveDisplayVariableNames() {
		// Only single number variables are listed, not arrays or matrices.
		ArrayList<String> names = new ArrayList<>();
		for (DesignVariable var : designVariables) {
			if (var instanceof INumberVariable)
				names.add(var.getUniqueName());
		}
		return names.toArray(new String[0]);
	}

	/**
	 * The standard implementation compares the design variables by name and type.
	 */
	public boolean hasSameConfiguration(GAppBean other) {
		// Variables are compared position by position, so the same names in a different order
		// count as a different configuration.
		DesignVariable[] others = other.getDesignVariables();
		if (others.length != designVariables.length)
			return false;
		for (int i = 0; i < others.length; i++) {
			if (!TextUtils.equals(designVariables[i].getName(), others[i].getName())
					|| designVariables[i].getType() != others[i].getType())
				return false;
		}
		return true;
	}

	public String[] getSearchKeywords() {
		// The order is name, then caption, then the variable names; a null name or caption is left
		// out.
		ArrayList<String> words = new ArrayList<>();
		if (name != null)
			words.add(name);
		if (caption != null)
			words.add(caption);
		for (DesignVariable var : designVariables)
			words.add(var.getName());
		return words.toArray(new String[0]);
	}

	public String[] getNumberArrayElementNames(String localArrayName) {
		return new String[0];
	}

	public boolean isVariableValueConfigurable(String name) {
		return false;
	}

	public void setVariableConfigurableValue(String name, double value) throws Exception {
		// Always throws by default, matching isVariableValueConfigurable returning false for every
		// name.
		throw new Exception(getName() + "." + name + " cannot be configured");
	}

	public void setStringVariableConfigurableValue(String name, String value) throws Exception {
		throw new Exception(getName() + "." + name + " cannot be configured");
	}

	/**
	 * @return the values of a bean holding a matrix, indexed [row][column]; null for other beans
	 */
	public double[][] getMatrixRowColumnValue() {
		return null;
	}

	/**
	 * @return the data of a bean holding a matrix, indexed [column][row]; null for other beans
	 */
	public Data[][] getMatrixColumnRowData() {
		return null;
	}

	/**
	 * Writes the data of a bean holding a matrix, indexed [column][row]; other beans ignore it.
	 */
	public void setMatrixColumnRowData(Data[][] data) {
	}

	/**
	 * Writes one value of a bean holding a matrix; other beans ignore it.
	 */
	public void setMatrixValue(int row, int col, double value) {
	}

	public boolean hasPersistedData() {
		return false;
	}

	public void deletePersistedData() {
	}

	// ---------------------------------------------------------------- variable resolution

	private static String baseName(String local) {
		// For example "Arr[ 2 ]" gives "Arr", and " Var " gives "Var".
		int bracket = local.indexOf('[');
		return (bracket < 0 ? local : local.substring(0, bracket)).trim();
	}

	private boolean isValidIndex(String subscript) {
		// With a design any reference the design accepts as a number variable is allowed; without
		// one only a literal number.
		return design != null ? design.isValidNumberVariable(subscript) : Design.isANumber(subscript);
	}

	/**
	 * True when local names an own variable of the element type with no subscript, an element of
	 * an own array of it with one, or a cell of an own matrix of it with two.
	 */
	private boolean isValid(String local, Class<?> single, Class<?> array, Class<?> matrix) {
		if (local == null || local.trim().isEmpty())
			return false;
		DesignVariable var = getDesignVariable(baseName(local));
		// For "Mat[1][k]" the subscripts are "1" and "k", which decide the case below.
		String[] subscripts = TextUtils.GetArraySubscripts(local);
		// Subscripts are checked before the variable, so a bad subscript fails even when the base
		// name matches.
		for (String subscript : subscripts) {
			if (!isValidIndex(subscript))
				return false;
		}
		// The number of subscripts picks the kind: none needs a single variable, one an array, two
		// a matrix, and three or more is never valid. The array and matrix checks pass null for
		// the two subscripted kinds, so they only accept a whole variable named without
		// subscripts.
		switch (subscripts.length) {
		case 0:
			return single != null && single.isInstance(var);
		case 1:
			return array != null && array.isInstance(var);
		case 2:
			return matrix != null && matrix.isInstance(var);
		default:
			return false;
		}
	}

	public boolean isValidNumberVariable(String name) {
		// For example "Arr[k]" is a valid number variable when Arr is a number array and k
		// resolves as a number.
		return isValid(name, INumberVariable.class, INumberArrayVariable.class, INumberMatrixVariable.class);
	}

	public boolean isValidNumberArrayVariable(String name) {
		return isValid(name, INumberArrayVariable.class, null, null);
	}

	public boolean isValidNumberMatrixVariable(String name) {
		return isValid(name, INumberMatrixVariable.class, null, null);
	}

	public boolean isValidStringVariable(String name) {
		return isValid(name, IStringVariable.class, IStringArrayVariable.class, IStringMatrixVariable.class);
	}

	public boolean isValidStringArrayVariable(String name) {
		return isValid(name, IStringArrayVariable.class, null, null);
	}

	public boolean isValidStringMatrixVariable(String name) {
		return isValid(name, IStringMatrixVariable.class, null, null);
	}

	private VariableHandle handle(String local, boolean valid) throws Exception {
		if (!valid)
			throw new Exception("Invalid variable " + getName() + "." + local);
		// Validity is checked only here; the handle looks the variable up again on each later
		// access.
		return new VariableHandle(local);
	}

	public IResolvedNumberVariable resolveNumberVariable(String name) throws Exception {
		return handle(name, isValidNumberVariable(name));
	}

	public IResolvedNumberArrayVariable resolveNumberArrayVariable(String name) throws Exception {
		return handle(name, isValidNumberArrayVariable(name));
	}

	public IResolvedNumberMatrixVariable resolveNumberMatrixVariable(String name) throws Exception {
		return handle(name, isValidNumberMatrixVariable(name));
	}

	public IResolvedStringVariable resolveStringVariable(String name) throws Exception {
		return handle(name, isValidStringVariable(name));
	}

	public IResolvedStringArrayVariable resolveStringArrayVariable(String name) throws Exception {
		return handle(name, isValidStringArrayVariable(name));
	}

	public IResolvedStringMatrixVariable resolveStringMatrixVariable(String name) throws Exception {
		return handle(name, isValidStringMatrixVariable(name));
	}

	public Data getNumberVariableValue(String name) throws Exception {
		// Each helper call builds a fresh handle, so validation and subscript resolution are
		// repeated every time.
		return resolveNumberVariable(name).getNumberValue();
	}

	public int getNumberVariableStatus(String name) throws Exception {
		return resolveNumberVariable(name).getStatus();
	}

	public void setNumberVariableValue(String name, Data value) throws Exception {
		resolveNumberVariable(name).setNumberValue(value);
	}

	public void setNumberVariableStatus(String name, int status) throws Exception {
		resolveNumberVariable(name).setStatus(status);
	}

	public Data[] getNumberArrayVariableValue(String name) throws Exception {
		return resolveNumberArrayVariable(name).getNumberArray();
	}

	public void setNumberArrayVariableValue(String name, Data[] value) throws Exception {
		resolveNumberArrayVariable(name).setNumberArray(value);
	}

	public int getNumberArrayVariableSize(String name) throws Exception {
		return resolveNumberArrayVariable(name).getArraySize();
	}

	public String getStringVariableValue(String name) throws Exception {
		return resolveStringVariable(name).getStringValue();
	}

	public void setStringVariableValue(String name, String value) throws Exception {
		resolveStringVariable(name).setStringValue(value);
	}

	public String[] getStringArrayVariableValue(String name) throws Exception {
		return resolveStringArrayVariable(name).getStringArray();
	}

	public void setStringArrayVariableValue(String name, String[] value) throws Exception {
		resolveStringArrayVariable(name).setStringArray(value);
	}

	public int getStringArrayVariableSize(String name) throws Exception {
		return resolveStringArrayVariable(name).getArraySize();
	}

	/**
	 * A live handle on one of the bean's own variables. The variable is looked up by name on each
	 * access, so a variable the bean replaces is followed; subscripts are read on each access.
	 */
	private class VariableHandle implements IResolvedNumberVariable, IResolvedStringVariable,
			IResolvedNumberArrayVariable, IResolvedStringArrayVariable, IResolvedNumberMatrixVariable,
			IResolvedStringMatrixVariable {
		private final String local;
		private final String base;
		/**
		 * Resolved once when the handle is built, but their values are read on each access, so
		 * "Arr[k]" follows later changes of k.
		 */
		private final IResolvedNumberVariable[] subscripts;

		VariableHandle(String local) throws Exception {
			this.local = local.trim();
			base = baseName(local);
			String[] subs = TextUtils.GetArraySubscripts(local);
			subscripts = new IResolvedNumberVariable[subs.length];
			// With a design a subscript may be any number variable it resolves, and that
			// resolution may throw; without one only literal numbers resolve.
			for (int i = 0; i < subs.length; i++)
				subscripts[i] = design != null ? design.resolveNumberVariable(subs[i])
						: Design.resolveNumberLiteral(subs[i]);
		}

		private Object var() throws Exception {
			DesignVariable var = getDesignVariable(base);
			if (var == null)
				throw new Exception("Invalid variable " + getName() + "." + local);
			return var;
		}

		private int index(int i) throws Exception {
			// The subscript's current value goes through getIntValue; the bounds are not checked
			// here and are left to the variable.
			return subscripts[i].getNumberValue().getIntValue();
		}

		public String getName() {
			// Built from the current bean name, so the handle's name follows renames.
			return AbstractGAppBean.this.getName() + "." + local;
		}

		public boolean isValid() {
			// Checks only that the base name still exists, not its type or the subscripts.
			return getDesignVariable(base) != null;
		}

		public Data getNumberValue() throws Exception {
			// The handle serves every resolved interface, so callers must use the methods that
			// match how it was resolved; a mismatched kind ends in a ClassCastException.
			switch (subscripts.length) {
			case 0:
				return ((INumberVariable) var()).getData();
			case 1:
				return ((INumberArrayVariable) var()).getData(index(0));
			default:
				// Two subscripts are passed in the order written, so "Mat[c][r]" gives (c, r).
				return ((INumberMatrixVariable) var()).getData(index(0), index(1));
			}
		}

		public void setNumberValue(Data value) throws Exception {
			switch (subscripts.length) {
			case 0:
				((INumberVariable) var()).setData(value);
				break;
			case 1:
				INumberArrayVariable arr = (INumberArrayVariable) var();
				// For one element the double value and then the status are written separately;
				// nothing else from the Data is carried over.
				arr.setDoubleValue(value.getDoubleValue(), index(0));
				arr.setStatus(value.getStatus(), index(0));
				break;
			default:
				INumberMatrixVariable mat = (INumberMatrixVariable) var();
				mat.setDoubleValue(value.getDoubleValue(), index(0), index(1));
				mat.setStatus(value.getStatus(), index(0), index(1));
			}
		}

		public int getStatus() throws Exception {
			Object var = var();
			if (var instanceof IStringVariable)
				return ((IStringVariable) var).getStatus();
			if (var instanceof IStringArrayVariable)
				return ((IStringArrayVariable) var).getStatus(index(0));
			if (var instanceof IStringMatrixVariable)
				return ((IStringMatrixVariable) var).getStatus(index(0), index(1));
			return getNumberValue().getStatus();
		}

		public void setStatus(int status) throws Exception {
			// String kinds keep their status apart from their values and are checked first; the
			// string array setter takes the index first while the others take the status first,
			// mirroring their interfaces.
			Object var = var();
			if (var instanceof IStringVariable)
				((IStringVariable) var).setStatus(status);
			else if (var instanceof IStringArrayVariable)
				((IStringArrayVariable) var).setStatus(index(0), status);
			else if (var instanceof IStringMatrixVariable)
				((IStringMatrixVariable) var).setStatus(status, index(0), index(1));
			else if (var instanceof INumberVariable)
				((INumberVariable) var).setStatus(status);
			else if (var instanceof INumberArrayVariable)
				((INumberArrayVariable) var).setStatus(status, index(0));
			else
				((INumberMatrixVariable) var).setStatus(status, index(0), index(1));
		}

		public String getStringValue() throws Exception {
			switch (subscripts.length) {
			case 0:
				return ((IStringVariable) var()).getStringValue();
			case 1:
				return ((IStringArrayVariable) var()).getStringValue(index(0));
			default:
				return ((IStringMatrixVariable) var()).getStringValue(index(0), index(1));
			}
		}

		public void setStringValue(String value) throws Exception {
			switch (subscripts.length) {
			case 0:
				((IStringVariable) var()).setStringValue(value);
				break;
			case 1:
				((IStringArrayVariable) var()).setStringValue(value, index(0));
				break;
			default:
				((IStringMatrixVariable) var()).setStringValue(value, index(0), index(1));
			}
		}

		public int getArraySize() {
			// Never throws: a missing variable or one that is not an array gives 0.
			DesignVariable var = getDesignVariable(base);
			if (var instanceof INumberArrayVariable)
				return ((INumberArrayVariable) var).getArraySize();
			if (var instanceof IStringArrayVariable)
				return ((IStringArrayVariable) var).getArraySize();
			return 0;
		}

		public Data[] getNumberArray() throws Exception {
			// The whole-array and whole-matrix methods ignore any subscripts the reference had.
			return ((INumberArrayVariable) var()).getData();
		}

		public void setNumberArray(Data[] values) throws Exception {
			((INumberArrayVariable) var()).setData(values);
		}

		public String[] getStringArray() throws Exception {
			return ((IStringArrayVariable) var()).getStringValue();
		}

		public void setStringArray(String[] values) throws Exception {
			((IStringArrayVariable) var()).setStringValue(values);
		}

		public Data[][] getNumberMatrix() throws Exception {
			return ((INumberMatrixVariable) var()).getData();
		}

		public void setNumberMatrix(Data[][] values) throws Exception {
			((INumberMatrixVariable) var()).setData(values);
		}

		public Data[][] getStringMatrix() throws Exception {
			return ((IStringMatrixVariable) var()).getStringMatrixValue();
		}

		public void setStringMatrix(Data[][] values) throws Exception {
			((IStringMatrixVariable) var()).setStringMatrixValue(values);
		}
	}
}
