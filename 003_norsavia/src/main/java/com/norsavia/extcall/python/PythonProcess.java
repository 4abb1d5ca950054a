/*
 * Runs a Python script as a child process and trades JSON messages with it over standard input and
 * output. start() must come first: it builds the environment, launches the script and starts a
 * StreamLogger that drains error output in the background. sendMessageWithResponse() writes one
 * framed message, then blocks reading lines until a framed answer comes back, logging stray lines
 * along the way. close() sends an EXIT message and then destroys the process; both methods are
 * synchronized, so an EXIT never lands inside another exchange.
 */
package com.norsavia.extcall.python;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.StreamLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * A Python script run as a child process, spoken to as RProcess speaks to R: each message is one
 * JSON object on its own line between the lines __START__ and __END__, on the script's standard
 * input and output. Other output lines go to the output log, error output to a StreamLogger.
 * The folder &lt;GRIFFIN_HOME&gt;/python is put on PYTHONPATH, so that scripts in its subfolders
 * import the griffin helper package too.
 */
public class PythonProcess implements Closeable {
	private static final String START_OF_MESSAGE = "__START__";
	private static final String END_OF_MESSAGE = "__END__";

	private final String[] command;
	private final Map<String, String> env;
	private final Logger errorLog;
	private final Logger outputLog;

	/**
	 * Null until start() runs; isAlive() and close() both check for that.
	 */
	private Process process;
	private BufferedWriter inputWriter;
	private BufferedReader outputReader;
	private StreamLogger errorLogger;

	/**
	 * @param env further environment variables of the process, or null
	 * @param errorLog where the error output is logged, or null
	 * @param outputLog where output lines outside messages are logged, or null
	 */
	public PythonProcess(String[] command, Map<String, String> env, Logger errorLog, Logger outputLog) {
		this.command = command;
		this.env = env;
		this.errorLog = errorLog;
		this.outputLog = outputLog;
	}

	public void start() throws Exception {
		ProcessBuilder builder = new ProcessBuilder(command);
		// The runtime directory becomes the working directory, so it is created first; mkdirs()
		// does nothing if it already exists.
		File runtimeDir = PlatformSettings.GetRuntimeDirectory();
		runtimeDir.mkdirs();
		builder.directory(runtimeDir);
		Map<String, String> environment = builder.environment();
		environment.put("GRIFFIN_HOME", PlatformSettings.GetHomeDirectory().getAbsolutePath());
		environment.put("GRIFFIN_RUNTIME_DIR", runtimeDir.getAbsolutePath());
		String pythonDir = new File(PlatformSettings.GetHomeDirectory(), "python").getAbsolutePath();
		String pythonPath = environment.get("PYTHONPATH");
		// The griffin python folder goes in front, so its modules are found before same-named ones
		// on an inherited path; on Unix an inherited /opt/lib gives <home>/python:/opt/lib.
		environment.put("PYTHONPATH", pythonPath == null || pythonPath.isEmpty() ? pythonDir : pythonDir + File.pathSeparator + pythonPath);
		// Without this, Python holds its answers back in its output buffer
		environment.put("PYTHONUNBUFFERED", "1");
		// Matches the UTF-8 reader and writer set up below, so non-ASCII text in messages survives
		// in both directions.
		environment.put("PYTHONIOENCODING", "utf-8");
		// Applied last, so caller entries override anything set above, PYTHONPATH included.
		if (env != null)
			environment.putAll(env);
		process = builder.start();

		inputWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8));
		outputReader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		errorLogger = new StreamLogger(process.getErrorStream(), errorLog);
		errorLogger.start();
	}

	public String[] getErrorLines() {
		return errorLogger == null ? new String[0] : errorLogger.getLines();
	}

	public boolean isAlive() {
		return process != null && process.isAlive();
	}

	/**
	 * Sends EXIT, gives the script a second to end, then ends it and closes its streams.
	 */
	@Override
	public synchronized void close() {
		if (process == null)
			return;
		JSONObject msg = new JSONObject();
		msg.put("command", "EXIT");
		try {
			sendMessage(msg);
		} catch (Exception e) {
			// the script has ended already
		}
		try {
			// Returns early if the script exits on EXIT before the second is up.
			process.waitFor(1, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers still see it; the process is destroyed
			// regardless.
			Thread.currentThread().interrupt();
		}
		// destroy also closes the process's streams, which ends the error logger
		process.destroy();
	}

	public synchronized JSONObject sendMessageWithResponse(JSONObject jsonMessage) throws Exception {
		sendMessage(jsonMessage);
		return readMessage();
	}

	private void sendMessage(JSONObject jsonMessage) throws IOException {
		// A blank line first, so __START__ always begins a fresh line on the script's input.
		inputWriter.newLine();
		inputWriter.write(START_OF_MESSAGE);
		inputWriter.newLine();
		inputWriter.write(jsonMessage.toString());
		inputWriter.newLine();
		inputWriter.write(END_OF_MESSAGE);
		inputWriter.newLine();
		// Without the flush the message stays in the writer's buffer and the script waits forever.
		inputWriter.flush();
	}

	private JSONObject readMessage() throws Exception {
		StringBuilder msg = new StringBuilder();
		boolean inMessage = false;
		String line;
		while ((line = outputReader.readLine()) != null) {
			if (!inMessage) {
				// trim() lets markers match despite surrounding spaces or a trailing carriage
				// return.
				if (line.trim().equals(START_OF_MESSAGE))
					inMessage = true;
				else if (outputLog != null && !line.isEmpty())
					outputLog.info(line);
			} else if (line.trim().equals(START_OF_MESSAGE)) {
				// A second __START__ inside a message drops what was gathered so far and starts
				// the message over.
				msg.setLength(0);
			} else if (line.trim().equals(END_OF_MESSAGE)) {
				return new JSONObject(msg.toString());
			} else {
				// Lines are joined with newlines, so JSON spread over several lines still parses
				// as one object.
				msg.append(line).append("\n");
			}
		}
		// The script ended: let the error logger read its last lines (the traceback) first
		errorLogger.join(1000);
		// If the script's error output ended with ValueError: bad input, the message reads "The
		// Python script ended without answering: ValueError: bad input"; with no error output it
		// ends after "answering".
		throw new IOException("The Python script ended without answering" + lastErrorLine());
	}

	private String lastErrorLine() {
		String[] lines = getErrorLines();
		return lines.length == 0 ? "" : ": " + lines[lines.length - 1];
	}
}
