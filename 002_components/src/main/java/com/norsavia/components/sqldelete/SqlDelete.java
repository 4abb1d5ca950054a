/*
 * Deletes rows from a SQL table when its input trigger fires, then fires a success or failure
 * output. Each trigger opens a connection, either from a named pooled data source or from the
 * server, port, database, user and password properties. It then builds a DELETE statement from the
 * resolved table name and the filter condition's WHERE clause, binds the filter's parameter values
 * and executes it. Resolved names and the pooled data source are cached in transient fields on
 * first use, so getSqlConnection must run before generateSqlQuery, which reads the cached table
 * name.
 */
package com.norsavia.components.sqldelete;

import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.components.sqlread.DataSourceManager;
import com.norsavia.components.sqlread.SqlColumn;
import com.norsavia.components.sqlread.SqlFilterCondition;
import com.norsavia.components.sqlread.SqlIdentifiers;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.sql.DataSource;

/**
 * SQL Delete Component for deleting rows in a table. 
 */
public class SqlDelete extends AbstractGAppBean implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int MS_SQL_SERVER = 0;

	/**
	 * Output order matters: triggerIn reads index 0 as success and index 1 as failure, and the
	 * input calls triggerIn by name.
	 */
	public SqlDelete() {
		final TriggerInput in = new TriggerInput("Delete Rows from Table", this, "triggerIn");
		final TriggerOutput out = new TriggerOutput("Delete Success");
		final TriggerOutput errOut = new TriggerOutput("Delete Failed");
		setTriggerInputs(new TriggerInput[] { in });
		setTriggerOutputs(new TriggerOutput[] { out, errOut });
	}

	/**
	 * Any exception from connecting, building the query, binding or executing is logged and routed
	 * to the failure output rather than rethrown, and try-with-resources closes the statement and
	 * connection on both paths.
	 */
	public void triggerIn(TriggerContext context) throws Exception {
		try {
			final Design design = this.getDesign();
			// Must come before generateSqlQuery, because opening the connection is what resolves
			// and caches the table name the query reads.
			try (Connection sqlConnection = this.getSqlConnection()) {
				final int databaseType = DataSourceManager.resolveDatabaseType(design, dataSourceName);
				final String query = this.generateSqlQuery(design, databaseType);
				
				try (PreparedStatement sqlStatement = sqlConnection.prepareStatement(query)) {
					final SqlColumn[] parameters = this.deleteFilterCondition.getParameters();
					// Each filter parameter is resolved against the design before binding and is
					// given its array position and the database type, so the order from
					// getParameters must match the order the WHERE clause expects.
					for(int i = 0; i < parameters.length; ++i) {
						parameters[i].resolveVariable(design);
						parameters[i].setStatementParameterValue(sqlStatement, i, databaseType);
					}
					// The affected row count is ignored, so deleting zero rows still counts as
					// success.
					sqlStatement.executeUpdate();
					this.getTriggerOutputs()[0].processTrigger(this, context);
				}
			}
		} catch (Exception ex) {
			context.getLogger().error("Error doing SQL Delete", ex);
			this.getTriggerOutputs()[1].processTrigger(this, context);
		}
	}

	/**
	 * Null after construction or deserialization, filled lazily by getSqlConnection and then
	 * reused, so property changes made after the first trigger are not re-resolved.
	 */
	private transient IResolvedStringVariable sqlServerResolvedVariable = null;
	private transient IResolvedStringVariable sqlUserResolvedVariable = null;
	private transient IResolvedStringVariable sqlPasswordResolvedVariable = null;
	private transient IResolvedStringVariable sqlDBNameResolvedVariable = null;
	private transient IResolvedStringVariable sqlTableResolvedVariable = null;
	
	private transient DataSource connectionPoolDataSource;
	
	/**
	 * A non-null dataSourceName selects the pooled path, which resolves only the table name and
	 * ignores the server, port, database, user and password properties; otherwise all five names
	 * are resolved once and a SQL Server data source is requested on every call.
	 */
	Connection getSqlConnection() throws Exception {
		if (this.dataSourceName != null)
		{
			if (this.sqlTableResolvedVariable == null) {
				this.sqlTableResolvedVariable = SqlIdentifiers.resolveName(this.getDesign(), sqlTableName);
			}
			
			if (this.connectionPoolDataSource == null) {
				this.connectionPoolDataSource = 
						DataSourceManager.getInstance(getDesign()).getDataSource(dataSourceName);
			}
			return connectionPoolDataSource.getConnection();
		} else {
			// Only the server variable is tested because all five are assigned together in this
			// block.
			if (sqlServerResolvedVariable == null) {
				sqlServerResolvedVariable = SqlIdentifiers.resolveName(this.getDesign(), sqlServer);
				sqlUserResolvedVariable = SqlIdentifiers.resolveName(this.getDesign(), sqlUserName);
				sqlPasswordResolvedVariable = SqlIdentifiers.resolveName(this.getDesign(), sqlPassword);
				sqlDBNameResolvedVariable = SqlIdentifiers.resolveName(this.getDesign(), sqlDBName);
				sqlTableResolvedVariable = SqlIdentifiers.resolveName(this.getDesign(), sqlTableName);
			}
			return DataSourceManager.getSqlServerDataSource(this.sqlServerResolvedVariable.getStringValue(),
																							sqlPort,
																							sqlDBNameResolvedVariable.getStringValue(), 
																							sqlUserResolvedVariable.getStringValue(), 
																							sqlPasswordResolvedVariable.getStringValue()).getConnection();
		}
	}
	
	/**
	 * The table name is quoted for the database type, and getWhereClause is appended with no
	 * separator, so it must supply its own leading space or be empty.
	 */
	private String generateSqlQuery(Design design, int databaseType) throws Exception {
		StringBuilder strBuilder = new StringBuilder();

		strBuilder.append("DELETE FROM ").append(SqlIdentifiers.quote(sqlTableResolvedVariable.getStringValue(), databaseType));
		strBuilder.append(deleteFilterCondition.getWhereClause(design));
		return strBuilder.toString();
	}

	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		deleteFilterCondition.designComponentNameChanged(oldName, newName);
	}
	
	/**
	 * Final and never replaced, so the getter hands out the live instance that callers edit in
	 * place.
	 */
	private final SqlFilterCondition deleteFilterCondition = new SqlFilterCondition();
	
	public SqlFilterCondition getDeleteFilterCondition() {
		return deleteFilterCondition;
	}

	private String sqlUserName = "";

	public String getSqlUserName() {
		return this.sqlUserName;
	}

	public void setSqlUserName(String sqlUserName) {
		this.sqlUserName = sqlUserName;
	}

	@GriffinSecret
	private String sqlPassword = "";

	public String getSqlPassword() {
		return this.sqlPassword;
	}

	public void setSqlPassword(String sqlPassword) {
		this.sqlPassword = sqlPassword;
	}

	private String sqlServer = "";

	public String getSqlServer() {
		return this.sqlServer;
	}

	public void setSqlServer(String sqlServer) {
		this.sqlServer = sqlServer;
	}

	/**
	 * Defaults to the standard SQL Server port and is used only on the direct-connection path.
	 */
	private int sqlPort = 1433;

	public int getSqlPort() {
		return this.sqlPort;
	}

	public void setSqlPort(int sqlPort) {
		this.sqlPort = sqlPort;
	}

	private String sqlDBName = "";

	public String getSqlDBName() {
		return this.sqlDBName;
	}

	public void setSqlDBName(String sqlDBName) {
		this.sqlDBName = sqlDBName;
	}

	private String sqlTableName = "";

	public String getSqlTableName() {
		return this.sqlTableName;
	}

	public void setSqlTableName(String sqlTableName) {
		this.sqlTableName = sqlTableName;
	}

	private int dbType = MS_SQL_SERVER;
	
	public int getDbType() {
		return this.dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}
	
	/**
	 * Null means connect directly with the server properties; any non-null value selects the
	 * pooled data source.
	 */
	private String dataSourceName;

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	transient IResolvedNumberVariable [] resolvedFilterValues;

	/**
	 * Only the filter condition is validated; connection and table settings are not checked here.
	 */
	public boolean isConfigured() {
        return this.deleteFilterCondition.validate(getDesign());
	}

	@Override
	public String[] getSearchKeywords() {
		// The parent's keywords come first, then the filter's; duplicates are kept.
		final ArrayList<String> keywords = new ArrayList<String>();
		Collections.addAll(keywords, super.getSearchKeywords());
		keywords.addAll(Arrays.asList(deleteFilterCondition.getKeywords()));
		return keywords.toArray(new String[keywords.size()]);
	}

	@Override
	public boolean hasSameConfiguration(GAppBean other) {
        // The cast assumes a SqlDelete is passed; any other type throws ClassCastException.
        final SqlDelete oth = (SqlDelete) other;

        // Compare filter:
        if (!TextUtils.equals(this.deleteFilterCondition, oth.deleteFilterCondition)) {
            return false;
        }

        // Compare connectivity information:
        if (!TextUtils.equals(this.sqlServer, oth.sqlServer) ||
            this.dbType != oth.dbType ||
            !TextUtils.equals(this.sqlDBName, oth.sqlDBName) ||
            !TextUtils.equals(this.sqlUserName, oth.sqlUserName) ||
            !TextUtils.equals(this.sqlPassword, oth.sqlPassword) ||
            !TextUtils.equals(this.sqlTableName, oth.sqlTableName) ||
            this.sqlPort != oth.sqlPort ||
            !TextUtils.equals(this.dataSourceName, oth.dataSourceName)) {
            return false;
        }

		// Reached only when the filter and every connection field match, so the parent's checks
		// apply last.
		return super.hasSameConfiguration(other);
	}
}
