/*
 * Runs a user-written SQL statement against a named pooled data source when its input trigger
 * fires, and publishes the results as design variables. The query text is resolved through
 * IMessageWithVariables, and the data source is looked up lazily through DataSourceManager. With
 * no read columns the statement is only executed. Otherwise each SqlColumn maps to one variable:
 * array mode fills whole arrays plus a row count once, and row mode sets single values and fires
 * the success output per row.
 */
package com.norsavia.components.sqlcustom;

import com.norsavia.common.Data;
import com.norsavia.components.sqlread.DataSourceManager;
import com.norsavia.components.sqlread.SqlColumn;
import com.norsavia.components.sqlread.SqlTypes;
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
import com.norsavia.design.utils.IMessageWithVariables;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;

import javax.sql.DataSource;

public class SqlCustom extends AbstractGAppBean implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * In row mode this numeric array holds the current row's numeric column values in column
	 * order.
	 */
	public static final String COLUMN_VALUES_ARRAY_NAME="ColumnValues";

	/**
	 * Output 0 fires once after a plain statement or array read, or once per row in row mode;
	 * output 1 fires after any exception.
	 */
	public SqlCustom() {
		TriggerInput inPort = new TriggerInput("Execute SQL Query", this, "triggerIn");
		TriggerOutput outPort = new TriggerOutput("Success or Iterate for each SQL Row");
		TriggerOutput contPort = new TriggerOutput("Error during SQL read");
		this.setTriggerInputs(new TriggerInput[] { inPort });
		this.setTriggerOutputs(new TriggerOutput[] { outPort, contPort });
	}

	/**
	 * Every exception is caught below, logged and routed to output 1, including one thrown by
	 * components run from output 0. In row mode, outputs already fired for earlier rows stay
	 * fired.
	 */
	public void triggerIn(TriggerContext context) throws Exception {
		try {
			Design design = this.getDesign();
			try (Connection sqlConnection = this.getSqlConnection();) {
				String query = this.getProcessedSqlQuery();

				try (Statement sqlStatement = sqlConnection.createStatement();) {

					// No columns to read: just execute the statement.
					if (this.readColumns == null || this.readColumns.length <= 0) {
						sqlStatement.execute(query);
						this.getTriggerOutputs()[0].processTrigger(this, context);
						return;
					}

					try (ResultSet resultSet = sqlStatement.executeQuery(query)) {
						// variables follows the order built by updateDesignVariables: one entry
						// per read column, then ColumnValues (row mode only), and the row index or
						// array size variable last.
						DesignVariable[] variables = this.getDesignVariables();
						int[] variableTypes = new int[this.readColumns.length];
						// first resolve column null ref variables.
						for (SqlColumn col : this.readColumns) {
							col.resolveNulLReplacementVariable(design);
						}

						// Column positions are looked up on the first row and reused for later
						// rows; the array stays null when there are no rows.
						int[] columnIndices = null;

						if (this.resultAsArray) {
							// Codes 3 and 4 mark numeric and string array columns; any variable
							// that is not a NumberArrayVariable is treated as a string array.
							for (int i = 0; i < variableTypes.length; i++) {
								variableTypes[i] = variables[i] instanceof NumberArrayVariable ? 3 : 4;
							}
							NumberVariable arraySizeVar = (NumberVariable) variables[variables.length - 1];
							ArrayList<ArrayList<Data>> results = new ArrayList<ArrayList<Data>>();
							ArrayList<ArrayList<String>> strResults = new ArrayList<ArrayList<String>>();
							// Numeric and string columns use separate lists with their own
							// counters: for columns A (number), B (text), C (number), the types
							// are [3, 4, 3], results holds two lists for A and C, and strResults
							// one list for B.
							for (int i = 0; i < this.readColumns.length; i++) {
								if (variableTypes[i] == 3) {
									results.add(new ArrayList<Data>());
								} else {
									strResults.add(new ArrayList<String>());
								}
							}
							int numRows = 0;
							while (resultSet.next()) {
								int numVarIdx = 0;
								int strVarIdx = 0;
								if (columnIndices == null) {
									columnIndices = resolveColumnIndices(resultSet);
								}
								for (int i = 0; i < this.readColumns.length; i++) {
									if (variableTypes[i] == 3) {
										// A column missing from the result set adds an empty Data
										// on every row, so all arrays keep the same length.
										if (columnIndices[i] >= 0)
											results.get(numVarIdx)
													.add(SqlTypes.GetData(resultSet, columnIndices[i], this.readColumns[i]));
										else
											results.get(numVarIdx).add(new Data());
										numVarIdx++;
									} else {
										String val = "";
										if (columnIndices[i] >= 0) {
											// getString takes a 1-based index, hence the +1 on the
											// stored 0-based position.
											val = resultSet.getString(columnIndices[i] + 1);
											if (resultSet.wasNull()) {
												val = "";
												// SQL NULL becomes an empty string unless the column
												// asks for replacement; if fetching the replacement
												// throws, the value stays empty.
												if (this.readColumns[i].isReplaceNull()) {
													try {
														val = this.readColumns[i].getNullReplacementString();
													} catch (Exception e) {
													}
												}
											}
										}
										strResults.get(strVarIdx).add(val);
										strVarIdx++;
									}
								}
								numRows++;
							}
							int numVarIdx = 0;
							int strVarIdx = 0;
							for (int i = 0; i < this.readColumns.length; i++) {
								if (variableTypes[i] == 3) {
									NumberArrayVariable numArrVar = (NumberArrayVariable) variables[i];
									// Each list holds exactly numRows entries; with no rows all
									// arrays are empty and ArraySize is 0.
									numArrVar.setData(results.get(numVarIdx).toArray(new Data[numRows]));
									numVarIdx++;
								} else {
									StringArrayVariable strArrVar = (StringArrayVariable) variables[i];
									strArrVar.setStringValue(strResults.get(strVarIdx).toArray(new String[numRows]));
									strVarIdx++;
								}
							}
							arraySizeVar.setIntValue(numRows);
							this.getTriggerOutputs()[0].processTrigger(this, context);
						} else {
							// mark which types should use which (double, string, etc) variables
							// TODO: also throw an exception if types don't match up, instead of
							// a class cast exception
							for (int i = 0; i < variableTypes.length; i++) {
								// Codes 1 and 2 mark single number and string variables; a cast
								// below that does not fit throws and so ends in output 1.
								variableTypes[i] = variables[i] instanceof NumberVariable ? 1 : 2;
							}
							int rowIdx = 0;
							// RowIndex is the last variable here, with ColumnValues just before
							// it.
							NumberVariable rowIndexVar = (NumberVariable) variables[variables.length - 1];
							NumberArrayVariable colValsVar = (NumberArrayVariable) this.getDesignVariable(SqlCustom.COLUMN_VALUES_ARRAY_NAME);
							while (resultSet.next()) {
								if (columnIndices == null) {
									columnIndices = resolveColumnIndices(resultSet);
								}
								// RowIndex counts from 0, so three rows fire output 0 with index
								// 0, 1 and 2.
								rowIndexVar.setIntValue(rowIdx);
								// Only numeric columns are collected: columns A (number), B
								// (text), C (number) give ColumnValues [A, C].
								ArrayList<com.norsavia.common.Data> doubleColVals = new ArrayList<com.norsavia.common.Data>();
								for (int i = 0; i < this.readColumns.length; i++) {
									if (variableTypes[i] == 1) {
										NumberVariable numVar = (NumberVariable) variables[i];
										if (columnIndices[i] >= 0)
											numVar.setData(SqlTypes.GetData(resultSet, columnIndices[i], this.readColumns[i]));
										else
											numVar.setData(new Data());
										doubleColVals.add(numVar.getData());
									} else {
										StringVariable strVar = (StringVariable) variables[i];
										String val = "";
										if (columnIndices[i] >= 0) {
											val = resultSet.getString(columnIndices[i] + 1);
											if (resultSet.wasNull()) {
												val = "";
												if (this.readColumns[i].isReplaceNull()) {
													try {
														val = this.readColumns[i].getNullReplacementString();
													} catch (Exception e) {
													}
												}
											}
										}
										strVar.setStringValue(val);
									}
								}
								colValsVar.setData(doubleColVals.toArray(new com.norsavia.common.Data[doubleColVals.size()]));
								// Downstream components run with this row's values before the next
								// row is read.
								this.getTriggerOutputs()[0].processTrigger(this, context);
								rowIdx++;
							}

						}
					}
				}
			}
		} catch (Exception ex) {
			context.getLogger().error("Error doing SQL Read", ex);
			this.getTriggerOutputs()[1].processTrigger(this, context);
		}
	}

	/**
	 * findColumn is 1-based and throws SQLException when no column has the name; that case is
	 * stored as -1, and the column is then filled with empty values.
	 */
	private int[] resolveColumnIndices(ResultSet rs) {
		int[] retval = new int[this.readColumns.length];
		for (int i = 0; i < this.readColumns.length; i++) {
			try {
				retval[i] = rs.findColumn(this.readColumns[i].getColumnName()) - 1;
			} catch (SQLException ex) {
				retval[i] = -1;
			}
		}
		return retval;
	}

	/**
	 * Transient, so after deserialization the data source is looked up again on the next
	 * connection request.
	 */
	private transient DataSource connectionPoolDataSource;

	/**
	 * The data source is looked up once by dataSourceName and cached; each call takes a new
	 * connection from it that the caller must close.
	 */
	Connection getSqlConnection() throws Exception {
		if (this.connectionPoolDataSource == null) {
			this.connectionPoolDataSource = DataSourceManager.getInstance(this.getDesign()).getDataSource(
					this.dataSourceName);
		}
		return this.connectionPoolDataSource.getConnection();
	}

	transient IMessageWithVariables messageWithVariables;

	/**
	 * The query is parsed and resolved against the design on the first call only; later calls
	 * reuse the cached object.
	 */
	public String getProcessedSqlQuery() {
		Design design = this.getDesign();
		if (this.messageWithVariables == null) {
			this.messageWithVariables = IMessageWithVariables.create(this.sqlQuery);
			this.messageWithVariables.resolve(design);
		}
		return this.messageWithVariables.getResolvedMessage();
	}

	@Override
	public void designComponentNameChanged(String oldName, String newName) {
		setSqlQuery(IMessageWithVariables.updateComponentName(this.sqlQuery, oldName, newName));
	}

	private String sqlQuery = "";

	public String getSqlQuery() {
		return this.sqlQuery;
	}

	public void setSqlQuery(String sqlQuery) {
		this.sqlQuery = sqlQuery;
	}

	private SqlColumn[] readColumns = new SqlColumn[0];

	public SqlColumn[] getReadColumns() {
		return this.readColumns;
	}

	/**
	 * The variable list follows the columns, so it is rebuilt here.
	 */
	public void setReadColumns(SqlColumn[] readColumn) {
		this.readColumns = readColumn;
		this.updateDesignVariables();
	}

	private boolean resultAsArray = false;

	private String limitNumberOfRows;

	private String dataSourceName;

	public boolean isResultAsArray() {
		return resultAsArray;
	}

	public String getLimitNumberOfRows() {
		return this.limitNumberOfRows;
	}

	public void setLimitNumberOfRows(String limitNumberOfRows) {
		this.limitNumberOfRows = limitNumberOfRows;
	}

	/**
	 * Switching mode changes the variable layout, so it is rebuilt.
	 */
	public void setResultAsArray(boolean resultAsArray) {
		this.resultAsArray = resultAsArray;
		this.updateDesignVariables();
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	/**
	 * Variables are built in the order triggerIn indexes them: one per read column, numeric for
	 * variable type 1 and string otherwise, then in row mode ColumnValues sized to the numeric
	 * column count, and last ArraySize or RowIndex. With null columns only the last variable is
	 * created.
	 */
	public void updateDesignVariables() {
		ArrayList<DesignVariable> vars = new ArrayList<DesignVariable>();
		if (this.readColumns != null) {
			if (this.resultAsArray) {
				for (SqlColumn col : this.readColumns) {
					if (col.getVariableType() == 1) {
						vars.add(new NumberArrayVariable(this, col.getVariableName(), col.getVariableName(), new double[0]));
					} else {
						vars.add(new StringArrayVariable(this, col.getVariableName(), col.getVariableName(), new String[0]));
					}
				}
			} else {
				int numDoubleCols=0;
				for (SqlColumn col : this.readColumns) {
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
		if (this.resultAsArray) {
			vars.add(new NumberVariable(this, "ArraySize", "Result array size", 0));
		} else {
			vars.add(new NumberVariable(this, "RowIndex", "Current Row Iteration Index", 0));
		}
		this.setDesignVariables(vars.toArray(new DesignVariable[vars.size()]));

	}

	public void postPropertiesUpdate() {
		this.updateDesignVariables();
	}

	public boolean isConfigured() {
		// The query is parsed fresh on each call, independent of the cached resolved query.
		return IMessageWithVariables.create(this.sqlQuery).validateMessage(this.getDesign());
	}

	@Override
	public String[] getSearchKeywords() {
		// Column names, variable names and the full query text are added after the inherited
		// keywords.
		ArrayList<String> keywords = new ArrayList<String>();
		Collections.addAll(keywords, super.getSearchKeywords());
		if (this.readColumns != null) {
			for (SqlColumn col : this.readColumns) {
				keywords.add(col.getColumnName());
				keywords.add(col.getVariableName());
			}
		}
		keywords.add(this.sqlQuery);
		return keywords.toArray(new String[keywords.size()]);
	}

	transient IResolvedNumberVariable[] resolvedFilterValues;

	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		// The cast assumes other is a SqlCustom; columns are compared element by element, then
		// query text, array mode and data source name.
		SqlCustom oth = (SqlCustom) other;
		if (!TextUtils.deepEquals(this.readColumns, oth.readColumns)) {
			return false;
		}
		if (!TextUtils.equals(this.sqlQuery, oth.sqlQuery))
			return false;

		if (this.resultAsArray != oth.resultAsArray)
			return false;
		if (!TextUtils.equals(this.dataSourceName, oth.dataSourceName))
			return false;
		return super.hasSameConfiguration(other);
	}
}
