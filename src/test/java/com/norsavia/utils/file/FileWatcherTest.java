package com.norsavia.utils.file;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileWatcherTest {
	@TempDir
	Path dir;

	@Test
	void toldOfAChangedFile() throws Exception {
		File file = dir.resolve("data.csv").toFile();
		Files.writeString(file.toPath(), "a");
		CountDownLatch modified = new CountDownLatch(1);
		try (FileWatcher watcher = new FileWatcher(dir.toFile())) {
			watcher.addListener(new FileListener() {
				public void onCreated(FileEvent event) {
				}

				public void onModified(FileEvent event) {
					if (file.equals(event.getSource()))
						modified.countDown();
				}

				public void onDeleted(FileEvent event) {
				}

				public void onOverflow(FileEvent event) {
				}
			}).start();
			// the watch starts on its own thread: change the file until it is seen
			for (int i = 0; i < 50 && modified.getCount() > 0; i++) {
				Files.writeString(file.toPath(), "b" + i);
				modified.await(100, TimeUnit.MILLISECONDS);
			}
			assertTrue(modified.await(0, TimeUnit.MILLISECONDS));
		}
	}
}
