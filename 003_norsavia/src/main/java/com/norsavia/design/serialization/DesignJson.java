/*
 * Turns a Design into ordered JSON and back by reflection. read and write handle the top-level
 * threads, properties, components and links; writeBean and readBean handle each bean against a
 * fresh instance of its class; encode and decode recurse through field values by declared type.
 * Each public call builds its own DesignJson, whose path set only lives through one write, while
 * the reflected field lists are cached for all threads. On read, every bean is added before any
 * derives its variables, and links come last because they point at ports by index.
 */
package com.norsavia.design.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.common.serialization.RebuiltOnLoad;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignComponent;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.GAppThread;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.GriffinObjectInputStream;

/**
 * Reads and writes an app as JSON (.gappj): the model of the serialized .gapp, in a form that can
 * be written by hand.
 *
 * <pre>
 * { "threads": [ {"name": "Main", "executionType": "CYCLIC", "cycleTime": 1000} ],
 *   "properties": { "KEY": value },
 *   "components": [ {"class": "com.norsavia.design.Start", "name": "Start1",
 *                    "properties": {"threadName": "Main"}, "outputs": ["Start"], "inputs": [...]} ],
 *   "links": [ {"from": "Start1", "output": 0, "to": "Now", "input": 0} ] }
 * </pre>
 *
 * A bean is built with its public no-arg constructor; "properties" holds only the fields whose
 * value differs from a fresh bean's, and "outputs"/"inputs" only port captions that differ. A
 * field value is written from the field's declared type: scalars and enums plainly, arrays and
 * lists as arrays, maps and other objects as objects of their fields, with "@class" where the
 * runtime class is not the declared one (an array, enum, Long, Short, Byte, collection or map then goes
 * under "value"). Objects of
 * JDK classes whose fields are closed to reflection are stored as Java serialization in
 * "@serialized". Static, transient and RebuiltOnLoad fields are left out; GriffinSecret strings
 * are stored encrypted.
 */
public final class DesignJson {
	private static final String CLASS = "@class";
	private static final String VALUE = "value";
	private static final String SERIALIZED = "@serialized";
	/** From AbstractGAppBean only these go in "properties"; name and caption have their own keys. */
	private static final List<String> BASE_FIELDS = List.of("debug", "designVariables");
	/** Keys written first, in this order; the others follow alphabetically. */
	private static final List<String> KEY_ORDER = List.of(CLASS, "class", "name", "caption", "executionType",
			"cycleTime", "threads", "properties", "components", "links", "outputs", "inputs", "from", "output", "to",
			"input");
	/**
	 * Field lists are cached per class, and a class can have a different list in each map because
	 * bean lists stop at AbstractGAppBean; two threads may compute the same class at once, and
	 * either list is stored.
	 */
	private static final Map<Class<?>, List<Field>> FIELDS = Collections.synchronizedMap(new HashMap<>());
	private static final Map<Class<?>, List<Field>> BEAN_FIELDS = Collections.synchronizedMap(new HashMap<>());

	/** Leaves DesignVariable time stamps out, for comparing a bean with a fresh one. */
	private final boolean comparing;
	/** Objects being written, so a cycle is reported rather than overflowing the stack. */
	private final Set<Object> path = Collections.newSetFromMap(new IdentityHashMap<>());

	private DesignJson(boolean comparing) {
		this.comparing = comparing;
	}

	// ---------------------------------------------------------------- design

	/**
	 * Reads a .gappj file. The caller gives beans and variables their design and owner back
	 * (Design.restoreAfterLoad).
	 */
	public static Design read(File file) throws Exception {
		// The file is decoded as UTF-8 before parsing, and any of the four top-level keys may be
		// missing: the opt calls and null checks below skip it.
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		DesignJson in = new DesignJson(false);
		Design design = new Design();
		JSONArray threads = json.optJSONArray("threads");
		for (int i = 0; threads != null && i < threads.length(); i++)
			design.addGAppThread((GAppThread) in.decode(threads.get(i), GAppThread.class));
		JSONObject properties = json.optJSONObject("properties");
		if (properties != null) {
			for (String key : properties.keySet())
				design.setDesignProperty(key, in.decode(properties.get(key), Object.class));
		}
		JSONArray components = json.optJSONArray("components");
		List<AbstractGAppBean> beans = new ArrayList<>();
		for (int i = 0; components != null && i < components.length(); i++) {
			// Beans are added one by one in file order; their variables are derived only after all
			// of them are in the design.
			AbstractGAppBean bean = in.readBean(components.getJSONObject(i));
			design.addComponent(bean);
			beans.add(bean);
		}
		// Each bean derives its variables from its settings, as after a designer edit, once every
		// bean is in the design (its variables may follow the ones it reads). This also joins
		// variables that several of them share (array elements), which the file holds as copies;
		// a bean that derives nothing keeps the variables the file gives. A bean that reads
		// variables another bean has not derived yet is tried again after the others.
		while (!beans.isEmpty()) {
			List<AbstractGAppBean> waiting = new ArrayList<>();
			Exception first = null;
			for (AbstractGAppBean bean : beans) {
				try {
					bean.updateDesignVariables();
				} catch (Exception ex) {
					waiting.add(bean);
					// Only the first failure of a pass is kept, and it is thrown only if the whole
					// pass fails.
					first = first == null ? ex : first;
				}
			}
			// The loop ends when a pass makes no progress. If A succeeds and B fails, the next
			// pass retries only B; if both fail in the same pass, sizes match and the first
			// exception is thrown.
			if (waiting.size() == beans.size())
				throw first;
			beans = waiting;
		}
		JSONArray links = json.optJSONArray("links");
		// "output" and "input" are indexes into the named beans' port arrays, so an unknown name
		// or an out-of-range index fails here and is rethrown with the link's JSON.
		for (int i = 0; links != null && i < links.length(); i++) {
			JSONObject link = links.getJSONObject(i);
			try {
				TriggerOutput[] outputs = bean(design, link.getString("from")).getTriggerOutputs();
				TriggerInput[] inputs = bean(design, link.getString("to")).getTriggerInputs();
				design.addLink(outputs[link.getInt("output")], inputs[link.getInt("input")]);
			} catch (Exception ex) {
				throw new Exception("Invalid link " + link + ": " + ex.getMessage(), ex);
			}
		}
		return design;
	}

	/**
	 * Writes the design as .gappj, UTF-8, indented by 2. A link is written for each linked output.
	 */
	public static void write(Design design, File file) throws Exception {
		// Not comparing, so DesignVariable lastModified values are written out.
		DesignJson out = new DesignJson(false);
		JSONObject json = new Ordered();
		JSONArray threads = new JSONArray();
		for (GAppThread thread : design.getGAppThreads())
			threads.put(out.encode(thread, GAppThread.class));
		json.put("threads", threads);
		JSONObject properties = new Ordered();
		for (Map.Entry<String, Object> entry : design.getDesignProperties().entrySet())
			properties.put(entry.getKey(), out.encode(entry.getValue(), Object.class));
		json.put("properties", properties);
		JSONArray components = new JSONArray();
		JSONArray links = new JSONArray();
		// One fresh bean per class is built on first use and reused, since writeBean compares
		// every bean of that class with it.
		Map<Class<?>, GAppBean> fresh = new HashMap<>();
		for (GAppBean bean : design.getBeans()) {
			components.put(out.writeBean(bean, fresh));
			TriggerOutput[] outputs = bean.getTriggerOutputs();
			for (int i = 0; i < outputs.length; i++) {
				TriggerInput input = outputs[i].getConnectedTo();
				GAppBean to = input == null ? null : input.getOwnerBean();
				DesignComponent target = to == null ? null : design.getComponentFromName(to.getName());
				// A link is written only when the connected input's owner is the very bean the
				// design holds under that name and the input is among its current inputs;
				// otherwise index stays -1 and nothing is written.
				int index = target == null || target.getGAppBean() != to ? -1
						: Arrays.asList(to.getTriggerInputs()).indexOf(input);
				if (index >= 0)
					links.put(new Ordered().put("from", bean.getName()).put("output", i).put("to", to.getName())
							.put("input", index));
			}
		}
		json.put("components", components);
		json.put("links", links);
		// toString(2) indents by two, with keys in Ordered's order.
		Files.write(file.toPath(), json.toString(2).getBytes(StandardCharsets.UTF_8));
	}

	private static AbstractGAppBean bean(Design design, String name) throws Exception {
		DesignComponent component = design.getComponentFromName(name);
		// An unknown name throws, so read reports it inside its "Invalid link" message.
		if (component == null)
			throw new Exception("No component named " + name);
		return (AbstractGAppBean) component.getGAppBean();
	}

	// ---------------------------------------------------------------- single objects

	/**
	 * The JSON of one object, for the platform's other JSON files (LinkJson): its stored fields as
	 * in a .gappj, with its class under "@class" and GriffinSecret strings encrypted.
	 */
	public static JSONObject writeObject(Object value) throws Exception {
		// "@class" is put last but Ordered writes it first; fields are taken from the value's own
		// class.
		return new DesignJson(false).encodeObject(value, value.getClass()).put(CLASS, value.getClass().getName());
	}

	/**
	 * The object of JSON written by writeObject; its "@class" must name a type.
	 */
	public static <T> T readObject(JSONObject json, Class<T> type) throws Exception {
		Class<?> cls = loadClass(json.getString(CLASS));
		// The class is checked against type before any object is built, so a mismatched file fails
		// early.
		if (!type.isAssignableFrom(cls))
			throw new Exception(cls.getName() + " is not a " + type.getName());
		return type.cast(new DesignJson(false).decodeObject(json, cls));
	}

	// ---------------------------------------------------------------- beans

	private JSONObject writeBean(GAppBean bean, Map<Class<?>, GAppBean> freshBeans) throws Exception {
		try {
			GAppBean fresh = freshBeans.get(bean.getClass());
			if (fresh == null) {
				// Needs a public no-arg constructor; without one, getConstructor throws and the
				// catch below adds the bean's name.
				fresh = (GAppBean) bean.getClass().getConstructor().newInstance();
				freshBeans.put(bean.getClass(), fresh);
			}
			JSONObject json = new Ordered().put("class", bean.getClass().getName()).put("name", bean.getName());
			if (bean.getCaption() != null)
				json.put("caption", bean.getCaption());
			// A separate comparing encoder leaves DesignVariable lastModified out, so variables
			// that differ only in their time stamp compare equal.
			DesignJson comparer = new DesignJson(true);
			JSONObject properties = new Ordered();
			for (Field field : fields(bean.getClass(), true)) {
				Object value = field.get(bean);
				// Both sides are rendered to JSON text and compared as strings, so equal content
				// in different instances counts as unchanged. For example, a threadName of "Main"
				// on both the bean and the fresh bean is left out.
				String text = JSONObject.valueToString(comparer.encodeField(field, value));
				if (!text.equals(JSONObject.valueToString(comparer.encodeField(field, field.get(fresh)))))
					properties.put(field.getName(), encodeField(field, value));
			}
			if (!properties.isEmpty())
				json.put("properties", properties);
			List<String> outputs = captions(bean.getTriggerOutputs());
			// Caption lists are compared whole; one differing caption writes every output caption.
			if (!outputs.equals(captions(fresh.getTriggerOutputs())))
				json.put("outputs", new JSONArray(outputs));
			List<String> inputs = captions(bean.getTriggerInputs());
			if (!inputs.equals(captions(fresh.getTriggerInputs())))
				json.put("inputs", new JSONArray(inputs));
			return json;
		} catch (Exception ex) {
			throw new Exception("Cannot write component " + bean.getName() + ": " + ex.getMessage(), ex);
		}
	}

	private static List<String> captions(Object[] ports) {
		List<String> captions = new ArrayList<>();
		for (Object port : ports)
			captions.add(port instanceof TriggerInput ? ((TriggerInput) port).getCaption()
					: ((TriggerOutput) port).getCaption());
		return captions;
	}

	/**
	 * Builds the bean with its constructor, sets its fields and ports, then calls its readResolve.
	 * A port keeps the constructor's object at its index when the caption is the same.
	 */
	private AbstractGAppBean readBean(JSONObject json) throws Exception {
		try {
			AbstractGAppBean bean = (AbstractGAppBean) loadClass(json.getString("class")).getConstructor()
					.newInstance();
			// name and caption are left out of BASE_FIELDS and set here by reflection; a missing
			// "name" gives null.
			baseField("name").set(bean, json.optString("name", null));
			if (json.has("caption"))
				baseField("caption").set(bean, decode(json.get("caption"), String.class));
			JSONObject properties = json.optJSONObject("properties");
			if (properties != null)
				decodeFields(properties, bean, fields(bean.getClass(), true));
			JSONArray outputs = json.optJSONArray("outputs");
			if (outputs != null) {
				TriggerOutput[] old = bean.getTriggerOutputs();
				TriggerOutput[] ports = new TriggerOutput[outputs.length()];
				for (int i = 0; i < ports.length; i++) {
					// A missing or null caption gives null, since optString falls back to the
					// default here.
					String caption = outputs.optString(i, null);
					// A constructor port is kept when both index and caption match. With
					// constructor outputs ["Start"] and file outputs ["Start","Done"], old[0] is
					// kept and a new port is made for "Done".
					ports[i] = i < old.length && Objects.equals(caption, old[i].getCaption()) ? old[i]
							: new TriggerOutput(caption);
				}
				bean.setTriggerOutputs(ports);
			}
			JSONArray inputs = json.optJSONArray("inputs");
			if (inputs != null) {
				TriggerInput[] old = bean.getTriggerInputs();
				TriggerInput[] ports = new TriggerInput[inputs.length()];
				for (int i = 0; i < ports.length; i++) {
					String caption = inputs.optString(i, null);
					// A new input takes the trigger method of the old input at its index, or of
					// the first old input past the end. With one old input bound to "run" and
					// three in the file, inputs 1 and 2 also use "run"; with no old inputs, the
					// method is null.
					String method = old.length == 0 ? null : old[i < old.length ? i : 0].getTriggerMethodName();
					ports[i] = i < old.length && Objects.equals(caption, old[i].getCaption()) ? old[i]
							: new TriggerInput(caption, bean, method);
				}
				bean.setTriggerInputs(ports);
			}
			// readResolve may return another object; the cast requires that it still be an
			// AbstractGAppBean.
			return (AbstractGAppBean) resolve(bean);
		} catch (Exception ex) {
			throw new Exception("Cannot read component " + json.opt("name") + ": " + ex.getMessage(), ex);
		}
	}

	private static Field baseField(String name) throws NoSuchFieldException {
		Field field = AbstractGAppBean.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	// ---------------------------------------------------------------- fields

	/**
	 * The stored fields of cls and its superclasses. For a bean the walk stops at AbstractGAppBean,
	 * of which only BASE_FIELDS are taken. A field hidden by a subclass field of that name is left out.
	 */
	private static List<Field> fields(Class<?> cls, boolean bean) {
		Map<Class<?>, List<Field>> cache = bean ? BEAN_FIELDS : FIELDS;
		List<Field> cached = cache.get(cls);
		if (cached != null)
			return cached;
		List<Field> fields = new ArrayList<>();
		Set<String> names = new LinkedHashSet<>();
		// Subclasses come first, so a name met again higher up belongs to a hidden field.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			boolean base = bean && c == AbstractGAppBean.class;
			for (Field field : c.getDeclaredFields()) {
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
						|| field.isAnnotationPresent(RebuiltOnLoad.class)
						|| (base && !BASE_FIELDS.contains(field.getName())) || !names.add(field.getName()))
					continue;
				field.setAccessible(true);
				fields.add(field);
			}
			// For beans the walk stops here, so AbstractGAppBean's superclasses are never read.
			if (base)
				break;
		}
		cache.put(cls, fields);
		return fields;
	}

	private static boolean isSecret(Field field) {
		// Only String fields count, so the annotation on any other field type has no effect here.
		return field.getType() == String.class && field.isAnnotationPresent(GriffinSecret.class);
	}

	private Object encodeField(Field field, Object value) throws Exception {
		// A secret string skips encode and is stored as the encrypted text; a null secret falls
		// through and is written as JSON null.
		if (value != null && isSecret(field))
			return SecretCodec.encrypt((String) value);
		return encode(value, field.getType());
	}

	private void decodeFields(JSONObject json, Object target, List<Field> fields) throws Exception {
		Map<String, Field> byName = new HashMap<>();
		for (Field field : fields)
			byName.put(field.getName(), field);
		for (String key : json.keySet()) {
			Field field = byName.get(key);
			if (field == null) {
				if (!key.equals(CLASS))
					GriffinLogger.warn("Ignoring unknown field " + key + " of " + target.getClass().getName(), null);
				continue;
			}
			Object value = json.get(key);
			// Decryption comes before decode, mirroring encodeField, and happens only when the
			// JSON holds a string.
			if (isSecret(field) && value instanceof String)
				value = SecretCodec.decrypt((String) value);
			try {
				// The generic type is used so that, for example, a List<Double> field decodes its
				// elements as Double.
				value = decode(value, field.getGenericType());
			} catch (Exception ex) {
				throw new Exception(key + ": " + ex.getMessage(), ex);
			}
			// JSON null cannot go into a primitive field, so such a field keeps its constructor
			// value.
			if (value != null || !field.getType().isPrimitive())
				field.set(target, value);
		}
	}

	// ---------------------------------------------------------------- values

	/**
	 * The JSON of a value whose declared type is type.
	 */
	private Object encode(Object value, Class<?> type) throws Exception {
		if (value == null)
			return JSONObject.NULL;
		// These JSON-native values are written as they are.
		if (value instanceof String || value instanceof Boolean || value instanceof Integer)
			return value;
		if (value instanceof Long || value instanceof Short || value instanceof Byte)
			return type.isPrimitive() || type == value.getClass() ? value
					: new Ordered().put(CLASS, value.getClass().getName()).put(VALUE, value);
		if (value instanceof Character)
			return value.toString();
		if (value instanceof Double || value instanceof Float) {
			String text = value.toString();
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				return text;
			// keeps the ".0", so that a whole number in an Object field reads back as a Double
			return (JSONString) () -> text;
		}
		// A constant with a body is an anonymous subclass, so getDeclaringClass gives the enum
		// type itself, which Enum.valueOf needs on read.
		Class<?> cls = value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : value.getClass();
		Object body;
		if (value instanceof Enum) {
			body = ((Enum<?>) value).name();
		} else if (cls.isArray()) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < Array.getLength(value); i++)
				array.put(encode(Array.get(value, i), cls.getComponentType()));
			body = array;
		} else if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object element : (Collection<?>) value)
				array.put(encode(element, Object.class));
			// Wrapping depends on what decode would build without help: a concrete declared
			// collection type, else ArrayList when the type accepts one, else LinkedHashSet. An
			// ArrayList in a List field is written as a plain array; a LinkedList there is
			// wrapped.
			return typed(array, cls, Collection.class.isAssignableFrom(type) && isConcrete(type) ? type
					: type.isAssignableFrom(ArrayList.class) ? ArrayList.class : LinkedHashSet.class);
		} else if (value instanceof Map) {
			JSONObject map = new Ordered();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				map.put(String.valueOf(entry.getKey()), encode(entry.getValue(), Object.class));
			// Without a concrete declared map type, decode builds a HashMap, so any other map
			// class is wrapped.
			return typed(map, cls, Map.class.isAssignableFrom(type) && isConcrete(type) ? type : HashMap.class);
		} else {
			JSONObject object = encodeObject(value, cls);
			// For plain objects, "@class" sits beside the fields instead of wrapping them.
			if (cls != type)
				object.put(CLASS, cls.getName());
			return object;
		}
		// Enum names and arrays are wrapped when their class differs from the declared type, for
		// example an enum in an Object field.
		return cls == type ? body : new Ordered().put(CLASS, cls.getName()).put(VALUE, body);
	}

	/**
	 * The body under "@class" where decode would build made rather than cls and can build cls.
	 */
	private static Object typed(Object body, Class<?> cls, Class<?> made) {
		try {
			// getConstructor throws when there is no public no-arg constructor, and the catch then
			// leaves the body unwrapped.
			if (cls != made && Modifier.isPublic(cls.getModifiers()) && cls.getConstructor() != null)
				return new Ordered().put(CLASS, cls.getName()).put(VALUE, body);
		} catch (NoSuchMethodException ex) {
			// no public no-arg constructor: it reads back as made
		}
		return body;
	}

	private JSONObject encodeObject(Object value, Class<?> cls) throws Exception {
		JSONObject json = new Ordered();
		// Fields of classes in packages not open to this module cannot be made accessible, so such
		// objects are stored whole by Java serialization, which throws when they are not
		// Serializable.
		if (!cls.getModule().isOpen(cls.getPackageName(), DesignJson.class.getModule())) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(value);
			}
			return json.put(SERIALIZED, Base64.getEncoder().encodeToString(bytes.toByteArray()));
		}
		// path holds only the current chain of ancestors, because finally removes each one. An
		// object reached twice through separate branches is written twice; only an object reached
		// from within itself is reported.
		if (!path.add(value))
			throw new Exception("Cyclic reference through a " + cls.getName());
		try {
			for (Field field : fields(cls, false)) {
				// While comparing, DesignVariable's lastModified is left out; every other field is
				// written.
				if (!comparing || field.getDeclaringClass() != DesignVariable.class
						|| !field.getName().equals("lastModified"))
					json.put(field.getName(), encodeField(field, field.get(value)));
			}
		} finally {
			path.remove(value);
		}
		return json;
	}

	/**
	 * The value of JSON read for the declared type.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object decode(Object json, Type type) throws Exception {
		Class<?> raw = raw(type);
		if (json == null || json == JSONObject.NULL)
			return null;
		Class<?> made = null;
		if (json instanceof JSONObject && ((JSONObject) json).has(CLASS)) {
			Class<?> cls = loadClass(((JSONObject) json).getString(CLASS));
			// Arrays, enums and java.lang numbers were wrapped whole by encode, so their "value"
			// is decoded against the named class instead of the declared type.
			if (cls.isArray() || cls.isEnum()
					|| (Number.class.isAssignableFrom(cls) && cls.getPackageName().equals("java.lang")))
				return decode(((JSONObject) json).opt(VALUE), cls);
			// Other classes keep their fields beside "@class", so the whole object goes to
			// decodeObject.
			if (!Collection.class.isAssignableFrom(cls) && !Map.class.isAssignableFrom(cls))
				return decodeObject((JSONObject) json, cls);
			// For a wrapped collection or map, the named class is built and its body is read by
			// the branches below.
			made = cls;
			json = ((JSONObject) json).opt(VALUE);
		}
		if (raw == String.class)
			return json.toString();
		if (raw == boolean.class || raw == Boolean.class)
			return json instanceof Boolean ? json : Boolean.valueOf(json.toString().trim());
		if (raw == char.class || raw == Character.class)
			return json.toString().isEmpty() ? '\0' : json.toString().charAt(0);
		// Number itself is excluded, so a field declared as Number keeps the parsed value or gets
		// a Double from the last rule.
		if (raw.isPrimitive() || (raw != Number.class && Number.class.isAssignableFrom(raw)
				&& raw.getPackageName().equals("java.lang")))
			return number(json, raw);
		if (raw.isEnum())
			return Enum.valueOf((Class<Enum>) raw, json.toString().trim());
		if (raw.isArray()) {
			JSONArray array = (JSONArray) json;
			// The generic component type is used so that a List<String>[] decodes each element as
			// a List<String>.
			Type element = type instanceof GenericArrayType ? ((GenericArrayType) type).getGenericComponentType()
					: raw.getComponentType();
			Object result = Array.newInstance(raw.getComponentType(), array.length());
			for (int i = 0; i < array.length(); i++)
				Array.set(result, i, decode(array.get(i), element));
			return result;
		}
		if (json instanceof JSONArray) {
			// This mirrors encode's choice: the "@class" class, else a concrete declared type,
			// else ArrayList when the type accepts one, otherwise LinkedHashSet. A Set<String>
			// field therefore gets a LinkedHashSet.
			Collection<Object> result = made != null ? (Collection<Object>) create(made)
					: Collection.class.isAssignableFrom(raw) && isConcrete(raw)
					? (Collection<Object>) create(raw)
					: raw.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : new LinkedHashSet<>();
			for (Object element : (JSONArray) json)
				result.add(decode(element, typeArgument(type, 0)));
			return result;
		}
		// A JSON object declared as Object and without "@class" becomes a HashMap, as design
		// properties do.
		if (json instanceof JSONObject && (made != null || Map.class.isAssignableFrom(raw) || raw == Object.class)) {
			Map<String, Object> result = made != null ? (Map<String, Object>) create(made)
					: raw != Object.class && isConcrete(raw) ? (Map<String, Object>) create(raw)
					: new HashMap<>();
			JSONObject object = (JSONObject) json;
			for (String key : object.keySet())
				result.put(key, decode(object.get(key), typeArgument(type, 1)));
			return result;
		}
		if (json instanceof JSONObject) {
			// An interface or abstract type cannot be built, so its object must carry "@class".
			if (!isConcrete(raw))
				throw new Exception("An object of type " + raw.getName() + " needs its \"" + CLASS + "\"");
			return decodeObject((JSONObject) json, raw);
		}
		// a scalar where the type does not say: a number with a decimal point or exponent is a Double
		if (json instanceof BigDecimal || json instanceof Float)
			return ((Number) json).doubleValue();
		// Integers, longs and booleans are returned as org.json parsed them.
		return json;
	}

	private Object decodeObject(JSONObject json, Class<?> cls) throws Exception {
		// An object stored by Java serialization is read back whole; cls is not consulted.
		if (json.has(SERIALIZED)) {
			byte[] bytes = Base64.getDecoder().decode(json.getString(SERIALIZED));
			try (GriffinObjectInputStream in = new GriffinObjectInputStream(new ByteArrayInputStream(bytes))) {
				return in.readObject();
			}
		}
		// Fields missing from the JSON keep what the no-arg constructor set, or Java defaults when
		// create has to fall back.
		Object object = create(cls);
		decodeFields(json, object, fields(cls, false));
		return resolve(object);
	}

	private static Object number(Object json, Class<?> type) {
		// Text is parsed as a double first, so "3.7" read into an int field gives 3.
		Number n = json instanceof Number ? (Number) json : Double.valueOf(json.toString().trim());
		if (type == int.class || type == Integer.class)
			return n.intValue();
		if (type == long.class || type == Long.class)
			return n.longValue();
		if (type == float.class || type == Float.class)
			return n.floatValue();
		if (type == short.class || type == Short.class)
			return n.shortValue();
		if (type == byte.class || type == Byte.class)
			return n.byteValue();
		return n.doubleValue();
	}

	/**
	 * Type variables and wildcards count as Object; for a generic array a zero-length array gives
	 * the class, so List<String>[] becomes List[].
	 */
	private static Class<?> raw(Type type) {
		if (type instanceof Class)
			return (Class<?>) type;
		if (type instanceof ParameterizedType)
			return raw(((ParameterizedType) type).getRawType());
		if (type instanceof GenericArrayType)
			return Array.newInstance(raw(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		return Object.class;
	}

	private static Type typeArgument(Type type, int index) {
		if (type instanceof ParameterizedType) {
			Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
			if (index < arguments.length)
				return arguments[index];
		}
		// A missing or non-parameterized type argument means Object, so elements fall back to
		// JSON-shape decoding.
		return Object.class;
	}

	private static boolean isConcrete(Class<?> cls) {
		return !cls.isInterface() && !Modifier.isAbstract(cls.getModifiers());
	}

	/**
	 * A new object of cls from its no-arg constructor, or else as Java serialization makes one.
	 */
	private static Object create(Class<?> cls) throws Exception {
		try {
			// Any constructor access is accepted because setAccessible opens private ones.
			Constructor<?> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			return constructor.newInstance();
		} catch (NoSuchMethodException ex) {
			// Without a no-arg constructor, the object is built the way Java serialization builds
			// one, running only Object's constructor, so all its fields start at Java defaults.
			return sun.reflect.ReflectionFactory.getReflectionFactory()
					.newConstructorForSerialization(cls, Object.class.getDeclaredConstructor()).newInstance();
		}
	}

	/**
	 * Calls readResolve as Java serialization does: the class's own, or a non-private inherited one.
	 */
	private static Object resolve(Object object) throws Exception {
		for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
			Method method;
			try {
				method = c.getDeclaredMethod("readResolve");
			} catch (NoSuchMethodException ex) {
				continue;
			}
			// An inherited private readResolve does not apply, so the object is returned as it is.
			if (c != object.getClass() && Modifier.isPrivate(method.getModifiers()))
				return object;
			method.setAccessible(true);
			try {
				return method.invoke(object);
			} catch (InvocationTargetException ex) {
				// The method's own exception is rethrown without the reflection wrapper, so
				// callers see its message.
				throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
			}
		}
		return object;
	}

	/**
	 * Loads with the thread context class loader first, as GriffinObjectInputStream does.
	 */
	private static Class<?> loadClass(String name) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				// This lookup does not initialize the class, while the fallback Class.forName
				// does.
				return Class.forName(name, false, loader);
			} catch (ClassNotFoundException ex) {
				// not visible there: use the default
			}
		}
		return Class.forName(name);
	}

	/**
	 * A JSONObject that writes its keys in KEY_ORDER, then alphabetically, so files diff well.
	 */
	private static final class Ordered extends JSONObject {
		@Override
		protected Set<Map.Entry<String, Object>> entrySet() {
			TreeMap<String, Object> sorted = new TreeMap<>((a, b) -> {
				// The comparator ranks listed keys by their position in KEY_ORDER, puts unlisted
				// keys after them, and sorts unlisted keys by name. For example, "b", "name",
				// "class" and "a" come out as "class", "name", "a", "b".
				int ra = KEY_ORDER.indexOf(a), rb = KEY_ORDER.indexOf(b);
				if (ra != rb)
					return ra < 0 ? 1 : rb < 0 ? -1 : ra - rb;
				return a.compareTo(b);
			});
			for (Map.Entry<String, Object> entry : super.entrySet())
				sorted.put(entry.getKey(), entry.getValue());
			// Copying into a LinkedHashMap keeps the sorted order in the returned entry set.
			return new LinkedHashMap<>(sorted).entrySet();
		}
	}
}
