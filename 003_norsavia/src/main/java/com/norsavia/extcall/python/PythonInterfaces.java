/*
 * Keeps one registry per Python executable path, with each registry shared through a static map. A
 * registry caches the function list of each script under the platform home's "python" folder,
 * together with the time it was read and any error output from a failed start. It also holds one
 * long-lived PythonInterface per script, which is replaced when the process has died or the file
 * has changed. A shutdown hook closes every held interface when the JVM exits.
 */
package com.norsavia.extcall.python;

import com.norsavia.common.PlatformSettings;
import com.norsavia.extcall.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class PythonInterfaces {
	/**
	 * Keyed by the lower-cased executable path, so "Python" and "python" share one registry, which
	 * keeps the spelling first used.
	 */
	private static HashMap<String, PythonInterfaces> pythonRuntimes = new HashMap<String, PythonInterfaces>();
	
	final String pyPath;
	final HashMap<String, Function[]> pythonFunctionMap = new HashMap<String, Function[]>();
	final HashMap<String, Long> pythonFunctionMapUpdateTimes = new HashMap<String, Long>();
	final HashMap<String, String[]> pythonErrors = new HashMap<String, String[]>();
	final HashMap<String, PythonInterface> pythonInterfaces = new HashMap<String, PythonInterface>();
	
	private PythonInterfaces(String pyPath) {
		this.pyPath = pyPath;
		// Each new registry adds its own hook, which closes that registry's interfaces at JVM
		// exit.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> closeAll()));
	}
	
	public static synchronized PythonInterfaces getPythonInterfaces(String pyPath) {
		if (pyPath==null) {
			pyPath = "python";
		}
		
		// A null path was replaced with "python" above, so it reaches the same registry as an
		// explicit "python".
		PythonInterfaces retval = pythonRuntimes.get(pyPath.toLowerCase());
		if (retval==null) {
			retval = new PythonInterfaces(pyPath);
			pythonRuntimes.put(pyPath.toLowerCase(), retval);
		}
		
		return retval;
	}
	
	public Function[] getPythonFunctions(String pythonFileName, Map<String, String> envList) throws Exception {
		
		File pythonFile = new File(getPythonDir(), pythonFileName);		
		
		// Reads again when the file was never read or its modification time is newer than the
		// stored one.
		if (!pythonFunctionMap.containsKey(pythonFileName) || pythonFunctionMapUpdateTimes.get(pythonFileName)<pythonFile.lastModified()) {
			// Uses a short-lived process just to list functions; try-with-resources closes it
			// afterwards, whether or not listing succeeds.
			try (PythonInterface pyInterface = new PythonInterface(pyPath, pythonFile, envList, null)) {
				try {
					pyInterface.start();
					Function[] funcs = pyInterface.getFunctions();
					pythonFunctionMap.put(pythonFileName, funcs);
					pythonFunctionMapUpdateTimes.put(pythonFileName, pythonFile.lastModified());
				} catch (Exception ex) {
					// The script's error lines are kept under the file name before the exception
					// is rethrown, so getPythonErrors can report them.
					pythonErrors.put(pythonFileName, pyInterface.getErrorLines());
					throw ex;
				}
			}
		}

		return pythonFunctionMap.get(pythonFileName);
	}
	
	public Function getPythonFunction(String pythonFileName, Map<String, String> envList, String functionName) throws Exception {
		Function funcs[] = getPythonFunctions(pythonFileName, envList);
		
		for (Function func : funcs) {
			if (func.getName().equals(functionName)) {
				return func;
			}
		}
		
		return null;
	}
	
	public String[] getPythonErrors(String pythonFileName) {
		return pythonErrors.get(pythonFileName);
	}
	
	private File getPythonDir() {
		return new File(PlatformSettings.GetHomeDirectory(), "python");
	}
	
	/**
	 * The new interface is registered only after start succeeds; a failed start leaves any earlier
	 * map entry in place and records the error lines.
	 */
	private PythonInterface createPythonInterface(String pythonFile, Map<String, String> envList, Logger errorLog) throws Exception {
		PythonInterface pyInterface = new PythonInterface(pyPath, new File(getPythonDir(), pythonFile), envList, errorLog);
		try {
			pyInterface.start();
		} catch (Exception ex) {
			pythonErrors.put(pythonFile, pyInterface.getErrorLines());
			throw ex;
		}
		
		pythonInterfaces.put(pythonFile, pyInterface);
		return pyInterface;
	}
	
	public PythonInterface getPythonInterface(String pythonFile, Map<String, String> envList, Logger errorLog) throws Exception {
		PythonInterface pyInterface = pythonInterfaces.get(pythonFile);
		
		// Reuses the held interface only if it is alive and its file is unchanged; otherwise the
		// old one is closed and a new process is started.
		if (pyInterface==null || !pyInterface.isAlive() || pyInterface.isStale()) {
			if (pyInterface!=null) {
				try { pyInterface.close(); } catch (Exception ex2) {}
			}
			
			return createPythonInterface(pythonFile, envList, errorLog);			
		}
		
		return pyInterface;
	}
	
	public void closePythonInterface(String pythonFile) {
		PythonInterface pyInterface = pythonInterfaces.remove(pythonFile);
		if (pyInterface!=null) {
			pyInterface.close();
		}
	}

	public String[] getPythonFilePaths() {
		ArrayList<String> retlist = new ArrayList<>();
		if (!getPythonDir().isDirectory())
			return new String[0];
		// Collects .py files directly in the folder, then, in the loop below, those one level
		// down, given as paths such as "sub" + separator + "x.py"; a subfolder named "griffin" is
		// skipped.
		Collections.addAll(retlist, getPythonDir().list((dir, name) -> name.endsWith(".py")));
		for (File d : getPythonDir().listFiles(f -> f.isDirectory())) {
			if (!d.getName().equals("griffin")) {
				for (String pyFile : d.list((dir, name) -> name.endsWith(".py"))) {
					retlist.add(d.getName() + File.separator + pyFile);
				}
			}
		}
		
		return retlist.toArray(new String[0]);
	}
	
	/**
	 * Closes the interfaces but leaves them in the map; a later getPythonInterface sees them as
	 * not alive and starts new ones.
	 */
	public void closeAll() {
		for (PythonInterface py : pythonInterfaces.values()) {
			py.close();
		}
	}	
}
