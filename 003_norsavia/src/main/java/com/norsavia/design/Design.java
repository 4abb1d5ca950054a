/*
 * Holds an application's components, threads and design properties, and turns "Component.Variable"
 * references into handles taken from the owning beans. Loading reads either stored form, records
 * the canonical save file, then calls restoreAfterLoad, since variables' owner beans are transient
 * and beans need their design set again; saving writes the binary form and then the JSON form.
 * Every variable method splits a reference at its first '.', finds the component by
 * case-insensitive name through getBean and passes only the local part to that bean. The static
 * Update methods run load, change, save and then a push to the running app, in that order.
 */
package com.norsavia.design;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.serialization.DesignJson;
import com.norsavia.design.variables.IResolvedNumberArrayVariable;
import com.norsavia.design.variables.IResolvedNumberMatrixVariable;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringArrayVariable;
import com.norsavia.design.variables.IResolvedStringMatrixVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.design.variables.ResolvedConstant;
import com.norsavia.utils.GriffinObjectInputStream;

/**
 * An application: its components, the links between their ports (held by the ports), its threads
 * and its design properties. Variables are named "Component.Variable"; a number literal is
 * accepted wherever a number variable is expected.
 */
public class Design implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Insertion order is kept, and getComponentFromName returns the first match, so with duplicate
	 * names the earlier component wins.
	 */
	private final ArrayList<DesignComponent> components = new ArrayList<>();
	private final ArrayList<GAppThread> threads = new ArrayList<>();
	/**
	 * setDesignProperty removes a key instead of storing null, so a key that is present never maps
	 * to null.
	 */
	private final HashMap<String, Object> designProperties = new HashMap<>();
	/**
	 * Not part of the stored form; load and save set it to the canonical absolute app file, and
	 * getRuntimeFolder takes the app name from it.
	 */
	private transient File saveFile;

	// ---------------------------------------------------------------- files

	/**
	 * Loads an app from its .gapp (Java serialization) or .gappj (JSON) file, whichever
	 * PlatformSettings.ResolveAppFileToLoad picks, and puts each bean and variable back in place.
	 */
	public static Design load(File appFile) throws Exception {
		// The file actually read may be another variant chosen by PlatformSettings, but saveFile
		// below is still derived from appFile.
		File file = PlatformSettings.ResolveAppFileToLoad(appFile);
		Design design;
		if (PlatformSettings.IsJsonApplicationFile(file)) {
			design = DesignJson.read(file);
		} else {
			// try-with-resources closes the stream even when readObject or the cast to Design
			// throws.
			try (GriffinObjectInputStream in = new GriffinObjectInputStream(new FileInputStream(file))) {
				design = (Design) in.readObject();
			}
		}
		design.saveFile = PlatformSettings.GetCanonicalAppFile(appFile).getAbsoluteFile();
		// Must follow reading: without it every variable's ownerBean stays null and getUniqueName
		// returns names such as ".Speed".
		design.restoreAfterLoad();
		return design;
	}

	/**
	 * Writes the .gapp file and, beside it, its .gappj file.
	 */
	public void save(File appFile) throws Exception {
		// The binary variant is written first; if it throws, the JSON variant is not written and
		// saveFile keeps its old value.
		try (ObjectOutputStream out = new ObjectOutputStream(
				new FileOutputStream(PlatformSettings.GetAppVariant(appFile, false, null)))) {
			out.writeObject(this);
		}
		DesignJson.write(this, PlatformSettings.GetAppVariant(appFile, true, null));
		// Updated only once both writes have succeeded.
		saveFile = PlatformSettings.GetCanonicalAppFile(appFile).getAbsoluteFile();
	}

	/**
	 * Gives every bean its design and every variable its owner bean again.
	 */
	public void restoreAfterLoad() {
		for (GAppBean bean : getBeans()) {
			bean.setDesign(this);
			for (DesignVariable var : bean.getDesignVariables())
				var.restoreOwnerBean(bean);
		}
	}

	public File getSaveFile() {
		return saveFile;
	}

	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	/**
	 * @return runtime/&lt;App_Name&gt;, where beans keep runtime data; created if missing
	 */
	public File getRuntimeFolder() {
		// Without a save file the name "Untitled" is passed on.
		String appName = saveFile == null ? "Untitled" : PlatformSettings.GetApplicationNameFromFile(saveFile);
		File folder = new File(PlatformSettings.GetApplicationRuntimeDataDirectory(appName));
		// The result of mkdirs is ignored; it is false both on failure and when the folder already
		// exists, and the folder is returned either way.
		folder.mkdirs();
		return folder;
	}

	/**
	 * Sets number variables of a saved app as new defaults, through their beans'
	 * setVariableConfigurableValue, and saves it; when the app runs, its values are set too.
	 */
	public static void UpdateAppConfigurableVariables(File appFile, String[] vars, double[] values) throws Exception {
		// vars and values are paired by index. If any step throws, for example values shorter than
		// vars or a variable that cannot be configured, nothing is saved, because save runs only
		// after the loop.
		Design design = load(appFile);
		for (int i = 0; i < vars.length; i++)
			design.configurableBean(vars[i]).setVariableConfigurableValue(localName(vars[i]), values[i]);
		design.save(appFile);
		// The file is saved before the running app is told; a null getApplicationRuntimeInfo is
		// taken as the app not running, and the remote is then skipped.
		IAppRemoteInterface remote = RuntimeApp.getRemoteInterface(appFile);
		if (remote.getApplicationRuntimeInfo() != null)
			remote.updateApplicationVariables(vars, values);
	}

	/**
	 * String counterpart of UpdateAppConfigurableVariables, with the same order: load, change,
	 * save, then push to the running app.
	 */
	public static void UpdateAppConfigurableStringVariables(File appFile, String[] vars, String[] values) throws Exception {
		Design design = load(appFile);
		for (int i = 0; i < vars.length; i++)
			design.configurableBean(vars[i]).setStringVariableConfigurableValue(localName(vars[i]), values[i]);
		design.save(appFile);
		IAppRemoteInterface remote = RuntimeApp.getRemoteInterface(appFile);
		if (remote.getApplicationRuntimeInfo() != null)
			remote.updateApplicationStringVariables(vars, values);
	}

	/**
	 * Rejects unknown components, beans that are not AbstractGAppBean, and variables the bean does
	 * not mark configurable; "Pump.Speed" asks the Pump bean isVariableValueConfigurable("Speed").
	 */
	private AbstractGAppBean configurableBean(String ref) throws Exception {
		GAppBean bean = getBean(ref);
		if (!(bean instanceof AbstractGAppBean) || !((AbstractGAppBean) bean).isVariableValueConfigurable(localName(ref)))
			throw new Exception("Variable " + ref + " cannot be configured");
		return (AbstractGAppBean) bean;
	}

	// ---------------------------------------------------------------- components, links, threads

	public List<DesignComponent> getComponents() {
		// The live list, so changes made through it change the design.
		return components;
	}

	public List<GAppBean> getBeans() {
		// A new list on each call, in component order; adding to it does not add a component.
		return components.stream().map(DesignComponent::getGAppBean).collect(Collectors.toList());
	}

	public DesignComponent addComponent(GAppBean bean) {
		DesignComponent component = new DesignComponent(bean);
		components.add(component);
		// Gives the bean its back-reference, which restoreAfterLoad sets again after loading.
		bean.setDesign(this);
		return component;
	}

	/**
	 * @return the component of that name, ignoring case, or null
	 */
	public DesignComponent getComponentFromName(String name) {
		if (name == null)
			return null;
		for (DesignComponent component : components) {
			// Only the argument is trimmed: " pump " matches a bean named "Pump", but "Pump" does
			// not match a bean named "Pump ". A bean with a null name never matches.
			if (name.trim().equalsIgnoreCase(component.getGAppBean().getName()))
				return component;
		}
		return null;
	}

	public boolean isAValidComponentName(String name) {
		return getComponentFromName(name) != null;
	}

	public <T> List<T> getBeanList(Class<T> type, Predicate<T> filter) {
		return getBeanStream(type).filter(filter).collect(Collectors.toList());
	}

	public <T> Stream<T> getBeanStream(Class<T> type) {
		// Built from the getBeans snapshot, so the stream does not see components added later.
		return getBeans().stream().filter(type::isInstance).map(type::cast);
	}

	/**
	 * Tells every bean that a component was renamed, so references to it follow.
	 */
	public void componentNameChanged(String oldName, String newName) {
		// Every bean is told, including the renamed one itself.
		for (GAppBean bean : getBeans())
			bean.designComponentNameChanged(oldName, newName);
	}

	/**
	 * Only these two ports change. If either was already linked, call removeLink first, or its old
	 * partner keeps pointing back at it.
	 */
	public void addLink(TriggerOutput from, TriggerInput to) {
		from.setConnectedTo(to);
		to.setConnectedTo(from);
	}

	/**
	 * Removes the link that starts at this output, clearing both ends.
	 */
	public void removeLink(TriggerOutput from) {
		TriggerInput to = from.getConnectedTo();
		// The input is cleared only while it still points back at this output, so an input since
		// linked to another output keeps that link.
		if (to != null && to.getConnectedTo() == from)
			to.setConnectedTo(null);
		from.setConnectedTo(null);
	}

	public ArrayList<GAppThread> getGAppThreads() {
		return threads;
	}

	public GAppThread getGAppThread(String name) {
		for (GAppThread thread : threads) {
			// Matching ignores case; a thread with a null name never matches, and a null argument
			// matches none.
			if (thread.getName() != null && thread.getName().equalsIgnoreCase(name))
				return thread;
		}
		return null;
	}

	public void addGAppThread(GAppThread thread) {
		// Nothing stops duplicate names, in which case getGAppThread returns the earliest.
		threads.add(thread);
	}

	public Object getDesignProperty(String key) {
		return designProperties.get(key);
	}

	/** A null value removes the property. */
	public void setDesignProperty(String key, Object value) {
		if (value == null)
			designProperties.remove(key);
		else
			designProperties.put(key, value);
	}

	public Map<String, Object> getDesignProperties() {
		// A read-only view that still reflects later setDesignProperty calls.
		return Collections.unmodifiableMap(designProperties);
	}

	// ---------------------------------------------------------------- variables

	public static boolean isANumber(String s) {
		// Accepts whatever Double.parseDouble accepts after trimming, such as "1e3", "2.5d", "NaN"
		// and "Infinity". Because number lookups test this first, "2.5" is a constant before any
		// component lookup is tried.
		if (s == null)
			return false;
		try {
			Double.parseDouble(s.trim());
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	static ResolvedConstant resolveNumberLiteral(String s) throws Exception {
		if (!isANumber(s))
			throw new Exception("Invalid number " + s);
		return new ResolvedConstant(Double.parseDouble(s.trim()));
	}

	private static String localName(String ref) {
		// Text after the first '.', so "Tank.Arr[3]" gives "Arr[3]" and "A.B.C" gives "B.C". With
		// no dot, indexOf is -1 and the whole ref comes back.
		return ref.substring(ref.indexOf('.') + 1);
	}

	/**
	 * @return the bean named by the part of ref before the first '.', or null
	 */
	private GAppBean getBean(String ref) {
		// Without a '.' there is no component part, so the result is null.
		if (ref == null || ref.indexOf('.') < 0)
			return null;
		DesignComponent component = getComponentFromName(ref.substring(0, ref.indexOf('.')));
		return component == null ? null : component.getGAppBean();
	}

	private GAppBean getBeanOrThrow(String ref) throws Exception {
		GAppBean bean = getBean(ref);
		// Only the component is checked here; an unknown local variable name is left to the bean's
		// own method to reject.
		if (bean == null)
			throw new Exception("Invalid variable " + ref);
		return bean;
	}

	public boolean isValidNumberVariable(String ref) {
		GAppBean bean = getBean(ref);
		// "2.5" counts as valid even though getBean would look for a component named "2".
		return isANumber(ref) || (bean != null && bean.isValidNumberVariable(localName(ref)));
	}

	public boolean isValidNumberArrayVariable(String ref) {
		GAppBean bean = getBean(ref);
		return bean != null && bean.isValidNumberArrayVariable(localName(ref));
	}

	public boolean isValidNumberMatrixVariable(String ref) {
		GAppBean bean = getBean(ref);
		return bean != null && bean.isValidNumberMatrixVariable(localName(ref));
	}

	public boolean isValidStringVariable(String ref) {
		GAppBean bean = getBean(ref);
		return bean != null && bean.isValidStringVariable(localName(ref));
	}

	public boolean isValidStringArrayVariable(String ref) {
		GAppBean bean = getBean(ref);
		return bean != null && bean.isValidStringArrayVariable(localName(ref));
	}

	public boolean isValidStringMatrixVariable(String ref) {
		GAppBean bean = getBean(ref);
		return bean != null && bean.isValidStringMatrixVariable(localName(ref));
	}

	public IResolvedNumberVariable resolveNumberVariable(String ref) throws Exception {
		// A literal becomes a ResolvedConstant holding the parsed double; other refs must name an
		// existing component.
		if (isANumber(ref))
			return resolveNumberLiteral(ref);
		return getBeanOrThrow(ref).resolveNumberVariable(localName(ref));
	}

	public IResolvedNumberArrayVariable resolveNumberArrayVariable(String ref) throws Exception {
		return getBeanOrThrow(ref).resolveNumberArrayVariable(localName(ref));
	}

	public IResolvedNumberMatrixVariable resolveNumberMatrixVariable(String ref) throws Exception {
		return getBeanOrThrow(ref).resolveNumberMatrixVariable(localName(ref));
	}

	/**
	 * Never throws: a name that does not resolve gives a handle that is not valid and whose
	 * value methods throw.
	 */
	public IResolvedStringVariable resolveStringVariable(String ref) {
		try {
			// Whatever is thrown, including "Invalid variable" for an unknown component, is
			// caught. The same exception object is thrown again by each value method of the
			// returned handle, and getName returns ref unchanged.
			return getBeanOrThrow(ref).resolveStringVariable(localName(ref));
		} catch (Exception ex) {
			return new IResolvedStringVariable() {
				public String getName() {
					return ref;
				}

				public boolean isValid() {
					return false;
				}

				public String getStringValue() throws Exception {
					throw ex;
				}

				public void setStringValue(String value) throws Exception {
					throw ex;
				}

				public int getStatus() throws Exception {
					throw ex;
				}

				public void setStatus(int status) throws Exception {
					throw ex;
				}
			};
		}
	}

	public IResolvedStringArrayVariable resolveStringArrayVariable(String ref) throws Exception {
		return getBeanOrThrow(ref).resolveStringArrayVariable(localName(ref));
	}

	public IResolvedStringMatrixVariable resolveStringMatrixVariable(String ref) throws Exception {
		return getBeanOrThrow(ref).resolveStringMatrixVariable(localName(ref));
	}

	public Data getNumberVariableValue(String ref) throws Exception {
		return resolveNumberVariable(ref).getNumberValue();
	}

	public void setNumberVariableValue(String ref, double value, int status) throws Exception {
		// The value is stamped with the time of this call.
		resolveNumberVariable(ref).setNumberValue(new Data(System.currentTimeMillis(), value, status));
	}

	public Data[] getNumberArrayVariableValue(String ref) throws Exception {
		return resolveNumberArrayVariable(ref).getNumberArray();
	}

	public int getNumberArrayVariableSize(String ref) throws Exception {
		return resolveNumberArrayVariable(ref).getArraySize();
	}

	public String getStringVariableValue(String ref) throws Exception {
		// Goes straight to the bean rather than through a resolved handle, and unlike
		// resolveStringVariable it throws at once for an unknown component.
		return getBeanOrThrow(ref).getStringVariableValue(localName(ref));
	}

	public void setStringVariableValue(String ref, String value) throws Exception {
		getBeanOrThrow(ref).setStringVariableValue(localName(ref), value);
	}

	public String[] getStringArrayVariableValue(String ref) throws Exception {
		return resolveStringArrayVariable(ref).getStringArray();
	}

	public String[] getNumberArrayElementNames(String ref) throws Exception {
		// Checks that the component exists, then leaves the local name to the bean.
		return getBeanOrThrow(ref).getNumberArrayElementNames(localName(ref));
	}
}
