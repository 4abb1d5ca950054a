/*
 * Maps the SQL type names accepted for columns and parameters to their JDBC codes and back, and
 * reads one result-set column as a number. The two lookups and isStringType share one pair of
 * parallel arrays. GetData picks how to read a value from the column's JDBC type, then checks for
 * SQL NULL and falls back to the column's null replacement.
 */
package com.norsavia.components.sqlread;

import com.norsavia.common.Data;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;

/**
 * The SQL types a column or statement parameter can be given, by name, with their JDBC type codes,
 * and the reading of a numeric value from a result set.
 */
public final class SqlTypes {

	/**
	 * Parallel to JDBC_TYPES: entry i here names code i there. A new type must go at the same
	 * position in both arrays, kept alphabetical as getSqlTypeNames promises.
	 */
	private static final String[] NAMES = { "BIGINT", "BIT", "BOOLEAN", "CHAR", "DATE", "DECIMAL", "DOUBLE", "FLOAT",
			"INTEGER", "LONGNVARCHAR", "LONGVARCHAR", "NCHAR", "NUMERIC", "NVARCHAR", "REAL", "SMALLINT", "TIME",
			"TIMESTAMP", "TINYINT", "VARCHAR" };
	private static final int[] JDBC_TYPES = { Types.BIGINT, Types.BIT, Types.BOOLEAN, Types.CHAR, Types.DATE,
			Types.DECIMAL, Types.DOUBLE, Types.FLOAT, Types.INTEGER, Types.LONGNVARCHAR, Types.LONGVARCHAR, Types.NCHAR,
			Types.NUMERIC, Types.NVARCHAR, Types.REAL, Types.SMALLINT, Types.TIME, Types.TIMESTAMP, Types.TINYINT,
			Types.VARCHAR };

	private SqlTypes() {
	}

	/** @return the type names, in alphabetical order */
	public static String[] getSqlTypeNames() {
		// Returns a copy, so a caller that sorts or edits the result cannot break the pairing with
		// JDBC_TYPES.
		return NAMES.clone();
	}

	/**
	 * @return the name of a JDBC type code (java.sql.Types)
	 * @throws Exception for a code that has no name here
	 */
	public static String getSqlTypeName(int jdbcType) throws Exception {
		// Linear search; with distinct codes at most one entry can match.
		for (int i = 0; i < JDBC_TYPES.length; i++) {
			if (JDBC_TYPES[i] == jdbcType)
				return NAMES[i];
		}
		throw new Exception("Unsupported JDBC type " + jdbcType);
	}

	/**
	 * @return the JDBC type code of a type name (case ignored), Types.OTHER for an unknown name
	 */
	public static int getJdbcType(String sqlTypeName) {
		// The name is trimmed and upper-cased before lookup, so " varchar " finds VARCHAR; a null
		// name gives -1 and so Types.OTHER.
		int index = sqlTypeName == null ? -1 : Arrays.asList(NAMES).indexOf(sqlTypeName.trim().toUpperCase());
		return index < 0 ? Types.OTHER : JDBC_TYPES[index];
	}

	/** @return whether the type holds text (CHAR, VARCHAR and their N and LONG forms) */
	public static boolean isStringType(String sqlTypeName) {
		switch (getJdbcType(sqlTypeName)) {
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Reads the value of a column of the current row as a number, by the column's SQL type: DATE,
	 * TIME and TIMESTAMP as milliseconds since 1970, BIT and BOOLEAN as 1 or 0, text parsed as a
	 * number. A SQL NULL gives the column's null replacement when it has one, else a bad value
	 * (status 2); so does text that is not a number.
	 * @param index the 0-based index of the column in the result set
	 */
	public static Data GetData(ResultSet resultSet, int index, SqlColumn column) throws Exception {
		// JDBC columns are 1-based, so index 0 reads column 1.
		int jdbcIndex = index + 1;
		double value;
		switch (column.getJdbcType()) {
			case Types.DATE: {
				java.sql.Date date = resultSet.getDate(jdbcIndex);
				// The 0 for a null date is never returned: wasNull below sends that case to
				// nullValue.
				value = date == null ? 0 : date.getTime();
				break;
			}
			case Types.TIME: {
				java.sql.Time time = resultSet.getTime(jdbcIndex);
				value = time == null ? 0 : time.getTime();
				break;
			}
			case Types.TIMESTAMP: {
				java.sql.Timestamp timestamp = resultSet.getTimestamp(jdbcIndex);
				value = timestamp == null ? 0 : timestamp.getTime();
				break;
			}
			case Types.BIT:
			case Types.BOOLEAN:
				// getBoolean gives false for SQL NULL; the wasNull check below catches that case.
				value = resultSet.getBoolean(jdbcIndex) ? 1 : 0;
				break;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGVARCHAR:
			case Types.LONGNVARCHAR: {
				String text = resultSet.getString(jdbcIndex);
				if (text == null)
					return nullValue(column);
				try {
					value = Double.parseDouble(text.trim());
				} catch (NumberFormatException ex) {
					// Unparseable text gives a bad value directly, without looking at the column's
					// null replacement.
					return new Data();
				}
				break;
			}
			default:
				value = resultSet.getDouble(jdbcIndex);
		}
		// wasNull reports on the last getter called, so it must come right after the read; the
		// text branch has already returned on null.
		if (resultSet.wasNull())
			return nullValue(column);
		return new Data(value);
	}

	private static Data nullValue(SqlColumn column) {
		// If the replacement cannot be resolved, the exception is swallowed and a bad value is
		// returned instead.
		if (column.isReplaceNull()) {
			try {
				return new Data(column.getNullReplacementNumber());
			} catch (Exception ex) {
				// no replacement could be resolved
			}
		}
		return new Data();
	}
}
