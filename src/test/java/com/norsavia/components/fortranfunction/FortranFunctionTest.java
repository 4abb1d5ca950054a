/*
 * Builds a shared library from SOURCE with gfortran, then runs an app chain S, F1, F2, F3,
 * Missing, After, where each FortranFunction calls one function of a library. The test checks a
 * REAL_8, a CHARACTER and a LOGICAL result, checks that the missing library ends the cycle before
 * After, and checks that an input with a bad status yields a flagged result instead of a call.
 */
package com.norsavia.components.fortranfunction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;
import com.norsavia.utils.file.FileUtils;

/**
 * FortranFunctions run by the engine on a library that the test builds with gfortran. A missing
 * library ends the cycle, so After (a DateTime) does not run.
 */
class FortranFunctionTest extends AppTestSupport {
	/**
	 * Provides one function for each return type the test checks: real(8), character and logical.
	 */
	private static final String SOURCE = """
			real(8) function hypot3(a, b, n)
			  real(8) :: a, b
			  integer(4) :: n
			  hypot3 = sqrt(a*a + b*b) * n
			end function

			character function nextchar(c)
			  character :: c
			  nextchar = achar(iachar(c) + 1)
			end function

			logical function ispos(x)
			  real(4) :: x
			  ispos = x > 0
			end function
			""";

	/** Builds libtest.so in the test's folder. */
	static String buildLibrary(File dir) throws Exception {
		// assumeTrue skips the test instead of failing it when gfortran is not on the path.
		String gfortran = FileUtils.findExecutableOnPath("gfortran");
		assumeTrue(gfortran != null, "gfortran is not installed (apt-get install gfortran): no Fortran library to call");
		File source = new File(dir, "test.f90");
		File library = new File(dir, "libtest.so");
		Files.writeString(source.toPath(), SOURCE);
		// -shared and -fPIC build a loadable shared object. inheritIO sends gfortran's messages to
		// the test's console.
		Process process = new ProcessBuilder(gfortran, "-shared", "-fPIC", "-o", library.getPath(), source.getPath()).inheritIO().start();
		// A nonzero exit means the library was not built, so the test fails here.
		assertEquals(0, process.waitFor());
		return library.getAbsolutePath();
	}

	/**
	 * Returns one component's JSON with a trailing comma so that several can be concatenated into
	 * the components array. types and values are the bodies of the JSON lists, already quoted.
	 */
	private static String function(String name, String dll, String function, String returnType, String types, String values, String result) {
		return """
				{"class": "com.norsavia.components.fortranfunction.FortranFunction", "name": "%s", "properties": {"dllName": "%s",
				  "functionName": "%s", "returnType": "%s", "argumentTypes": [%s], "argumentValues": [%s], "resultName": "%s"}},"""
				.formatted(name, dll, function, returnType, types, values, result);
	}

	@Test
	void callsFunctionsOfAGfortranLibraryAndStopsAtAMissingLibrary() throws Exception {
		// The function names below end in "_" because gfortran appends an underscore to external
		// names by default.
		String lib = buildLibrary(dir.toFile());
		GAppEngine engine = startApp("{" + EVENT_MAIN + "\"components\": [" + """
				{"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				{"class": "com.norsavia.components.datetime.DateTime", "name": "In"},"""
				+ function("F1", lib, "hypot3_", "REAL_8", "\"REAL_8\", \"REAL_8\", \"INTEGER_4\"", "\"In.Second\", \"4\", \"2\"", "Result")
				+ function("F2", lib, "nextchar_", "CHARACTER", "\"CHARACTER\"", "\"65\"", "Code")
				+ function("F3", lib, "ispos_", "LOGICAL", "\"REAL_4\"", "\"In.Second\"", "In.Hour")
				+ function("Missing", dir.resolve("libnone.so").toString(), "f_", "REAL_8", "", "", "Result") + """
				{"class": "com.norsavia.components.datetime.DateTime", "name": "After"}],
				"links": [{"from": "S", "output": 0, "to": "F1", "input": 0}, {"from": "F1", "output": 0, "to": "F2", "input": 0},
				  {"from": "F2", "output": 0, "to": "F3", "input": 0}, {"from": "F3", "output": 0, "to": "Missing", "input": 0},
				  {"from": "Missing", "output": 0, "to": "After", "input": 0}]}""");
		// With In.Second at 3, hypot3(3, 4, 2) = sqrt(9 + 16) * 2 = 10.
		design(engine).setNumberVariableValue("In.Second", 3, 0);
		engine.runCycle("Main");
		assertEquals(10, value(engine, "F1.Result"));
		// The argument "65" is passed as the character with code 65, and nextchar returns the next
		// code, 66.
		assertEquals(66, value(engine, "F2.Code"));
		// ispos(3) is true, and the result is written into In.Hour as 1.
		assertEquals(1, value(engine, "In.Hour"));
		// Missing fails to load its library, so the link to After never fires.
		assertEquals(0, value(engine, "After.Year"), "the missing library ends the cycle");

		// The third argument sets In.Second's status to 2 while leaving its value at 4.
		design(engine).setNumberVariableValue("In.Second", 4, 2);
		engine.runCycle("Main");
		// F1 is not called with the flagged input; its result becomes -99999 and takes the same
		// status, 2.
		assertEquals(-99999, value(engine, "F1.Result"), "a bad argument is not passed");
		assertEquals(2, status(engine, "F1.Result"));
	}
}
