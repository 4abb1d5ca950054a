/*
 * Watches one folder on a daemon thread with the JDK WatchService and forwards each create,
 * modify, delete or overflow event to the registered listeners as a FileEvent. start() clears the
 * closed flag and launches the thread; close() sets it and interrupts the thread. While the folder
 * is missing, the loop checks again once per second. Once the folder exists, a new watch service
 * is registered and used until its key turns invalid, then the outer loop starts over. Listeners
 * run on the watch thread, in list order.
 */
package com.norsavia.utils.file;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;

public class FileWatcher implements Closeable {
	protected List<FileListener> listeners = new ArrayList<>();
	protected final File folder;
	private Thread watchThread = null;
	private boolean closed = true;

	public FileWatcher(File folder) {
		this.folder = folder;
	}

	public void start() {
		closed = false;
		watchThread = new Thread(() -> watch());
		// A daemon thread does not keep the JVM alive if close() is never called.
		watchThread.setDaemon(true);
		watchThread.start();
	}

	@Override
	public void close() {
		closed = true;
		// The interrupt wakes a blocked take() or sleep. The null check covers close() before
		// start().
		if(watchThread != null) watchThread.interrupt();
	}

	private void watch() {
		while(!closed) {
			if(!folder.exists()) {
				try {Thread.sleep(1000);} catch(InterruptedException e) {}
				continue;
			}

			try(WatchService watchService = FileSystems.getDefault().newWatchService()) {
				Path folderPath = Paths.get(folder.getAbsolutePath());
				folderPath.register(watchService,
						StandardWatchEventKinds.ENTRY_CREATE,
						StandardWatchEventKinds.ENTRY_MODIFY,
						StandardWatchEventKinds.ENTRY_DELETE,
						StandardWatchEventKinds.OVERFLOW
				);

				WatchKey key;
				boolean valid = true;

				while(!closed && valid) {
					// Blocks until the folder's key is signalled.
					key = watchService.take();
					Path path = (Path) key.watchable();
					for(WatchEvent<?> event : key.pollEvents()) {
						// The event context is a name relative to the watched folder; resolving it
						// yields the full file path. An overflow event has no context, so it carries
						// the watched folder itself.
						Path context = (Path) event.context();
						notifyListeners(event.kind(), context == null ? path.toFile() : path.resolve(context).toFile());
					}

					// Re-arms the key for further events. A false result, such as when the folder
					// was deleted, ends this loop so the outer loop checks again that the folder
					// exists.
					valid = key.reset();
				}
			} catch(IOException | InterruptedException | ClosedWatchServiceException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	protected void notifyListeners(final WatchEvent.Kind<?> kind, final File file) {
		FileEvent event = new FileEvent(file);

		if(kind == StandardWatchEventKinds.ENTRY_CREATE) {
			for(FileListener listener : listeners) {
				listener.onCreated(event);
			}
		} else if(kind == StandardWatchEventKinds.ENTRY_MODIFY) {
			for(FileListener listener : listeners) {
				listener.onModified(event);
			}
		} else if(kind == StandardWatchEventKinds.ENTRY_DELETE) {
			for(FileListener listener : listeners) {
				listener.onDeleted(event);
			}
		} else {
			// Every event kind not matched above, in practice OVERFLOW, goes here.
			for(FileListener listener : listeners) {
				listener.onOverflow(event);
			}
		}
	}

	/**
	 * Returns this, so several listeners can be chained before start().
	 */
	public FileWatcher addListener(final FileListener listener) {
		this.listeners.add(listener);
		return this;
	}

	public FileWatcher removeListener(final FileListener listener) {
		this.listeners.remove(listener);
		return this;
	}
}
