/*
 * Event for one changed file, which it stores as the event source.
 */
package com.norsavia.utils.file;

import java.io.File;
import java.util.EventObject;

/**
 * A change of one file; getSource() is the file.
 */
public class FileEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public FileEvent(File file) {
		super(file);
	}
}
