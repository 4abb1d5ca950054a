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

	@Test
	void goesOnAfterLostEvents() throws Exception {
		CountDownLatch first = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch overflow = new CountDownLatch(1);
		CountDownLatch later = new CountDownLatch(1);
		File last = dir.resolve("last.csv").toFile();
		try (FileWatcher watcher = new FileWatcher(dir.toFile())) {
			watcher.addListener(new FileListener() {
				public void onCreated(FileEvent event) {
					first.countDown();
					if (last.equals(event.getSource()))
						later.countDown();
					try {
						release.await(10, TimeUnit.SECONDS);
					} catch (InterruptedException ex) {
					}
				}

				public void onModified(FileEvent event) {
				}

				public void onDeleted(FileEvent event) {
				}

				public void onOverflow(FileEvent event) {
					if (dir.toFile().equals(event.getSource()))
						overflow.countDown();
				}
			}).start();
			for (int i = 0; i < 50 && first.getCount() > 0; i++) {
				Files.writeString(dir.resolve("probe" + i + ".csv"), "a");
				first.await(100, TimeUnit.MILLISECONDS);
			}
			// while the listener holds the watch thread, more files come than the watch keeps
			for (int i = 0; i < 1000; i++)
				Files.writeString(dir.resolve("file" + i + ".csv"), "a");
			release.countDown();
			assertTrue(overflow.await(10, TimeUnit.SECONDS), "told of the lost events");
			Files.writeString(last.toPath(), "a");
			assertTrue(later.await(10, TimeUnit.SECONDS), "still watching");
		}
	}
}
