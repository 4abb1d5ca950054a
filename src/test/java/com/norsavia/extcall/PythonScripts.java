package com.norsavia.extcall;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.nio.file.Files;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.file.FileUtils;

/**
 * Test scripts under &lt;GRIFFIN_HOME&gt;/python, beside a copy of the repository's griffin
 * package: calls.py (combine, describe and fail) and broken.py (raises when loaded).
 */
public class PythonScripts {
	public static final String CALLS = """
			import griffin

			@griffin.function("Combines", parameters=[("x", griffin.DOUBLE, "a number"), ("n", griffin.LONG, "a count"),
			                  ("label", griffin.STRING, "words"), ("values", griffin.DOUBLE_ARRAY, "numbers")],
			                  returns=[("total", griffin.DOUBLE, ""), ("text", griffin.STRING, ""),
			                           ("scaled", griffin.DOUBLE_ARRAY, ""), ("words", griffin.STRING_ARRAY, "")])
			def combine(x, n, label, values):
			    print("combine called")
			    return {"total": x * n + sum(values), "text": "%s:%d" % (label, n),
			            "scaled": [v * n for v in values], "words": label.split(",")}

			@griffin.function("", parameters=[("words", griffin.STRING_ARRAY, ""), ("sep", griffin.STRING, "", )],
			                  returns=[("count", griffin.LONG, ""), ("longest", griffin.STRING, "")])
			def describe(words, sep="-"):
			    return len(words), sep.join(sorted(words, key=len, reverse=True))

			@griffin.function("Fails", parameters=[("x", griffin.DOUBLE, "")], returns=[("y", griffin.DOUBLE, "")])
			def fail(x):
			    raise ValueError("no good %s" % x)

			if __name__ == "__main__":
			    griffin.run()
			""";

	/**
	 * Writes the scripts and the griffin package under GRIFFIN_HOME.
	 * @return the path of python3; the test is skipped when there is none
	 */
	public static String install() throws Exception {
		String python = FileUtils.findExecutableOnPath("python3");
		assumeTrue(python != null, "python3 is not installed");
		File dir = new File(PlatformSettings.GetHomeDirectory(), "python");
		FileUtils.copyFolder(new File("python/griffin"), new File(dir, "griffin"));
		Files.writeString(new File(dir, "calls.py").toPath(), CALLS);
		Files.writeString(new File(dir, "broken.py").toPath(), "import griffin\nraise ImportError('broken on purpose')\n");
		return python;
	}
}
