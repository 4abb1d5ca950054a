package com.norsavia.utils.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsavia.utils.DateTimeParser;

class CsvFileReaderTest {

	@Test
	void flagsOnlyParsedCellsValid(@TempDir File dir) throws Exception {
		File csv = new File(dir, "cells.csv");
		Files.writeString(csv.toPath(), "a,b,c,d,e\n1.5,12abc,,x,2024-03-01 10:00:00\n");
		try (CsvFileReader reader = new CsvFileReader(csv.getPath(), new String[] { "a", "b", "c", "d", "e" })) {
			double[] row = reader.readData();
			assertArrayEquals(new double[] { 1.5, -99999, -99999, -99999,
					DateTimeParser.parseDateTime("2024-03-01T10:00").getTime() }, row);
			assertArrayEquals(new boolean[] { true, false, false, false, true }, reader.getLastReadValidity());
		}
	}
}
