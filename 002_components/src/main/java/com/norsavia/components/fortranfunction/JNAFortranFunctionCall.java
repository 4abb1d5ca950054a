/*
 * Turns a FortranFunction call into a Java call through a wrapper class generated at run time. The
 * constructor only stores the library, symbol, return type and argument types. getSourceCode
 * writes a JNA interface and an IFortranFunction implementation from them. compile checks that the
 * symbol exists, compiles that source under getClassName and keeps an instance in function.
 * callFunction compiles on first use, so the first call pays the cost and a failed compile is
 * tried again on the next call.
 */
package com.norsavia.components.fortranfunction;

import com.norsavia.components.fortranfunction.FortranFunction.DataType;
import com.norsavia.design.Design;
import com.norsavia.utils.dyncompiler.DynamicCompiler;

import java.lang.reflect.InvocationTargetException;

import com.sun.jna.NativeLibrary;

/**
 * Generates and compiles a JNA wrapper for one function of a Fortran shared library. Fortran
 * passes arguments by reference, so each argument goes as a pointer to a value of its type; a
 * CHARACTER argument is the one character whose code is the value, with its hidden length after
 * all the arguments, and a CHARACTER result comes back through a hidden result buffer and length
 * passed first (the gfortran convention). A LOGICAL result gives 1 or 0, a CHARACTER result its
 * character code. The function name is the library's symbol: gfortran exports a function add as
 * add_ (unless declared with bind(C)).
 */
public class JNAFortranFunctionCall {
	/** What the generated wrapper implements. */
	public interface IFortranFunction {
		/**
		 * Receives one double per declared argument, in order, and returns the function's result
		 * as a double, converted by the generated code.
		 */
		double call(double[] args);
	}

	private final String componentName;
	private final String dllName;
	private final String functionName;
	private final DataType returnType;
	private final DataType[] argumentTypes;
	/**
	 * Null until compile succeeds; callFunction uses that to decide whether to compile.
	 */
	private IFortranFunction function;

	/**
	 * @param design the design of the component (the library is named by its path, or by a name
	 *        JNA finds on the library path, so it is not needed)
	 */
	public JNAFortranFunctionCall(Design design, String componentName, String dllName, String functionName, DataType returnType, DataType[] argumentTypes) {
		this.componentName = componentName;
		this.dllName = dllName;
		this.functionName = functionName;
		this.returnType = returnType;
		this.argumentTypes = argumentTypes;
	}

	public String getDllName() {
		return dllName;
	}

	public String getFunctionName() {
		return functionName;
	}

	String getClassName() {
		// The component name becomes part of the class name, so each component gets its own
		// generated class.
		return "com.norsavia.components.fortranfunction.generated.GriffinFortranFunction_" + componentName;
	}

	/**
	 * Gives the Java return type of the interface method. LOGICAL and INTEGER_4 both map to int,
	 * and any type not listed, such as REAL_8, falls to double.
	 */
	private static String javaType(DataType type) {
		switch (type) {
		case LOGICAL:
		case INTEGER_4:
			return "int";
		case CHARACTER:
			return "byte[]";
		case REAL_4:
			return "float";
		case INTEGER_8:
			return "long";
		default:
			return "double";
		}
	}

	/**
	 * Builds the Java expression that turns args[i] into a value of the Fortran type. INTEGER
	 * values are rounded (2.5 becomes 3), LOGICAL becomes 1 for any non-zero value (0.3 gives 1),
	 * REAL_4 is narrowed to float, and CHARACTER is a one-byte array holding the value cast to
	 * byte.
	 */
	private static String argument(DataType type, int i) {
		String value = "args[" + i + "]";
		switch (type) {
		case LOGICAL:
			return "new IntByReference(" + value + " != 0 ? 1 : 0)";
		case CHARACTER:
			return "new byte[] { (byte) " + value + " }";
		case REAL_4:
			return "new FloatByReference((float) " + value + ")";
		case INTEGER_4:
			return "new IntByReference((int) Math.round(" + value + "))";
		case INTEGER_8:
			return "new LongByReference(Math.round(" + value + "))";
		default:
			return "new DoubleByReference(" + value + ")";
		}
	}

	/**
	 * Must stay in step with argument, since each generated parameter type has to accept the
	 * expression argument builds for the same DataType.
	 */
	private static String parameterType(DataType type) {
		switch (type) {
		case LOGICAL:
		case INTEGER_4:
			return "IntByReference";
		case CHARACTER:
			return "byte[]";
		case REAL_4:
			return "FloatByReference";
		case INTEGER_8:
			return "LongByReference";
		default:
			return "DoubleByReference";
		}
	}

	/**
	 * The wrapper's source, for example for a REAL_8 function hypot_(REAL_8, INTEGER_4):
	 * <pre>
	 * public interface FortranLibrary extends Library {
	 * 	double hypot_(DoubleByReference a0, IntByReference a1);
	 * }
	 * public double call(double[] args) {
	 * 	return library.hypot_(new DoubleByReference(args[0]), new IntByReference((int) Math.round(args[1])));
	 * }
	 * </pre>
	 */
	public String getSourceCode() {
		String className = getClassName();
		int dot = className.lastIndexOf('.');
		StringBuilder params = new StringBuilder();
		StringBuilder args = new StringBuilder();
		// The hidden result buffer and its length lead the list, and the first loop adds a comma
		// only when something is already there. For a CHARACTER function of (CHARACTER, REAL_8),
		// the parameters come out as byte[] result, long resultLength, byte[] a0,
		// DoubleByReference a1, long length0, and the call passes result, 1L, the two arguments,
		// then 1L.
		if (returnType == DataType.CHARACTER) {
			params.append("byte[] result, long resultLength");
			args.append("result, 1L");
		}
		for (int i = 0; i < argumentTypes.length; i++) {
			params.append(params.length() > 0 ? ", " : "").append(parameterType(argumentTypes[i])).append(" a").append(i);
			args.append(args.length() > 0 ? ", " : "").append(argument(argumentTypes[i], i));
		}
		// Hidden lengths follow all the arguments in argument order, one per CHARACTER argument,
		// each 1 because each such argument holds one byte.
		for (int i = 0; i < argumentTypes.length; i++) {
			if (argumentTypes[i] == DataType.CHARACTER) {
				params.append(", long length").append(i);
				args.append(", 1L");
			}
		}
		String call = "library." + functionName + "(" + args + ")";
		String body;
		switch (returnType) {
		case CHARACTER:
			// The & 0xff keeps the code in 0 to 255 rather than giving a negative byte value.
			body = "\t\tbyte[] result = new byte[1];\n\t\t" + call + ";\n\t\treturn result[0] & 0xff;\n";
			break;
		case LOGICAL:
			body = "\t\treturn " + call + " != 0 ? 1 : 0;\n";
			break;
		default:
			body = "\t\treturn " + call + ";\n";
		}
		// The package is the text before the last dot of the class name, and the class name is the
		// rest. A CHARACTER function is declared void because its result comes back through the
		// buffer. The library path is escaped for a Java string literal, backslashes before quotes
		// so that the backslashes added for quotes are not doubled; C:\lib\f.dll is written as
		// C:\\lib\\f.dll.
		return "package " + className.substring(0, dot) + ";\n\n"
				+ "import com.sun.jna.Library;\n"
				+ "import com.sun.jna.Native;\n"
				+ "import com.sun.jna.ptr.*;\n\n"
				+ "public class " + className.substring(dot + 1) + " implements " + IFortranFunction.class.getCanonicalName() + " {\n"
				+ "\tpublic interface FortranLibrary extends Library {\n"
				+ "\t\t" + (returnType == DataType.CHARACTER ? "void" : javaType(returnType)) + " " + functionName + "(" + params + ");\n"
				+ "\t}\n\n"
				+ "\tprivate final FortranLibrary library = Native.load(\"" + dllName.replace("\\", "\\\\").replace("\"", "\\\"") + "\", FortranLibrary.class);\n\n"
				+ "\tpublic double call(double[] args) {\n"
				+ body
				+ "\t}\n"
				+ "}\n";
	}

	/**
	 * Loads the library, checks it has the function, and compiles the wrapper.
	 * @throws com.norsavia.utils.dyncompiler.DynamicCompilerException when the wrapper does not
	 *         compile (e.g. the function name is not a Java name)
	 * @throws Exception when the library or the function cannot be found
	 */
	public void compile() throws Exception {
		try {
			// Looking up the symbol through NativeLibrary reports a missing library or function as
			// a plain Exception naming both, before any source is compiled.
			NativeLibrary.getInstance(dllName).getFunction(functionName);
		} catch (UnsatisfiedLinkError ex) {
			throw new Exception("Cannot load function " + functionName + " of library " + dllName + ": " + ex.getMessage(), ex);
		}
		try {
			// The wrapper's field initialiser runs Native.load when the instance is created, so a
			// failure there arrives wrapped in InvocationTargetException and is rethrown with its
			// cause.
			function = (IFortranFunction) DynamicCompiler.compile(getClassName(), getSourceCode()).getDeclaredConstructor().newInstance();
		} catch (InvocationTargetException ex) {
			throw new Exception("Cannot load library " + dllName + ": " + ex.getCause().getMessage(), ex.getCause());
		}
	}

	/**
	 * Calls the function, compiling the wrapper first if that has not been done or failed.
	 * @param args one value per argument type
	 */
	public double callFunction(double[] args) throws Exception {
		// compile runs before the length check, so a missing library is reported even when the
		// argument count is also wrong.
		if (function == null)
			compile();
		if (args.length != argumentTypes.length)
			throw new Exception(functionName + " takes " + argumentTypes.length + " arguments, not " + args.length);
		return function.call(args);
	}
}
