/*
 * Turns a batch of tag values into InfluxDB line-protocol text, one line per usable value, and
 * posts it all in a single HTTP request. Values are filtered and formatted first, and if none
 * remain no request is sent. The token is read once in the constructor, while the URL and
 * organization are looked up on every write. close() drops the client, after which writes throw.
 */
package com.norsavia.histdb.client;

import com.norsavia.common.Data;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Writes tag values to an InfluxDB 2 bucket (POST /api/v2/write, line protocol, ms precision):
 * the group is the measurement, each tag a field. Numbers are written as floats, strings as
 * strings; bad values, non-finite numbers and arrays are not written.
 */
public class InfluxDbWriteClient {

	private final String bucket;
	private final String token;
	private HttpClient http;

	/**
	 * @throws IOException if the token file cannot be read
	 */
	public InfluxDbWriteClient(String bucket) throws IOException {
		this.bucket = bucket;
		this.token = InfluxDbInfo.readToken();
		this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	}

	/**
	 * Writes one point per tag (tagTypes: 0 number, 1 number array, 2 string, 3 string array).
	 * @throws IOException if the database cannot be reached or refuses the write
	 */
	public void writeHistTags(String group, String[] tagNames, byte[] tagTypes, Data[] values, long[] timestampsMs)
			throws IOException {
		StringBuilder lines = new StringBuilder();
		// The four arrays are indexed together, so each must be at least as long as tagNames.
		for (int i = 0; i < tagNames.length; i++) {
			Data value = values[i];
			String field;
			if (value == null || value.isBad())
				continue;
			// NaN and infinities fail isFinite and are skipped, as are array types 1 and 3, which
			// fall through to the final continue.
			if (tagTypes[i] == 0 && Double.isFinite(value.getDoubleValue()))
				field = Double.toString(value.getDoubleValue());
			else if (tagTypes[i] == 2 && value.getValue() != null)
				field = '"' + value.getValue().toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"';
			else
				continue;
			// For group "plant a", tag "x=y" and value 1.5 at 1000 ms this writes: plant\ a
			// x\=y=1.5 1000
			lines.append(escape(group, ", ")).append(' ').append(escape(tagNames[i], ",= ")).append('=').append(field)
					.append(' ').append(timestampsMs[i]).append('\n');
		}
		if (lines.length() == 0)
			return;
		// precision=ms makes the server read the trailing timestamps as milliseconds, matching
		// timestampsMs.
		String url = InfluxDbInfo.getBaseUrl() + "/api/v2/write?org=" + encode(InfluxDbInfo.getOrg()) + "&bucket="
				+ encode(bucket) + "&precision=ms";
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(60))
				.header("Authorization", "Token " + token)
				.header("Content-Type", "text/plain; charset=utf-8")
				.POST(HttpRequest.BodyPublishers.ofString(lines.toString(), StandardCharsets.UTF_8))
				.build();
		HttpResponse<String> response = send(request);
		// Any non-2xx status throws with the response body, so the caller sees the server's
		// reason.
		if (response.statusCode() / 100 != 2)
			throw new IOException("InfluxDB write failed (" + response.statusCode() + "): " + response.body());
	}

	private HttpResponse<String> send(HttpRequest request) throws IOException {
		if (http == null)
			throw new IOException("InfluxDB client is closed");
		try {
			return http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IOException("InfluxDB write interrupted", ex);
		}
	}

	public void close() {
		http = null;
	}

	/** Line protocol escape: a backslash before each of the given characters; newlines are dropped. */
	private static String escape(String name, String chars) {
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			// Newlines are dropped rather than escaped, because a newline would end the
			// line-protocol line.
			if (c == '\n' || c == '\r')
				continue;
			if (chars.indexOf(c) >= 0)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
