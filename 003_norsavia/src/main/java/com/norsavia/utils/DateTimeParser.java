/*
 * Turns text cells into dates or second counts. parseDateTime tries each date-time layout, then
 * each date-only layout, and returns the first that parses. parseTimeSpan matches one pattern and
 * sums its parts.
 */
package com.norsavia.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the date and time cells of data files.
 */
public final class DateTimeParser {
	/**
	 * Slashes read the month first and dots the day first, so "3/1/2024 8:05" is 1 March and
	 * "3.1.2024 8:05" is 3 January. A fraction, when present, must have three digits.
	 */
	private static final DateTimeFormatter[] DATE_TIMES = {
			DateTimeFormatter.ofPattern("yyyy-MM-dd[ ]['T']HH:mm[:ss][.SSS]"),
			DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm[:ss][.SSS]"),
			DateTimeFormatter.ofPattern("M/d/yyyy H:mm[:ss][.SSS]"),
			DateTimeFormatter.ofPattern("d.M.yyyy H:mm[:ss][.SSS]") };
	private static final DateTimeFormatter[] DATES = {
			DateTimeFormatter.ofPattern("yyyy-MM-dd"),
			DateTimeFormatter.ofPattern("yyyy/MM/dd"),
			DateTimeFormatter.ofPattern("M/d/yyyy"),
			DateTimeFormatter.ofPattern("d.M.yyyy") };
	/** [-][days ]h:mm[:ss[.fff]] */
	private static final Pattern TIME_SPAN = Pattern
			.compile("(-?)(?:(\\d+)\\s+)?(\\d+):([0-5]\\d)(?::([0-5]\\d(?:\\.\\d+)?))?");

	private DateTimeParser() {
	}

	/**
	 * The date (local time) in s, e.g. "2024-03-01 13:45:00", "2024-03-01T13:45", "3/1/2024 13:45"
	 * or "2024-03-01"; null when s is not a date. Never throws.
	 */
	public static Date parseDateTime(String s) {
		if (s == null)
			return null;
		String t = s.trim();
		for (DateTimeFormatter f : DATE_TIMES) {
			try {
				// The text is read as time in the system's default zone.
				return Date.from(LocalDateTime.parse(t, f).atZone(ZoneId.systemDefault()).toInstant());
			} catch (DateTimeParseException ex) {
			}
		}
		for (DateTimeFormatter f : DATES) {
			try {
				return Date.from(LocalDate.parse(t, f).atStartOfDay(ZoneId.systemDefault()).toInstant());
			} catch (DateTimeParseException ex) {
			}
		}
		return null;
	}

	/**
	 * A time span in s: "[-][days ]h:mm[:ss[.fff]]", e.g. "1:30" gives 5400, "2 00:00:01.5"
	 * gives 172801.5 and "-0:01" gives -60.
	 *
	 * @throws NumberFormatException when s is not a time span
	 */
	public static double parseTimeSpan(String s) {
		// Null becomes an empty string, which does not match, so it throws like any other
		// non-span.
		Matcher m = TIME_SPAN.matcher(s == null ? "" : s.trim());
		if (!m.matches())
			throw new NumberFormatException("Not a time span: " + s);
		// Example: "-1 2:03:04" gives 86400 + 7200 + 180 + 4 = 93784 and then -93784. A day or
		// hour count too long for a long throws NumberFormatException.
		double seconds = (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 86400.0)
				+ Long.parseLong(m.group(3)) * 3600.0 + Long.parseLong(m.group(4)) * 60.0
				+ (m.group(5) == null ? 0 : Double.parseDouble(m.group(5)));
		return m.group(1).isEmpty() ? seconds : -seconds;
	}
}
