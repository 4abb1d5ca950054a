package com.norsavia.design;

import java.util.Map;

/**
 * A bean with Java sources that the engine compiles before the app starts.
 */
public interface IPrecompilable {
	/** Class name to Java source; empty when there is nothing to compile. */
	Map<String, String> getSourceToCompile();
}
