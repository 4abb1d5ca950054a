/*
 * Checks how OPCLinkCommonSettings.magTagName expands a tag name format: %H becomes the alternate
 * config's host name, %T the tag name and %% a single percent, while a lone trailing % stays as it
 * is.
 */
package com.norsavia.datalinks.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OPCLinkCommonSettingsTest {

	@Test
	void theTagNameFormatTakesHostTagAndATrailingPercent() {
		// The settings are a shared instance, so the format in use is saved here and put back in
		// finally.
		OPCLinkCommonSettings settings = OPCLinkCommonSettings.getInstance();
		String format = settings.getTagNameFormat();
		settings.getAlternateConfig().setServerHostName("srv2");
		try {
			settings.setTagNameFormat("%H.%T");
			assertEquals("srv2.Temp", settings.magTagName("Temp"));
			settings.setTagNameFormat("pre%");
			assertEquals("pre%", settings.magTagName("Temp"), "a lone trailing '%' is literal");
			settings.setTagNameFormat("%T%%");
			assertEquals("Temp%", settings.magTagName("Temp"));
		} finally {
			settings.setTagNameFormat(format);
		}
	}
}
