/*
 * Generates one Java class from the design's JavaMethod list, compiles it with DynamicCompiler,
 * keeps one instance of it and calls its methods by reflection. getSourceCode builds the source.
 * compile rebuilds the instance only when that source differs from the one compiled last.
 * callMethod compiles when needed and invokes the method whose name matches. The compiled source
 * and the instance are transient, so a deserialized object compiles again on its first call.
 */
package com.norsavia.extcall.java;

import com.norsavia.extcall.CallParamInfo;
import com.norsavia.extcall.ReturnParamInfo;
import com.norsavia.utils.dyncompiler.DynamicCompiler;
import com.norsavia.utils.dyncompiler.DynamicCompilerException;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * The Java methods of a design, compiled together as one class with DynamicCompiler. Each
 * method takes its parameters as the Java types of their ExtValueType and answers a HashMap of
 * its return values by name. The class is compiled again when its source has changed.
 */
public class CustomClass implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Both the package line and the class name of the generated source are cut from this name at
	 * its last dot.
	 */
	public static final String CLASS_NAME = "com.norsavia.extcall.java.generated.GriffinCustomClass";

	/**
	 * Starts empty rather than null, so a new object generates a class with no methods.
	 */
	private JavaMethod[] methods = new JavaMethod[0];

	private transient String compiledSource;
	private transient Object instance;

	public CustomClass() {
	}

	public JavaMethod[] getMethods() {
		return methods;
	}

	public void setMethods(JavaMethod[] methods) {
		this.methods = methods;
	}

	/**
	 * @return the method of that name, or null
	 */
	public JavaMethod getMethod(String name) {
		for (JavaMethod method : methods) {
			if (method.getName().equals(name))
				return method;
		}
		return null;
	}

	/**
	 * The source of the class, for example for a method add with parameters a and b and return
	 * sum, all DOUBLE, and the code "sum = a + b;":
	 * <pre>
	 * public HashMap&lt;String, Object&gt; add(Double a, Double b) {
	 * 	Double sum = Double.NaN;
	 * 	sum = a + b;
	 * 	HashMap&lt;String, Object&gt; griffinResults = new HashMap&lt;&gt;();
	 * 	griffinResults.put("sum", sum);
	 * 	return griffinResults;
	 * }
	 * </pre>
	 */
	public String getSourceCode() {
		StringBuilder src = new StringBuilder();
		int dot = CLASS_NAME.lastIndexOf('.');
		src.append("package ").append(CLASS_NAME, 0, dot).append(";\n\n");
		src.append("import java.util.*;\nimport org.json.JSONArray;\nimport org.json.JSONObject;\n\n");
		src.append("public class ").append(CLASS_NAME.substring(dot + 1)).append(" {\n");
		for (JavaMethod method : methods) {
			src.append("\tpublic HashMap<String, Object> ").append(method.getName()).append("(");
			CallParamInfo[] params = method.getCallParameters();
			for (int i = 0; i < params.length; i++)
				src.append(i > 0 ? ", " : "").append(params[i].getValueType().getJavaTypeString()).append(" ").append(params[i].getName());
			src.append(") throws Exception {\n");
			// Each return value is declared and set to its type's default before the method's code
			// runs. The code then only assigns it, and one left unassigned is returned with its
			// default.
			for (ReturnParamInfo ret : method.getReturnParameters())
				src.append("\t\t").append(ret.getValueType().getJavaTypeString()).append(" ").append(ret.getName()).append(" = ")
						.append(ret.getValueType().getJavaDefaultValueString()).append(";\n");
			// The code is pasted in as it is, and a null code gives a method that returns the
			// defaults. Parameter and return names become Java identifiers in one scope, so they
			// must be legal and distinct, or the class does not compile.
			src.append(method.getCode() == null ? "" : method.getCode()).append("\n");
			// griffinResults shares the method's scope with the pasted code, so code that declares
			// that name does not compile.
			src.append("\t\tHashMap<String, Object> griffinResults = new HashMap<>();\n");
			for (ReturnParamInfo ret : method.getReturnParameters())
				src.append("\t\tgriffinResults.put(\"").append(ret.getName()).append("\", ").append(ret.getName()).append(");\n");
			src.append("\t\treturn griffinResults;\n\t}\n\n");
		}
		return src.append("}\n").toString();
	}

	/**
	 * Compiles the class unless it has been compiled with this source.
	 * @throws DynamicCompilerException when it does not compile (getDiagnostics tells why)
	 */
	public synchronized void compile() throws Exception {
		String source = getSourceCode();
		// Comparing whole source texts means any change to a method, parameter or return value
		// recompiles, and an unchanged source never does.
		if (!source.equals(compiledSource)) {
			// Both fields are cleared before compiling, so a failed compile leaves no old instance
			// behind, and the next call tries to compile again.
			instance = null;
			compiledSource = null;
			instance = DynamicCompiler.compile(CLASS_NAME, source).getDeclaredConstructor().newInstance();
			compiledSource = source;
		}
	}

	/**
	 * Calls the method, compiling the class first when needed.
	 * @param args the arguments, typed as the parameters' Java types
	 * @return the return values by name
	 * @throws Exception when the class does not compile (with the compiler's messages), the method
	 *         does not exist, or the method throws (its own exception)
	 */
	@SuppressWarnings("unchecked")
	public HashMap<String, Object> callMethod(String name, Object[] args) throws Exception {
		Object target;
		// The lock covers compiling and reading the instance. The call itself runs outside the
		// lock, so several methods can run at once, each on the instance it read here.
		synchronized (this) {
			try {
				compile();
			} catch (DynamicCompilerException ex) {
				throw new Exception("The Java functions do not compile:\n" + ex.getDiagnostics(), ex);
			}
			target = instance;
		}
		for (Method method : target.getClass().getMethods()) {
			// getMethods also lists inherited public methods such as toString, and the
			// declaring-class test keeps only those of the generated class. The first method with
			// the name is used.
			if (method.getName().equals(name) && method.getDeclaringClass() == target.getClass()) {
				try {
					// invoke throws IllegalArgumentException when args do not match the parameters
					// in count or type.
					return (HashMap<String, Object>) method.invoke(target, args);
				} catch (InvocationTargetException ex) {
					// The method's own exception is rethrown unwrapped; a cause that is not an
					// Exception leaves the wrapper to be thrown.
					throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
				}
			}
		}
		throw new Exception("No Java function " + name);
	}
}
