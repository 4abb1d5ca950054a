/*
 * Static helpers that read a text file, copy or delete a folder tree, and find a program on PATH.
 */
package com.norsavia.utils.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
		// Bytes that are not valid UTF-8 become replacement characters instead of causing a
		// failure.
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Copies a folder with everything in it into dst (created when missing), replacing files of
	 * the same names; a missing src copies nothing.
	 */
	public static void copyFolder(File src, File dst) throws IOException {
		File[] children = src.listFiles();
		// listFiles gives null when src is missing, is not a folder or cannot be read, so dst is
		// not created either.
		if (children == null)
			return;
		Files.createDirectories(dst.toPath());
		for (File child : children) {
			File target = new File(dst, child.getName());
			if (child.isDirectory())
				copyFolder(child, target);
			else
				Files.copy(child.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Deletes a folder with everything in it; a missing folder is no error.
	 */
	public static void deleteFolder(File dir) throws IOException {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				// A symbolic link to a folder is deleted as a link and not followed, so the files
				// it points to stay.
				if (child.isDirectory() && !Files.isSymbolicLink(child.toPath()))
					deleteFolder(child);
				else
					Files.deleteIfExists(child.toPath());
			}
		}
		Files.deleteIfExists(dir.toPath());
	}

	/**
	 * The first file of that name in a folder of the PATH environment variable that can be run.
	 * @return its absolute path, or null when there is none
	 */
	public static String findExecutableOnPath(String name) {
		String path = System.getenv("PATH");
		if (path == null)
			return null;
		// Folders are tried in PATH order and the first match wins; name is used as given, with no
		// extension added.
		for (String dir : path.split(File.pathSeparator)) {
			File file = new File(dir, name);
			if (file.isFile() && file.canExecute())
				return file.getAbsolutePath();
		}
		return null;
	}
}
