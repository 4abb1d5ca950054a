/*
 * Helpers for apps with SQL components. Each db name maps to one in-memory H2 database that stays
 * open for the whole JVM, so rows made by sql() or createReadings are the ones the app's
 * components later read and change. dataSources() and column() build JSON fragments that the tests
 * splice into their app text.
 */
package com.norsavia.components.sqlread;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import com.norsavia.rtengine.AppTestSupport;

/**
 * Apps with SQL components on an in-memory H2 database of this JVM. Type 1 sources run H2 as SQL
 * Server (TOP, [name]), type 2 as PostgreSQL (LIMIT, "name").
 */
public abstract class SqlTestSupport extends AppTestSupport {

	/** The URL of the in-memory database db for a data source of that type. */
	protected static String url(String db, int type) {
		// DB_CLOSE_DELAY=-1 keeps the database after its last connection closes, so setup done
		// before startApp is still there. Type 2 turns unquoted names to lower case; any other
		// type keeps them as written.
		return "jdbc:h2:mem:" + db + ";DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
				+ (type == 2 ? ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE" : ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE");
	}

	/** Creates the table Readings (Tag, Val, Qty) in db with rows a 1.5 4, b 2.5 7, c 3.5 NULL. */
	protected static void createReadings(String db) throws Exception {
		sql(db, "DROP TABLE IF EXISTS Readings",
				"CREATE TABLE Readings (Tag VARCHAR(20), Val DOUBLE PRECISION, Qty INTEGER)",
				"INSERT INTO Readings VALUES ('a', 1.5, 4), ('b', 2.5, 7), ('c', 3.5, NULL)");
	}

	/**
	 * Runs the statements in order on one connection, always through the type 1 URL; the first
	 * failing statement throws and the rest do not run.
	 */
	protected static void sql(String db, String... statements) throws Exception {
		try (Connection connection = DriverManager.getConnection(url(db, 1), "sa", "");
				Statement statement = connection.createStatement()) {
			for (String sql : statements)
				statement.execute(sql);
		}
	}

	/** The rows of a query as "v1 v2 …". */
	protected static List<String> rows(String db, String query) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection(url(db, 1), "sa", "");
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(query)) {
			while (resultSet.next()) {
				StringBuilder row = new StringBuilder();
				// JDBC numbers columns from 1. Values are joined by single spaces, and a NULL
				// prints as null because getString returns null, as in "c 3.5 null".
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? " " : "").append(resultSet.getString(i));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** The "properties" entry of an app with these data sources: name, type, url, user, password, … */
	protected static String dataSources(Object... sources) {
		// The @class entry names the DataSourceConfig array type of value. Arguments come in
		// groups of five, so a count that is not a multiple of five overruns the array.
		StringBuilder json = new StringBuilder("\"properties\": {\"SQL_DATA_SOURCES\": {\"@class\": \"[Lcom.norsavia.utils.datasource.DataSourceConfig;\", \"value\": [");
		for (int i = 0; i < sources.length; i += 5) {
			json.append(i > 0 ? ", " : "").append("{\"name\": \"").append(sources[i]).append("\", \"dataSourceType\": ")
					.append(sources[i + 1]).append(", \"dataSourceClassName\": \"org.h2.jdbcx.JdbcDataSource\", \"connectionUrl\": \"")
					.append(sources[i + 2]).append("\", \"username\": \"").append(sources[i + 3]).append("\", \"password\": \"")
					.append(sources[i + 4]).append("\"}");
		}
		// The trailing comma lets the caller's "components" entry follow directly.
		return json.append("]}},").toString();
	}

	/** A read column: SQL column name, SQL type, variable name. */
	protected static String column(String name, String type, String variable) {
		// String SQL types give variable type 2 and all others give 1; VARCHAR gives 2, the type
		// the customizer tests expect for a string column.
		return "{\"columnName\": \"" + name + "\", \"sqlDataType\": \"" + type + "\", \"variableName\": \"" + variable
				+ "\", \"variableType\": " + (SqlTypes.isStringType(type) ? 2 : 1) + "}";
	}
}
