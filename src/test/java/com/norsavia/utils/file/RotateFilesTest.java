package com.norsavia.utils.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RotateFilesTest {
	@TempDir
	Path dir;

	private String read(String name) throws Exception {
		return Files.readString(dir.resolve(name));
	}

	@Test
	void mainRotatesTheFileGivenTwice() throws Exception {
		File file = dir.resolve("test.csv").toFile();
		RotateFiles.main(new String[] { file.getPath() });
		Files.writeString(file.toPath(), "second");
		RotateFiles.main(new String[] { file.getPath() });
		assertFalse(file.exists());
		assertEquals("second", read("test_0.csv"));
		assertEquals("Testing 123...", read("test_1.csv"));
	}

	@Test
	void aNameEndingInDigitsKeepsItsOwnBackups() throws Exception {
		Files.writeString(dir.resolve("data.csv"), "a");
		RotateFiles.rotateFile(dir.resolve("data.csv").toFile(), 0, 5);
		Files.writeString(dir.resolve("data_2024.csv"), "b");
		RotateFiles.rotateFile(dir.resolve("data_2024.csv").toFile(), 0, 5);
		Files.writeString(dir.resolve("data.csv"), "c");
		RotateFiles.rotateFile(dir.resolve("data.csv").toFile(), 0, 5);
		assertEquals("c", read("data_0.csv"));
		assertEquals("a", read("data_1.csv"));
		assertEquals("b", read("data_2024_0.csv"));
	}
}
