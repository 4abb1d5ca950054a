package com.norsavia.versioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.file.FileUtils;

/**
 * Versions of the app "Version Test" (apps/Version_Test.gappj, JSON only) under GRIFFIN_HOME.
 */
class AppVersionHistoryTest {
	private final File json = new File(PlatformSettings.GetAppDirectory(), "Version_Test.gappj");
	private final File binary = new File(PlatformSettings.GetAppDirectory(), "Version_Test.gapp");
	private final File history = new File(PlatformSettings.GetAppDirectory(), ".history/Version Test");

	@BeforeEach
	void clean() throws Exception {
		FileUtils.deleteFolder(history);
		Files.deleteIfExists(binary.toPath());
		json.getParentFile().mkdirs();
	}

	private Date save(String content) throws Exception {
		Files.writeString(json.toPath(), content);
		AppVersionHistory versions = new AppVersionHistory("Version Test");
		versions.saveVersion("saved " + content, "tester");
		Thread.sleep(2);
		return versions.getVersions().get(versions.getVersions().size() - 1).getSaveTime();
	}

	@Test
	void restoresAJsonOnlyVersionAsJson() throws Exception {
		Date first = save("{\"v\": 1}");
		Files.writeString(json.toPath(), "{\"v\": 2}");
		new AppVersionHistory("Version Test").restoreVersion(first, false);
		assertEquals("{\"v\": 1}", Files.readString(json.toPath()));
		assertFalse(binary.exists());
		assertEquals(json, PlatformSettings.ResolveAppFileToLoad(binary));
	}

	@Test
	void aVersionWhoseFilesAreGoneIsDropped() throws Exception {
		Date first = save("{\"v\": 1}");
		Date second = save("{\"v\": 2}");
		Files.delete(new File(history, first.getTime() + ".gappj").toPath());
		AppVersionHistory versions = new AppVersionHistory("Version Test");
		assertEquals(1, versions.getVersions().size());
		assertEquals(second, versions.getVersions().get(0).getSaveTime());
	}
}
