/*
 * Filled by InfluxDbQueryClient, one instance per requested tag, from the parsed CSV answer.
 */
package com.norsavia.histdb.client;

/**
 * The history of one tag: its points, oldest first.
 */
public class HistoricalTagValues {

	/**
	 * One point: its time (ms) and value (Double or String; null where a window had no value).
	 */
	public static class Point {
		/**
		 * Milliseconds since the epoch, taken from the _time column.
		 */
		public long timestamp;
		public Object value;

		public Point(long timestamp, Object value) {
			this.timestamp = timestamp;
			this.value = value;
		}
	}

	public String tag;
	public Point[] values;

	public HistoricalTagValues(String tag, Point[] values) {
		this.tag = tag;
		this.values = values;
	}
}
