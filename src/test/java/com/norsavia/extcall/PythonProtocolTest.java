/*
 * Covers three layers under PythonCall. ReturnParameterValues turns a JSON answer into Java values
 * chosen by the requested ExtValueType. PythonProcess exchanges framed messages with a python3
 * child process and reports its stderr once it ends. PythonInterface lists the functions declared
 * in calls.py. The two tests that start a process call PythonScripts.install first, which writes
 * the scripts and skips the test when python3 is missing.
 */
package com.norsavia.extcall;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.extcall.python.PythonInterface;
import com.norsavia.extcall.python.PythonProcess;

/**
 * The rules the results of PythonCall rest on: how answers are framed and read, and how their
 * JSON values become Java values.
 */
class PythonProtocolTest {

	@Test
	void answerValuesBecomeTheirJavaTypesWithNaNForMissingNumbers() {
		// as Python's json module writes them: NaN bare, None as null
		ReturnParameterValues values = new ReturnParameterValues(new JSONObject(
				"{\"error\": \"\", \"results\": {\"mean\": NaN, \"none\": null, \"n\": 3, \"flags\": [true, 0],"
						+ " \"m\": [[1, 2], [3, null]], \"s\": \"x\"}}"));
		assertEquals("", values.getError());
		assertTrue(((Double) values.getValue("mean", ExtValueType.DOUBLE)).isNaN());
		// JSON null read as DOUBLE is expected to give NaN, while read as STRING it gives null,
		// and a key that is absent gives null whatever the type.
		assertTrue(((Double) values.getValue("none", ExtValueType.DOUBLE)).isNaN());
		assertNull(values.getValue("none", ExtValueType.STRING));
		assertNull(values.getValue("absent", ExtValueType.DOUBLE));
		// The same JSON number 3 comes back as Long 3 or Double 3.0, depending on the requested
		// type.
		assertEquals(3L, values.getValue("n", ExtValueType.LONG));
		assertEquals(3.0, values.getValue("n", ExtValueType.DOUBLE));
		// JSON 0 in a boolean array is expected to read as false.
		assertArrayEquals(new Boolean[] { true, false }, (Boolean[]) values.getValue("flags", ExtValueType.BOOLEAN_ARRAY));
		// A null inside a matrix also becomes NaN.
		assertArrayEquals(new Double[][] { { 1.0, 2.0 }, { 3.0, Double.NaN } }, (Double[][]) values.getValue("m", ExtValueType.DOUBLE_MATRIX));
		// An OPEN_FILE_PATH value comes back as its plain string.
		assertEquals("x", values.getValue("s", ExtValueType.OPEN_FILE_PATH));
	}

	@Test
	void messagesAreFramedAndAScriptThatEndsLeavesItsTraceback() throws Exception {
		// The script reads each message as four lines and parses the third, which is the framing
		// the test expects PythonProcess to write. Output before __START__ must be skipped, and
		// the answer is the line between __START__ and __END__. flush=True makes the answer reach
		// Java before the script blocks reading the next message.
		String python = PythonScripts.install();
		// answers the first message after some output of its own, then fails on the second
		String script = "import sys, json\n"
				+ "def read():\n"
				+ "    lines = [sys.stdin.readline() for _ in range(4)]\n"
				+ "    return json.loads(lines[2])\n"
				+ "msg = read()\n"
				+ "print('not a message')\n"
				+ "print('__START__')\n"
				+ "print(json.dumps({'echo': msg['command']}))\n"
				+ "print('__END__', flush=True)\n"
				+ "read()\n"
				+ "1 / 0\n";
		try (PythonProcess process = new PythonProcess(new String[] { python, "-c", script }, Map.of(), null, null)) {
			process.start();
			assertEquals("HELLO", process.sendMessageWithResponse(new JSONObject().put("command", "HELLO")).getString("echo"));
			// After the second message the script divides by zero and exits. The send is then
			// expected to fail with an IOException whose message ends with the last stderr line,
			// while getErrorLines keeps the whole traceback from its first line.
			IOException ended = assertThrows(IOException.class, () -> process.sendMessageWithResponse(new JSONObject().put("command", "AGAIN")));
			assertTrue(ended.getMessage().endsWith("ZeroDivisionError: division by zero"), ended.getMessage());
			assertEquals("Traceback (most recent call last):", process.getErrorLines()[0]);
		}
	}

	@Test
	void theFunctionListDescribesParametersWithTheirDefaults() throws Exception {
		String python = PythonScripts.install();
		// calls.py is loaded from the python folder of the home directory, where install() has
		// just written it beside the griffin package.
		try (PythonInterface py = new PythonInterface(python, new File(PlatformSettings.GetHomeDirectory(), "python/calls.py"), null, null)) {
			py.start();
			Function[] functions = py.getFunctions();
			// The functions are expected in the order combine, describe, fail, so describe is at
			// index 1.
			assertEquals("[combine, describe, fail]", Arrays.toString(Arrays.stream(functions).map(Function::getName).toArray()));
			// describe's text lists its call parameters and its returns with their types. words
			// has no default (null), and sep carries the Python default "-".
			assertEquals("describe(words STRING_ARRAY, sep STRING) -> count LONG, longest STRING", functions[1].toString());
			assertNull(functions[1].getCallParameters()[0].getDefaultValue());
			assertEquals("-", functions[1].getCallParameters()[1].getDefaultValue());
		}
	}
}
