/*
 * Runs one Python script as a child process and exchanges JSON messages with it, each carrying a
 * "command" field. After construction, start must be called before getFunctions or callFunction.
 * The function list is fetched from the script and cached until the script file's modification
 * time advances. isStale compares the file against the time recorded when the process was built,
 * which tells a caller the running script is out of date.
 */
package com.norsavia.extcall.python;

import com.norsavia.extcall.CallParameterValues;
import com.norsavia.extcall.Function;
import com.norsavia.extcall.ReturnParameterValues;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class PythonInterface implements Closeable {
	private final File pythonFile;
	private PythonProcess process;
	/**
	 * Modification time captured at construction; isStale compares against it.
	 */
	private final long runningPythonFileTimestamp;
	private Function[] functions;
	/**
	 * Starts at 0, so the first getFunctions call sends a request for any file with a positive
	 * modification time.
	 */
	private long functionsLastModified;
	
	public PythonInterface(String pyPath, File scriptPath, Map<String, String> envList, Logger logger) {
		this.pythonFile = scriptPath;
		process = new PythonProcess(new String[]{pyPath, scriptPath.getAbsolutePath()}, envList, logger, logger);		
		runningPythonFileTimestamp = pythonFile.lastModified();
	}

	public void start() throws Exception {
		process.start();
	}
	
	public String[] getErrorLines() {
		return process.getErrorLines();
	}
	
	/**
	 * Only a newer modification time counts as stale; an older or equal one does not.
	 */
	public boolean isStale() {
		return pythonFile.lastModified()>runningPythonFileTimestamp;
	}
	
	public boolean isAlive() {
		return process!=null && process.isAlive();
	}
	
	@Override
	public synchronized void close() {
		if (process!=null) {
			try {
				process.close();
				process = null;
			} catch (Exception ex) {				
			}
		}
	}
	
	public synchronized Function[] getFunctions() throws Exception {
		// The cached array is returned unchanged while the file's modification time is not newer
		// than the last fetch.
		if (pythonFile.lastModified()>functionsLastModified) {
			JSONObject msg = new JSONObject();
			msg.put("command", "LIST_FUNCTIONS");
			JSONObject response = process.sendMessageWithResponse(msg);
			JSONArray funcInfoArray = response.getJSONArray("functions");
			functions = new Function[funcInfoArray.length()];
			for (int i=0; i<functions.length; i++) {
				functions[i] = new Function(funcInfoArray.getJSONObject(i));
			}
			functionsLastModified = pythonFile.lastModified();
		}
		return functions;
	}
	
	public synchronized ReturnParameterValues callFunction(Function func, CallParameterValues value) throws Exception {
		try {
			JSONObject msg = new JSONObject();
			msg.put("command", "CALL_FUNCTION");
			msg.put("name", func.getName());
			// Arguments are sent as the JSON object built by CallParameterValues, keyed by
			// parameter name.
			msg.put("parameters", value.toJsonObject());
			JSONObject response = process.sendMessageWithResponse(msg);
			return new ReturnParameterValues(response);
		} catch (IOException ex) {
			throw ex;
		}
	}
	
	public static void main(String[] args) {
		// arguments: the script, then the Python program (default "python")
		try (PythonInterface pythonInterface = new PythonInterface(args.length > 1 ? args[1] : "python", 
				new File(args[0]), null, null)) {
			pythonInterface.start();
			
			Function funcs[] = pythonInterface.getFunctions();
			for (Function func : funcs) {
				System.out.println(func.toString());
			}
			
			// The three values must match the first listed function's parameter kinds in order,
			// here Double, Long and Double, or CallParameterValues throws.
			Double first = 10.5;
			Long operation = 3L;
			Double second = 50.2;
			ReturnParameterValues retval = pythonInterface.callFunction(funcs[0], new CallParameterValues(funcs[0].getCallParameters(), 
					new Object[] {first, operation, second}));
			System.out.println(retval.toString());
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
		}
	}	
}
