/*
 * Maps one SQL column or statement parameter to a design variable and binds that variable's
 * current value into a PreparedStatement. The SQL type name decides both the variable kind (2 for
 * string types, 1 otherwise, set by setSqlDataType and readResolve) and which JDBC setter
 * setStatementParameterValue uses. resolveVariable must run before any value is bound, because the
 * private getters read the transient resolved variables it fills. resolveNulLReplacementVariable
 * likewise fills the variables read by the two getNullReplacement methods. Transient fields come
 * back null after deserialization, so both resolutions have to run again on a loaded column.
 */
package com.norsavia.components.sqlread;

import com.norsavia.common.Data;
import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.GriffinLogger;

import java.io.Serializable;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class SqlColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    String columnName;
    /** Legacy JDBC type code from older saved designs; converted to sqlDataType by readResolve. */
    @Deprecated
    int columnSqlType;
    /**
     * SQL type name such as "FLOAT"; getJdbcType converts it to a java.sql.Types code through
     * SqlTypes on every call.
     */
    String sqlDataType;
    String variableName;
    /**
     * The initializer does not run when a Serializable object is deserialized, so a stream without
     * this field leaves it 0, which readResolve then repairs.
     */
    private int variableType = 1;

    public SqlColumn() {
        columnName = "";
        variableName = "";
        sqlDataType = "";
    }

    /**
     * Copies only the persisted fields; the transient resolved variables stay null, so the copy
     * must be resolved on its own before it can bind values.
     */
    public SqlColumn(SqlColumn col)
    {
        this.columnName = col.columnName;
        this.columnSqlType = col.columnSqlType;
        this.sqlDataType = col.sqlDataType;
        this.variableName = col.variableName;
        this.variableType = col.variableType;
        this.replaceNull = col.replaceNull;
        this.nullReplacementValue = col.nullReplacementValue;

    }


    /**
     * Goes through setSqlDataType so that variableType is derived from the type name rather than
     * left at its default.
     */
    public SqlColumn(String columnName, String sqlType) {
        this.columnName = columnName;
        setSqlDataType(sqlType);
    }

    /** Migrate saved designs: legacy int 'columnSqlType' -> String sqlDataType. Runs once per deserialised column. */
    private Object readResolve() {
        // A null type name means the stream carried only the legacy int code, which is converted
        // here.
        if (sqlDataType == null) {
            try {
                sqlDataType = SqlTypes.getSqlTypeName(columnSqlType);
            } catch (Exception ex) {
                sqlDataType = "FLOAT"; // fallback when the legacy type code cannot be converted
            }
        }
        // Zero is only reachable through deserialization of a stream lacking variableType, since
        // every constructor and setter path leaves 1 or 2.
        if (variableType == 0) {
            if (SqlTypes.isStringType(sqlDataType)) {
                variableType = 2;
            } else {
                variableType = 1;
            }
        }
        return this;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getJdbcType() {
        return SqlTypes.getJdbcType(sqlDataType);
    }

    public boolean isStringType() {
        return SqlTypes.isStringType(this.sqlDataType);
    }

    public String getSqlDataType() {
        return sqlDataType;
    }

    public void setSqlDataType(String sqlDataType) {
        this.sqlDataType = sqlDataType;
        // Overwrites any variableType set earlier, so call setVariableType after this if a
        // different kind is wanted.
        if (SqlTypes.isStringType(sqlDataType)) {
            setVariableType(2);
        } else {
            setVariableType(1);
        }
    }

    public String getVariableName() {
        return variableName;
    }

    public void setVariableName(String columnValue) {
        this.variableName = columnValue;

    }


    public int getVariableType() {
        return variableType;
    }

    public void setVariableType(int variableType) {
        this.variableType = variableType;
    }

    private boolean replaceNull = false;
    private String nullReplacementValue;
    /**
     * Resolved handles are cached here and never serialized; exactly one of the pair is normally
     * non-null after resolution.
     */
    private transient IResolvedNumberVariable resolvedNumberVariable;
    private transient IResolvedStringVariable resolvedStringVariable;
    private transient IResolvedNumberVariable resolvedNumberNullVariable;
    private transient IResolvedStringVariable resolvedStringNullVariable;

    public boolean isReplaceNull() {
        return replaceNull;
    }

    public void setReplaceNull(boolean replaceNull) {
        this.replaceNull = replaceNull;
    }

    public String getNullReplacementValue() {
        return nullReplacementValue;
    }

    public void setNullReplacementValue(String nullReplacementValue) {
        this.nullReplacementValue = nullReplacementValue;
    }

    public void resolveVariable(Design design) throws Exception {
        // Runs only once: after either variable is resolved, later changes to variableName are not
        // picked up. A name the design accepts as a number is resolved as a number, anything else
        // as a string.
        if (resolvedNumberVariable == null && resolvedStringVariable == null) {
            if (design.isValidNumberVariable(variableName)) {
                resolvedNumberVariable = design.resolveNumberVariable(variableName);
            } else {
                resolvedStringVariable = design.resolveStringVariable(variableName);
            }
        }
    }

    public void resolveNulLReplacementVariable(Design design) throws Exception {
        // Does nothing unless replacement is enabled, a replacement name is set and neither
        // replacement variable is resolved yet.
        if (isReplaceNull()
                && nullReplacementValue != null
                && resolvedNumberNullVariable == null
                && resolvedStringNullVariable == null) {
            try {
                // The column's own type, not the replacement variable, decides whether a string or
                // number variable is resolved.
                if (isStringType()) {
                    resolvedStringNullVariable = design.resolveStringVariable(nullReplacementValue);
                } else {
                    resolvedNumberNullVariable = design.resolveNumberVariable(nullReplacementValue);
                }
            } catch (Exception ex) {
                // Failures are only logged, leaving both replacement variables null, so the later
                // getter for this column throws a NullPointerException.
                GriffinLogger.error("SQLColumn: Error resolving null variable " + nullReplacementValue);
            }
        }
    }

    public Data getNullReplacementNumber() throws Exception {
        // Requires a successful resolveNulLReplacementVariable on a non-string column; otherwise
        // the field is null.
        return resolvedNumberNullVariable.getNumberValue();
    }

    public String getNullReplacementString() throws Exception {
        return resolvedStringNullVariable.getStringValue();
    }

    public void designComponentNameChanged(String oldName, String newName) {
        this.variableName = VariableUtilities.updateVariableComponentName(variableName, oldName, newName);
    }

    private boolean getBooleanValue() throws Exception {
        if (resolvedNumberVariable != null) {
            // Number variables convert through their digital value; string variables are matched
            // case-insensitively below.
            return resolvedNumberVariable.getNumberValue().getDigtialValue();
        } else {
            String strVal = resolvedStringVariable.getStringValue().toLowerCase();
            switch (strVal) {
                case "true":
                    return true;
                case "false":
                    return false;
                default:
                    // Try to coerce to digital if a numeric 1 or 0 was written to the string
                    try {
                        // Numeric text is truncated toward zero: "2" gives true, "0.7" gives 0 and
                        // so false, and text such as "yes" fails parsing and gives false.
                        double val = Double.parseDouble(strVal);
                        int ival = (int) val;
                        return ival == 0 ? false : true;
                    } catch (NumberFormatException ex) {
                        return false;
                    }

            }
        }
    }

    private long getLongValue() throws Exception {
        if (resolvedNumberVariable != null) {
            return resolvedNumberVariable.getNumberValue().getLongValue();
        } else {
            // String variables must hold a plain integer; "1.5" throws NumberFormatException here.
            return Long.parseLong(resolvedStringVariable.getStringValue());
        }
    }

    private double getDoubleValue() throws Exception {
        if (resolvedNumberVariable != null) {
            return resolvedNumberVariable.getNumberValue().getDoubleValue();
        } else {
            return Double.parseDouble(resolvedStringVariable.getStringValue());
        }
    }

    private int getIntValue() throws Exception {
        if (resolvedNumberVariable != null) {
            return resolvedNumberVariable.getNumberValue().getIntValue();
        } else {
            return Integer.parseInt(resolvedStringVariable.getStringValue());
        }
    }

    private String getStringValue() throws Exception {
        if (resolvedNumberVariable != null) {
            // A number variable becomes a one-character string using its int value as a UTF-16
            // code, so 65 yields "A".
            char[] strval = new char[1];
            strval[0] = (char)resolvedNumberVariable.getNumberValue().getIntValue();
            return new String(strval);
        } else {
            return resolvedStringVariable.getStringValue();
        }
    }

    /***
     * Sets the value of a PreparedStatement parameter to a calculated Data Type.
     * The setter matching the column's JDBC type is selected automatically.
     * @param sqlStatement : Statement where the parameter is inserted.
     * @param parameterIndex : Index of the Parameter in a 0 based list.
     * @throws Exception
     */
    public void setStatementParameterValue(PreparedStatement sqlStatement, int parameterIndex) throws Exception {
        // Uses database type 1, which binds BIT through setBoolean.
        setStatementParameterValue(sqlStatement, parameterIndex, 1);
    }

    /***
     * Database-type-aware overload. For database type 2, BIT parameters are
     * bound as "1"/"0" with target type Types.OTHER; all other types are bound
     * the same way for every database type.
     */
    public void setStatementParameterValue(PreparedStatement sqlStatement, int parameterIndex, int databaseType) throws Exception {

        // JDBC parameter indexes start at 1, so each setter below adds 1 to the zero-based
        // parameterIndex.
        int jdbcType = getJdbcType();
        switch (jdbcType) {
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR: {
                sqlStatement.setString(parameterIndex + 1, getStringValue());
                break;
            }
            case Types.BIT:
                if (databaseType == 2) {
                    // For database type 2 a BIT is sent as the text "1" or "0" with target type
                    // OTHER, leaving the conversion to the driver.
                    sqlStatement.setObject(parameterIndex + 1, getBooleanValue() ? "1" : "0", Types.OTHER);
                    break;
                }
                // otherwise bound like BOOLEAN
            case Types.BOOLEAN: {
                sqlStatement.setBoolean(parameterIndex + 1, getBooleanValue());
                break;
            }
            case Types.TINYINT: {
                // The narrowing cast keeps the low 8 bits, so 300 becomes 44 and 200 becomes -56.
                byte btVal = (byte) getIntValue();
                sqlStatement.setByte(parameterIndex + 1, btVal);
                break;
            }
            case Types.BIGINT: {
                sqlStatement.setLong(parameterIndex + 1, getLongValue());
                break;
            }
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.NUMERIC: {
                sqlStatement.setDouble(parameterIndex + 1, getDoubleValue());
                break;
            }
            case Types.INTEGER: {
                sqlStatement.setInt(parameterIndex + 1, getIntValue());
                break;
            }
            case Types.SMALLINT: {
                // Same narrowing for 16 bits: 40000 becomes -25536.
                short shtVal = (short) getIntValue();
                sqlStatement.setShort(parameterIndex + 1, shtVal);
                break;
            }
            case Types.REAL: {
                sqlStatement.setFloat(parameterIndex + 1, (float) getDoubleValue());
                break;
            }
            case Types.DATE: {
                // The long value is taken as milliseconds since the epoch for DATE, TIME and
                // TIMESTAMP alike.
                sqlStatement.setDate(parameterIndex + 1, new Date(getLongValue()));
                break;
            }
            case Types.TIME: {
                sqlStatement.setTime(parameterIndex + 1, new Time(getLongValue()));
                break;
            }
            case Types.TIMESTAMP: {
                sqlStatement.setTimestamp(parameterIndex + 1, new Timestamp(getLongValue()));
                break;
            }
            default:
                // Any JDBC type not listed above, such as BLOB, fails here instead of being bound.
                throw new UnsupportedOperationException("SQL Data type unsupported");

        }
    }
}
