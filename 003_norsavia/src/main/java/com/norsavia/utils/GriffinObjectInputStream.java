/*
 * Deserialises objects, looking each class up through the current thread's context class loader
 * before the stream's normal lookup, so classes only that loader can see are read back.
 */
package com.norsavia.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream that resolves classes with the thread context class loader first, so that
 * classes of plugins and dynamically loaded code can be deserialised. Falls back to the default.
 */
public class GriffinObjectInputStream extends ObjectInputStream {

	public GriffinObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if(loader != null) {
			try {
				// false loads the class without running its static initialisers here.
				return Class.forName(desc.getName(), false, loader);
			}
			catch(ClassNotFoundException ex) {
				// not visible there (primitives too): use the default resolution
			}
		}
		return super.resolveClass(desc);
	}
}
