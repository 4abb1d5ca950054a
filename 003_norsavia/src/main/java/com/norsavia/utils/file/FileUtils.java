package com.norsavia.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * File helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * The whole file as UTF-8 text.
	 */
	public static String readFileToString(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Deletes a folder with everything in it; a missing folder is no error.
	 */
	public static void deleteFolder(File dir) throws IOException {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath()))
					deleteFolder(child);
				else
					Files.deleteIfExists(child.toPath());
			}
		}
		Files.deleteIfExists(dir.toPath());
	}
}
