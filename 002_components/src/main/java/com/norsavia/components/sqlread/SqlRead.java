/*
 * Runs a configured SELECT against a SQL database when its trigger input fires and copies the
 * returned rows into design variables. getSqlConnection opens a connection, either from a named
 * pooled data source or from a direct SQL Server data source built from resolved server, user,
 * password and database names. generateSqlQuery then builds the statement text from the columns,
 * table, filter, row limit and ordering, and triggerIn binds the filter parameters and runs it. In
 * row mode each row sets one scalar variable per column plus ColumnValues and RowIndex, and output
 * 0 fires once per row. In array mode all rows are collected into one array variable per column
 * plus ArraySize, and output 0 fires once. updateDesignVariables must be rerun whenever the
 * columns or the mode change, because triggerIn addresses variables by column position.
 */
package com.norsavia.components.sqlread;

import com.norsavia.common.Data;
import com.norsavia.common.serialization.GriffinSecret;
import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.Design;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberArrayVariable;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringArrayVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.sql.DataSource;

public class SqlRead extends AbstractGAppBean implements Serializable {

    private static final long serialVersionUID = 1L;
    public final static int MS_SQL_SERVER = 0;
    /**
     * Name of the per-row number array variable that holds every numeric column's value; triggerIn
     * looks it up by this name, so it must match the name updateDesignVariables creates.
     */
    public static final String COLUMN_VALUES_ARRAY_NAME = "ColumnValues";

    public SqlRead() {
        // The input calls triggerIn by method name, and triggerIn fires outputs by position (0 for
        // row results, 1 for errors), so the order of the outputs array below matters.
        TriggerInput inPort = new TriggerInput("Read SQL Table", this, "triggerIn");

        TriggerOutput outPort = new TriggerOutput("Iterate for each SQL Row");
        TriggerOutput contPort = new TriggerOutput("Error during SQL read");
        this.setTriggerInputs(new TriggerInput[]{inPort});
        this.setTriggerOutputs(new TriggerOutput[]{outPort, contPort});
    }

    public void triggerIn(TriggerContext context) throws Exception {
        try {
            Design design = getDesign();

            // The connection is opened before the query is built because getSqlConnection resolves
            // the table-name variable that generateSqlQuery reads.
            try (Connection sqlConnection = getSqlConnection()) {
                // The dialect comes from the data source manager for dataSourceName and drives
                // identifier quoting, TOP versus LIMIT, and parameter binding.
                int databaseType = DataSourceManager.resolveDatabaseType(design, dataSourceName);
                String query = generateSqlQuery(design, databaseType);

                try (PreparedStatement sqlStatement = sqlConnection.prepareStatement(query)) {

                    //Set the filter parameters for the statement
                    SqlColumn[] parameters = filterCondition.getParameters();
                    // Parameters are bound in getParameters order by their position i, and each
                    // one is resolved against the design first so its current variable value is
                    // used.
                    for (int i = 0; i < parameters.length; i++) {
                        parameters[i].resolveVariable(design);
                        parameters[i].setStatementParameterValue(sqlStatement, i, databaseType);
                    }


                    //Execute the query
                    try (ResultSet resultSet = sqlStatement.executeQuery()) {

                        // Design variables come first in readColumns order, one per column, so
                        // variables[i] belongs to column i; the RowIndex or ArraySize variable is
                        // always last.
                        DesignVariable[] variables = getDesignVariables();
                        int[] variableTypes = new int[readColumns.length];
                        // Null replacement values are resolved once per trigger, before any row is
                        // read.
                        for(var readCol : readColumns){
                            readCol.resolveNulLReplacementVariable(design);
                        }
                        if (resultAsArray) {
                            //3 = number array, 4 = string array
                            for (int i = 0; i < variableTypes.length; i++) {
                                variableTypes[i] = variables[i] instanceof NumberArrayVariable ? 3 : 4;
                            }
                            NumberVariable arraySizeVar = (NumberVariable) variables[variables.length - 1];

                            //Iterate through each row result and store current values for each column in a list
                            ArrayList<ArrayList<Data>> results = new ArrayList<>();
                            ArrayList<ArrayList<String>> strResults = new ArrayList<>();

                            // Numeric and string columns get separate lists, each indexed by a
                            // counter of its own kind only; for columns [number, string, number],
                            // results holds two lists and strResults one, and the third column
                            // uses results index 1.
                            for (int i = 0; i < readColumns.length; i++) {
                                if (variableTypes[i] == 3)
                                    results.add(new ArrayList<>());
                                else {
                                    strResults.add(new ArrayList<>());
                                }
                            }
                            int numRows = 0;
                            while (resultSet.next()) {

                                int numVarIdx = 0;
                                int strVarIdx = 0;
                                for (int i = 0; i < readColumns.length; i++) {
                                    if (variableTypes[i] == 3) {

                                        results.get(numVarIdx).add(SqlTypes.GetData(resultSet, i, readColumns[i]));
                                        numVarIdx++;
                                    } else {
                                        //This is a string value
                                        String val = resultSet.getString(i + 1);
                                        if (!resultSet.wasNull()) {
                                            strResults.get(strVarIdx).add(val);
                                        } else if (readColumns[i].isReplaceNull()) {
                                            //The value is null, but has a replacement value defined
                                            try {
                                                strResults.get(strVarIdx).add(readColumns[i].getNullReplacementString());
                                            } catch (Exception ex) {
                                                strResults.get(strVarIdx).add("");
                                            }
                                        } else {
                                            strResults.get(strVarIdx).add("");
                                        }

                                        strVarIdx++;
                                    }

                                }
                                numRows++;

                            }

                            //Assign values to variables
                            int numVarIdx = 0;
                            int strVarIdx = 0;
                            for (int i = 0; i < readColumns.length; i++) {
                                if (variableTypes[i] == 3) {
                                    NumberArrayVariable numArrVar = (NumberArrayVariable) variables[i];
                                    // Each list gained exactly one entry per row, so its size
                                    // equals numRows and the array is filled completely; with no
                                    // rows every array is empty and ArraySize is 0.
                                    numArrVar.setData(results.get(numVarIdx).toArray(new Data[numRows]));
                                    numVarIdx++;
                                } else {
                                    StringArrayVariable strArrVar = (StringArrayVariable) variables[i];
                                    strArrVar.setStringValue(strResults.get(strVarIdx).toArray(new String[numRows]));
                                    strVarIdx++;
                                }
                            }
                            arraySizeVar.setIntValue(numRows);
                            // In array mode output 0 fires exactly once, after all rows are
                            // stored, even when the query returned no rows.
                            getTriggerOutputs()[0].processTrigger(this, context);

                        } else {

                            //1 = number, 2 = string
                            for (int i = 0; i < variableTypes.length; i++) {
                                variableTypes[i] = variables[i] instanceof NumberVariable ? 1 : 2;
                            }
                            int rowIdx = 0;
                            NumberVariable rowIndexVar = (NumberVariable) variables[variables.length - 1];
                            // ColumnValues sits after the per-column variables, so it is fetched
                            // by name rather than by column index.
                            NumberArrayVariable colValsVar = (NumberArrayVariable) getDesignVariable(COLUMN_VALUES_ARRAY_NAME);

                            //Set the value of the variables based on the current row
                            while (resultSet.next()) {
                                //Set the current row index
                                rowIndexVar.setIntValue(rowIdx);
                                // Numeric values are collected in column order for ColumnValues;
                                // for columns [a=5, text, b=7] the array becomes {5, 7}.
                                ArrayList<Data> doubleColVals = new ArrayList<>();
                                for (int i = 0; i < readColumns.length; i++) {
                                    if (variableTypes[i] == 1) {
                                        NumberVariable numVar = (NumberVariable) variables[i];
                                        numVar.setData(SqlTypes.GetData(resultSet, i, readColumns[i]));
                                        doubleColVals.add(numVar.getData());
                                    } else {
                                        //This is a string value
                                        StringVariable strVar = (StringVariable) variables[i];
                                        String val = resultSet.getString(i + 1);
                                        if (!resultSet.wasNull()) {
                                            strVar.setStringValue(val);
                                        } else if (readColumns[i].isReplaceNull()) {
                                            //The value is null, but has a replacement value defined
                                            try {
                                                strVar.setStringValue(readColumns[i].getNullReplacementString());
                                            } catch (Exception ex) {
                                                strVar.setStringValue("");
                                            }
                                        } else {
                                            strVar.setStringValue("");
                                        }
                                    }
                                }

                                colValsVar.setData(doubleColVals.toArray(new Data[doubleColVals.size()]));
                                // Output 0 fires once per row, after all of that row's variables
                                // are set, so downstream blocks run before the next row is
                                // fetched; with no rows it never fires.
                                getTriggerOutputs()[0].processTrigger(this, context);

                                rowIdx++;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception lands here, including one thrown by downstream blocks reached through
            // output 0; it is logged and output 1 fires, and rows already delivered are not
            // undone.
            context.getLogger().error("Error doing SQL Read", ex);
            getTriggerOutputs()[1].processTrigger(this, context);
        }
    }

    //Resolved server property variables, cached at runtime and not serialized
    private transient IResolvedStringVariable sqlServerResolvedVariable = null;
    private transient IResolvedStringVariable sqlUserResolvedVariable = null;
    private transient IResolvedStringVariable sqlPasswordResolvedVariable = null;
    private transient IResolvedStringVariable sqlDBNameResolvedVariable = null;
    private transient IResolvedStringVariable sqlTableResolvedVariable = null;

    private transient DataSource connectionPoolDataSource;
    private transient IResolvedNumberVariable limitRowsResolvedVariable;

    /**
     * A non-null dataSourceName selects the pooled path; otherwise a SQL Server data source is
     * built from the direct connection fields. Both paths cache resolved variables in transient
     * fields, so they are rebuilt lazily after deserialization.
     */
    Connection getSqlConnection() throws Exception {
        if (dataSourceName != null) {
            //Check if the table name variable needs to be resolved
            if (sqlTableResolvedVariable == null) {
                // Only the table name needs resolving here, because the pool itself supplies the
                // server and credentials.
                sqlTableResolvedVariable = SqlIdentifiers.resolveName(getDesign(), sqlTableName);
            }

            //Check if we have a connection pool
            if (connectionPoolDataSource == null) {
                connectionPoolDataSource = DataSourceManager.getInstance(getDesign()).getDataSource(dataSourceName);
            }
            // The DataSource is fetched once and reused for every later trigger on this instance.
            return connectionPoolDataSource.getConnection();
        } else {
            //Check if variables have been resolved
            if (sqlServerResolvedVariable == null) {
                // sqlServerResolvedVariable works as the sentinel for all five names, which are
                // always resolved together.
                sqlServerResolvedVariable = SqlIdentifiers.resolveName(getDesign(), sqlServer);
                sqlUserResolvedVariable = SqlIdentifiers.resolveName(getDesign(), sqlUserName);
                sqlPasswordResolvedVariable = SqlIdentifiers.resolveName(getDesign(), sqlPassword);
                sqlDBNameResolvedVariable = SqlIdentifiers.resolveName(getDesign(), sqlDBName);
                sqlTableResolvedVariable = SqlIdentifiers.resolveName(getDesign(), sqlTableName);
            }

            // The resolved variable objects are cached, but their string values are read on every
            // call, so changes to the underlying variables take effect on the next read.
            return DataSourceManager.getSqlServerDataSource(
                    sqlServerResolvedVariable.getStringValue(),
                    sqlPort,
                    sqlDBNameResolvedVariable.getStringValue(),
                    sqlUserResolvedVariable.getStringValue(),
                    sqlPasswordResolvedVariable.getStringValue()
            ).getConnection();
        }
    }

    /**
     * Builds the statement as SELECT [TOP n] quoted columns FROM quoted table, then the filter's
     * WHERE clause, an optional ORDER BY and an optional LIMIT. It relies on
     * sqlTableResolvedVariable having already been set by getSqlConnection.
     */
    private String generateSqlQuery(Design design, int databaseType) throws Exception {

        //Check if we have a maximum number of rows and if so add the row limit clause
        int maxRows = 0;
        // A null or blank limit leaves maxRows at 0, which adds no row-limit clause. The
        // expression is resolved once, but its value is read on every query.
        if (limitNumberOfRows != null && !limitNumberOfRows.trim().equals("")) {
            if (limitRowsResolvedVariable == null) {
                limitRowsResolvedVariable = getDesign().resolveNumberVariable(limitNumberOfRows);
            }
            maxRows = limitRowsResolvedVariable.getNumberValue().getIntValue();
        }
        //Database type 2 uses LIMIT, all others use TOP
        boolean useLimitClause = maxRows > 0 && databaseType == 2;
        // With maxRows 10, type 2 gives "SELECT a FROM t LIMIT 10" and any other type gives
        // "SELECT  TOP 10 a FROM t"; a negative or zero limit adds neither clause.
        boolean useTopClause = maxRows > 0 && !useLimitClause;

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("SELECT ");

        if (useTopClause)
            strBuilder.append(" TOP ").append(maxRows).append(" ");

        boolean firstEntry = true;
        for (SqlColumn col : readColumns) {
            if (firstEntry) {
                firstEntry = false;
            } else {
                strBuilder.append(", ");
            }
            // Column names are quoted per dialect, so they must match the table's columns exactly.
            strBuilder.append(SqlIdentifiers.quote(col.columnName, databaseType));
        }

        //Add the table name
        strBuilder.append(" FROM ").append(SqlIdentifiers.quote(sqlTableResolvedVariable.getStringValue(), databaseType));
        //Add the filter parameters
        strBuilder.append(filterCondition.getWhereClause(design));

        //Add the order by clause
        if (orderResultsBy != null && !orderResultsBy.trim().equals("")) {
            // Newlines in a multi-line ORDER BY entry become spaces so the clause stays on one
            // line of the statement.
            strBuilder.append(" ORDER BY ").append(orderResultsBy.replace('\n', ' '));
        }

        if (useLimitClause) {
            strBuilder.append(" LIMIT ").append(maxRows);
        }

        return strBuilder.toString();
    }

    @Override
    public void designComponentNameChanged(String oldName, String newName) {
        // Forwards the rename to the filter, the only part of this block that the rename is passed
        // to here.
        filterCondition.designComponentNameChanged(oldName, newName);
    }

    //The list of columns in the database table that will be read when executing the functional block. Note they must match the table in the db
    private SqlColumn[] readColumns = new SqlColumn[0];

    public SqlColumn[] getReadColumns() {
        return readColumns;
    }

    public void setReadColumns(SqlColumn[] readColumn) {
        this.readColumns = readColumn;
        // The variable list is rebuilt so it matches the new columns; triggerIn depends on that
        // match.
        this.updateDesignVariables();
    }

    //The filter to use for reading from the table.
    private final SqlFilterCondition filterCondition = new SqlFilterCondition();

    public SqlFilterCondition getFilterCondition() {
        return filterCondition;
    }

    private String sqlUserName = "";

    public String getSqlUserName() {
        return sqlUserName;
    }

    public void setSqlUserName(String sqlUserName) {
        this.sqlUserName = sqlUserName;
    }

    @GriffinSecret
    private String sqlPassword = "";

    public String getSqlPassword() {
        return sqlPassword;
    }

    public void setSqlPassword(String sqlPassword) {
        this.sqlPassword = sqlPassword;
    }

    private String sqlServer = "";

    public String getSqlServer() {
        return sqlServer;
    }

    public void setSqlServer(String sqlServer) {
        this.sqlServer = sqlServer;
    }

    /**
     * The port is used only by the direct-connection path; the pooled path ignores it.
     */
    private int sqlPort = 1433;

    public int getSqlPort() {
        return sqlPort;
    }

    public void setSqlPort(int sqlPort) {
        this.sqlPort = sqlPort;
    }

    private String sqlDBName = "";

    public String getSqlDBName() {
        return sqlDBName;
    }

    public void setSqlDBName(String sqlDBName) {
        this.sqlDBName = sqlDBName;
    }

    private String sqlTableName = "";

    public String getSqlTableName() {
        return sqlTableName;
    }

    public void setSqlTableName(String sqlTableName) {
        this.sqlTableName = sqlTableName;
    }

    private int dbType = MS_SQL_SERVER;

    public int getDbType() {
        return dbType;
    }

    public void setDbType(int dbType) {
        this.dbType = dbType;
    }

    private String orderResultsBy = "";

    public String getOrderResultsBy() {
        return orderResultsBy;
    }

    public void setOrderResultsBy(String orderResultsBy) {
        this.orderResultsBy = orderResultsBy;
    }

    private boolean resultAsArray = false;
    /**
     * An expression that is resolved as a number variable at query time; null or blank means no
     * row limit.
     */
    private String limitNumberOfRows;
    /**
     * Null selects the direct server fields in getSqlConnection; any other value names the pooled
     * data source to use.
     */
    private String dataSourceName;
    transient IResolvedNumberVariable[] resolvedFilterValues;

    public boolean isResultAsArray() {
        return this.resultAsArray;
    }

    public String getLimitNumberOfRows() {
        return limitNumberOfRows;
    }

    public void setLimitNumberOfRows(String limitNumberOfRows) {
        this.limitNumberOfRows = limitNumberOfRows;
    }

    public void setResultAsArray(boolean resultAsArray) {
        this.resultAsArray = resultAsArray;
        // Switching mode replaces scalar variables with array variables or the reverse, so the
        // variables are rebuilt here.
        updateDesignVariables();
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public void postPropertiesUpdate() {
        updateDesignVariables();
    }

    /**
     * Array mode with columns [number x, string y] yields [x array, y array, ArraySize]; row mode
     * yields [x, y, ColumnValues sized to 1, RowIndex]. A variable type of 1 means a number and
     * anything else means a string.
     */
    public void updateDesignVariables() {
        ArrayList<DesignVariable> vars = new ArrayList<>();
        if(readColumns != null){
            if (resultAsArray) {
                for (SqlColumn col : readColumns) {
                    if (col.getVariableType() == 1) {
                        vars.add(new NumberArrayVariable(this, col.getVariableName(), col.getVariableName(), new double[]{}));
                    } else {
                        vars.add(new StringArrayVariable(this, col.getVariableName(), col.getVariableName(), new String[]{}));
                    }
                }
            } else {
                int numDoubleCols = 0;
                for (SqlColumn col : readColumns) {
                    if (col.getVariableType() == 1) {
                        vars.add(new NumberVariable(this, col.getVariableName(), col.getVariableName(), 0));
                        numDoubleCols++;
                    } else {
                        vars.add(new StringVariable(this, col.getVariableName(), col.getVariableName(), ""));
                    }
                }
                vars.add(new NumberArrayVariable(this, COLUMN_VALUES_ARRAY_NAME, "Column Values as Array", new double[numDoubleCols]));
            }
        }
        // The trailing size or index variable is always added, even when readColumns is null, so
        // the list never ends up empty.
        if (resultAsArray) {
            vars.add(new NumberVariable(this, "ArraySize", "Result array size", 0));
        } else {
            vars.add(new NumberVariable(this, "RowIndex", "Current Row Iteration Index", 0));
        }
        setDesignVariables(vars.toArray(new DesignVariable[vars.size()]));

    }

    /**
     * Returns true if this block has been configured and is ready for execution.
     */
    public boolean isConfigured() {
        // A block counts as ready only when its filter validates against the design and at least
        // one column is configured.
        if (!filterCondition.validate(getDesign())) {
            return false;
        }
        return !(readColumns == null || readColumns.length < 1);
    }

    @Override
    public String[] getSearchKeywords() {
        ArrayList<String> keywords = new ArrayList<String>();
        // The base keywords are kept, and each column's name and variable name plus the filter's
        // keywords are added so searches can find the block by them.
        Collections.addAll(keywords, super.getSearchKeywords());
        if (readColumns != null) {
            for (SqlColumn col : readColumns) {
                keywords.add(col.columnName);
                keywords.add(col.variableName);
            }
        }
        keywords.addAll(Arrays.asList(filterCondition.getKeywords()));
        return keywords.toArray(new String[keywords.size()]);
    }

    @Override
    public boolean hasSameConfiguration(GAppBean other) {
        // other is expected to be a SqlRead; any other type throws ClassCastException here.
        SqlRead oth = (SqlRead) other;

        if (!TextUtils.deepEquals(readColumns, oth.readColumns)) {
            return false;
        }
        if (!TextUtils.equals(filterCondition, oth.filterCondition)) {
            return false;
        }
        if (!TextUtils.equals(orderResultsBy, oth.orderResultsBy)) {
            return false;
        }
        // XOR is true exactly when the two modes differ.
        if (resultAsArray ^ oth.resultAsArray) {
            return false;
        }
        if (!TextUtils.equals(sqlServer, oth.sqlServer)) {
            return false;
        }
        if (dbType != oth.dbType) {
            return false;
        }
        if (!TextUtils.equals(sqlDBName, oth.sqlDBName)) {
            return false;
        }
        if (!TextUtils.equals(sqlUserName, oth.sqlUserName)) {
            return false;
        }
        if (!TextUtils.equals(sqlPassword, oth.sqlPassword)) {
            return false;
        }
        if (!TextUtils.equals(sqlTableName, oth.sqlTableName)) {
            return false;
        }
        if (sqlPort != oth.sqlPort) {
            return false;
        }
        if (!TextUtils.equals(dataSourceName, oth.dataSourceName)) {
            return false;
        }
        if (!TextUtils.equals(limitNumberOfRows, oth.limitNumberOfRows)) {
            return false;
        }

        // Every local setting matches, so the result comes from the inherited comparison.
        return super.hasSameConfiguration(other);
    }

}
