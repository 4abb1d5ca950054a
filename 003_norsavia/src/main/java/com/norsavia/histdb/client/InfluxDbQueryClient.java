/*
 * Builds one Flux query per tag, sends it to InfluxDB over HTTP and turns the CSV answer into
 * time-ordered points. Both public read methods only build the range clause and hand off to the
 * private readHistTags, which validates the period and aggregate, assembles the query, and calls
 * query() and then parseCsv(). Inputs spliced into the query are either checked against a pattern
 * or quoted as Flux strings. close() only drops the HTTP client, after which queries throw
 * IOException.
 */
package com.norsavia.histdb.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads tag history from an InfluxDB 2 bucket (POST /api/v2/query, Flux, CSV answer), sampled in
 * windows of a period with an aggregate function. A tag is the field of that name (in any
 * measurement).
 */
public class InfluxDbQueryClient {

	/**
	 * A signed integer followed by exactly one unit, such as "-8h" or "5s"; compound durations
	 * like "1h30m" do not match.
	 */
	private static final Pattern DURATION = Pattern.compile("-?[0-9]+(ms|s|m|h|d|w)");
	/**
	 * Letters only, so the aggregate must be a bare function name such as mean or max.
	 */
	private static final Pattern FUNCTION = Pattern.compile("[A-Za-z]+");

	private final String bucket;
	private final String token;
	private HttpClient http;

	/**
	 * @throws IOException if the token file cannot be read
	 */
	public InfluxDbQueryClient(String bucket) throws IOException {
		this.bucket = bucket;
		this.token = InfluxDbInfo.readToken();
		this.http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
	}

	/**
	 * One entry per tag, in order, from relativeStart (e.g. "-8h") to now.
	 * @param samplePeriod window length, e.g. "5s"
	 * @param aggregateFunc Flux aggregate of each window, e.g. "mean"
	 * @param fillGapsWithBad true to give windows without data a null value
	 */
	public HistoricalTagValues[] readHistTagsRelativeToNow(String[] tags, String relativeStart, String samplePeriod,
			String aggregateFunc, boolean fillGapsWithBad) throws IOException {
		// Checked here because this text goes into the range clause as is; the other variant
		// builds its range from Instant values instead.
		checkDuration(relativeStart);
		return readHistTags(tags, "start: " + relativeStart, samplePeriod, aggregateFunc, fillGapsWithBad);
	}

	/**
	 * One entry per tag, in order, from startMs (included) to endMs (excluded).
	 */
	public HistoricalTagValues[] readHistTags(String[] tags, long startMs, long endMs, String samplePeriod,
			String aggregateFunc, boolean fillGapsWithBad) throws IOException {
		return readHistTags(tags, "start: " + Instant.ofEpochMilli(startMs) + ", stop: " + Instant.ofEpochMilli(endMs),
				samplePeriod, aggregateFunc, fillGapsWithBad);
	}

	private HistoricalTagValues[] readHistTags(String[] tags, String range, String samplePeriod, String aggregateFunc,
			boolean fillGapsWithBad) throws IOException {
		checkDuration(samplePeriod);
		if (aggregateFunc == null || !FUNCTION.matcher(aggregateFunc).matches())
			throw new IOException("Invalid aggregate function: " + aggregateFunc);
		HistoricalTagValues[] result = new HistoricalTagValues[tags.length];
		// Each tag is a separate HTTP request, so n tags cost n round trips, and the first failure
		// aborts the whole call.
		for (int i = 0; i < tags.length; i++) {
			String flux = "from(bucket: " + quote(bucket) + ")\n"
					+ "  |> range(" + range + ")\n"
					+ "  |> filter(fn: (r) => r._field == " + quote(tags[i]) + ")\n"
					+ "  |> aggregateWindow(every: " + samplePeriod + ", fn: " + aggregateFunc + ", createEmpty: " + fillGapsWithBad + ")\n"
					+ "  |> keep(columns: [\"_time\", \"_value\"])\n"
					+ "  |> group()\n"
					+ "  |> sort(columns: [\"_time\"])";
			result[i] = new HistoricalTagValues(tags[i], parseCsv(query(flux)));
		}
		return result;
	}

	private String query(String flux) throws IOException {
		if (http == null)
			throw new IOException("InfluxDB client is closed");
		JSONObject body = new JSONObject().put("query", flux).put("type", "flux").put("dialect",
				new JSONObject().put("header", true).put("annotations", new JSONArray()).put("delimiter", ","));
		String url = InfluxDbInfo.getBaseUrl() + "/api/v2/query?org=" + URLEncoder.encode(InfluxDbInfo.getOrg(), StandardCharsets.UTF_8);
		HttpRequest request = HttpRequest.newBuilder(URI.create(url))
				.timeout(Duration.ofSeconds(60))
				.header("Authorization", "Token " + token)
				.header("Content-Type", "application/json")
				.header("Accept", "application/csv")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
				.build();
		try {
			HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// Any 2xx status counts as success; a 401, for example, gives 401 / 100 = 4 and throws
			// with the body as its message.
			if (response.statusCode() / 100 != 2)
				throw new IOException("InfluxDB query failed (" + response.statusCode() + "): " + response.body());
			return response.body();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IOException("InfluxDB query interrupted", ex);
		}
	}

	public void close() {
		http = null;
	}

	/**
	 * The points of a CSV answer: tables separated by empty lines, each with a header row naming
	 * the _time and _value columns. An empty value gives null, a number a Double, else the text.
	 */
	static HistoricalTagValues.Point[] parseCsv(String csv) throws IOException {
		List<HistoricalTagValues.Point> points = new ArrayList<>();
		int timeCol = -1;
		int valueCol = -1;
		for (String line : csv.split("\r?\n")) {
			// A blank line ends a table, and resetting timeCol makes the next line be read as a
			// header, since column positions may differ between tables.
			if (line.isEmpty()) {
				timeCol = -1;
				continue;
			}
			List<String> cells = splitCsvLine(line);
			if (timeCol < 0) {
				timeCol = cells.indexOf("_time");
				valueCol = cells.indexOf("_value");
				if (timeCol < 0 || valueCol < 0)
					throw new IOException("InfluxDB answer has no _time and _value columns: " + line);
				continue;
			}
			// With header "a,_time,_value" the columns sit at 1 and 2, so the row "x,<time>,42.5"
			// yields the Double 42.5 and "x,<time>," yields null.
			String value = cells.get(valueCol);
			Object parsed;
			if (value.isEmpty())
				parsed = null;
			else {
				try {
					parsed = Double.parseDouble(value);
				} catch (NumberFormatException ex) {
					parsed = value;
				}
			}
			points.add(new HistoricalTagValues.Point(Instant.parse(cells.get(timeCol)).toEpochMilli(), parsed));
		}
		return points.toArray(new HistoricalTagValues.Point[0]);
	}

	private static List<String> splitCsvLine(String line) {
		List<String> cells = new ArrayList<>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (quoted) {
				// Inside quotes a doubled quote stands for one quote character: a,"b,""c""" splits
				// into a and b,"c".
				if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else if (c == '"')
					quoted = false;
				else
					cell.append(c);
			} else if (c == '"')
				quoted = true;
			else if (c == ',') {
				cells.add(cell.toString());
				cell.setLength(0);
			} else
				cell.append(c);
		}
		// The last cell has no comma after it, so it is added here; an empty line gives one empty
		// cell.
		cells.add(cell.toString());
		return cells;
	}

	private static void checkDuration(String duration) throws IOException {
		if (duration == null || !DURATION.matcher(duration).matches())
			throw new IOException("Invalid duration: " + duration);
	}

	/** A Flux string literal. */
	private static String quote(String s) {
		// Backslashes are escaped first so the ones added before quotes aren't doubled, then
		// quotes, then ${ so Flux doesn't read it as interpolation.
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("${", "\\${") + '"';
	}
}
