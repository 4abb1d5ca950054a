/*
 * Static lookups for the InfluxDB clients: it maps retention labels to bucket names and unit names
 * to Flux duration units, and reads the server URL, organization and token that both clients use
 * on every request.
 */
package com.norsavia.histdb.client;

import com.norsavia.common.PlatformSettings;
import com.norsavia.utils.file.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Settings of the InfluxDB 2 time-series database: the buckets by retention period, the base URL
 * (system property griffin.influxdb.url, default http://localhost:8086), the organization
 * (griffin.influxdb.org, default griffin) and the API token, read from
 * {@code <GRIFFIN_HOME>/influxdb/cfg/readwrite.token}.
 */
public final class InfluxDbInfo {

	public static final String URL_PROPERTY = "griffin.influxdb.url";
	public static final String DEFAULT_URL = "http://localhost:8086";
	public static final String ORG_PROPERTY = "griffin.influxdb.org";
	public static final String DEFAULT_ORG = "griffin";

	/** Bucket names, parallel to HIST_BUCKET_RETENTIONS. */
	public static final String[] HIST_BUCKET_NAMES = { "griffin_1day", "griffin_1week", "griffin_1month", "griffin_1year",
			"griffin_forever" };
	/** Retention period labels, parallel to HIST_BUCKET_NAMES. */
	public static final String[] HIST_BUCKET_RETENTIONS = { "1 Day", "1 Week", "1 Month", "1 Year", "Forever" };

	/**
	 * Parallel arrays: the symbol at an index is the Flux unit for the name at that index.
	 */
	private static final String[] TIME_UNIT_NAMES = { "Milliseconds", "Seconds", "Minutes", "Hours", "Days", "Weeks" };
	private static final String[] TIME_UNIT_SYMBOLS = { "ms", "s", "m", "h", "d", "w" };

	private InfluxDbInfo() {
	}

	/**
	 * The bucket of a retention label of HIST_BUCKET_RETENTIONS (case ignored), or null.
	 */
	public static String getBucketNameFromRetention(String retention) {
		// Trims the label before comparing; a null label matches nothing, so null comes back.
		for (int i = 0; i < HIST_BUCKET_RETENTIONS.length; i++) {
			if (HIST_BUCKET_RETENTIONS[i].equalsIgnoreCase(retention == null ? null : retention.trim()))
				return HIST_BUCKET_NAMES[i];
		}
		return null;
	}

	/**
	 * The Flux duration unit of a unit name ("Seconds" gives "s", "Hours" "h"; the singular and any
	 * case are taken), or null for an unknown name.
	 */
	public static String getTimeUnitSymbol(String unitName) {
		if (unitName == null)
			return null;
		String name = unitName.trim();
		for (int i = 0; i < TIME_UNIT_NAMES.length; i++) {
			String unit = TIME_UNIT_NAMES[i];
			// The singular is the name minus its last letter, so "Hours" also accepts "Hour":
			// "hour" and "HOURS" both give "h", and "minute" gives "m".
			if (unit.equalsIgnoreCase(name) || unit.substring(0, unit.length() - 1).equalsIgnoreCase(name))
				return TIME_UNIT_SYMBOLS[i];
		}
		return null;
	}

	static String getBaseUrl() {
		String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);
		// A value ending in "/" loses that slash, so appending "/api/v2/query" never produces a
		// double slash.
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	static String getOrg() {
		return System.getProperty(ORG_PROPERTY, DEFAULT_ORG);
	}

	static String readToken() throws IOException {
		File tokenFile = new File(new File(PlatformSettings.GetInfluxDBDirectory(), "cfg"), "readwrite.token");
		// Trimmed so a trailing newline in the file doesn't end up in the Authorization header.
		return FileUtils.readFileToString(tokenFile.getAbsolutePath()).trim();
	}
}
