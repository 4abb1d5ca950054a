/*
 * Callback interface with one method for each kind of change in a watched folder: created,
 * modified, deleted, and lost events.
 */
package com.norsavia.utils.file;

/**
 * Told by a FileWatcher of each change in the watched folder.
 */
public interface FileListener {
	void onCreated(FileEvent event);

	void onModified(FileEvent event);

	void onDeleted(FileEvent event);

	/**
	 * Events were lost; the folder's state must be read again.
	 */
	void onOverflow(FileEvent event);
}
