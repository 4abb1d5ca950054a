/*
 * Serializable bean for one named data source: a name, a type code that picks the SQL dialect, the
 * data source class name, its URL and the credentials. A new instance holds type 1, the default
 * class name and empty strings elsewhere. The constructors pass username and password through
 * their setters, so those two are never null; the other strings are stored as given. toString
 * gives the name, so lists and combo boxes that hold configs show it.
 */
package com.norsavia.utils.datasource;

import com.norsavia.common.serialization.GriffinSecret;

import java.io.Serializable;

/**
 * A named database connection of the application (design property SQL_DATA_SOURCES), pooled by
 * the SQL components' DataSourceManager. The data source class is a javax.sql.DataSource of the
 * JDBC driver with a URL property (setUrl or setURL), e.g.
 * com.microsoft.sqlserver.jdbc.SQLServerDataSource or org.h2.jdbcx.JdbcDataSource.
 */
public class DataSourceConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/** TOP n to limit rows, [name] quoting (Microsoft SQL Server). */
	public static final int TYPE_SQL_SERVER = 1;
	/** LIMIT n, "name" quoting, BIT bound as Types.OTHER, blank credentials left out (PostgreSQL). */
	public static final int TYPE_LIMIT = 2;

	private String name = "";
	/**
	 * Holds one of the TYPE_ constants; any other int is stored unchanged.
	 */
	private int dataSourceType = TYPE_SQL_SERVER;
	private String dataSourceClassName = "com.microsoft.sqlserver.jdbc.SQLServerDataSource";
	private String connectionUrl = "";
	private String username = "";
	@GriffinSecret
	private String password = "";

	public DataSourceConfig() {
	}

	public DataSourceConfig(String name, int dataSourceType, String dataSourceClassName, String connectionUrl,
			String username, String password) {
		this.name = name;
		this.dataSourceType = dataSourceType;
		this.dataSourceClassName = dataSourceClassName;
		this.connectionUrl = connectionUrl;
		// Routed through the setters so that a null username or password becomes "".
		setUsername(username);
		setPassword(password);
	}

	/**
	 * Copies field by field; the strings are immutable, so the copy can be edited without changing
	 * other.
	 */
	public DataSourceConfig(DataSourceConfig other) {
		this(other.name, other.dataSourceType, other.dataSourceClassName, other.connectionUrl, other.username,
				other.password);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDataSourceType() {
		return dataSourceType;
	}

	public void setDataSourceType(int dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	public String getDataSourceClassName() {
		return dataSourceClassName;
	}

	public void setDataSourceClassName(String dataSourceClassName) {
		this.dataSourceClassName = dataSourceClassName;
	}

	public String getConnectionUrl() {
		return connectionUrl;
	}

	public void setConnectionUrl(String connectionUrl) {
		this.connectionUrl = connectionUrl;
	}

	/** @return the user name, "" when none is set */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username == null ? "" : username;
	}

	/** @return the password, "" when none is set */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password == null ? "" : password;
	}

	public String toString() {
		return name;
	}
}
