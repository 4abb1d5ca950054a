package com.norsavia.components.mixedmatrix;

import com.norsavia.common.Data;
import com.norsavia.design.variables.IResolvedMultidimensionalDataVariable;

import org.json.JSONArray;

/**
 * Implements the {@code @link
 * com.norsavia.design.variables.IResolvedMultidimensionalDataVariable}
 * interface for internal mixed matrix columns.
 */
public class ResolvedMultidimensionalDataVariable implements IResolvedMultidimensionalDataVariable {

    /**
     * Stores the name of the variable.
     */
    String name;
    MixedMatrix matrix;

    /**
     * Creates a new {@code ResolvedMultidimensionalDataVariable} linked to a
     * Multidimensional data variable.
     *
     * @param variable name
     * @param matrix matrix
     */
    public ResolvedMultidimensionalDataVariable(String variable, MixedMatrix matrix) {
        this.name = variable;
        this.matrix = matrix;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Conditionally performs any checks to see if this resolved instance is
     * still valid (i.e. the variable to which it was resolved still exists and
     * can be resolved to the existing type). Normally, the only invalidations
     * occur at startup if custom code changes a variable they shouldn't or
     * design non-runtime properties are changed such as component names, etc.
     *
     * @return always true
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JSONArray getJSONData() throws Exception {
        // There is one inner array per column, in the order getColumns returns them, so
        // setJSONData can match columns by position.
        JSONArray retval = new JSONArray();
        for (MixedMatrixColumn col : matrix.getColumns()) {
            // Columns of type 3 are emitted through getValue. All other column types are emitted
            // as doubles.
            if (col.getColumnType() != 3) {
                JSONArray colData = new JSONArray();
                for (Data data : col.getColumnData() != null ? col.getColumnData() : new Data[0]) {
                    // Entries marked bad are written as -99999.0 instead of their double value.
                    // JSONArray.put(double) throws JSONException for NaN or infinite values.
                    if (data.isBad()) {
                        colData.put(-99999.0);
                    } else {
                        colData.put(data.getDoubleValue());
                    }
                }
                retval.put(colData);
            } else {
                JSONArray colData = new JSONArray();
                for (Data data : col.getColumnData() != null ? col.getColumnData() : new Data[0]) {
                    colData.put(data.getValue());
                }
                retval.put(colData);
            }
        }
        return retval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setJSONData(JSONArray value) throws Exception {
        int idx = 0;
        // Every entry created in this call shares this one timestamp.
        long timestamp = System.currentTimeMillis();
        for (MixedMatrixColumn col : matrix.getColumns()) {
            // Columns and array entries are paired by index. An array with fewer entries than
            // columns makes get throw JSONException, and extra entries are ignored.
            Object colVal = value.get(idx);
            // A non-array entry leaves that column unchanged, but idx still advances below.
            if (colVal instanceof JSONArray colArrVal) {
                if (col.getColumnType() == 3) {
                    Data[] colData = new Data[colArrVal.length()];
                    for (int i = 0; i < colArrVal.length(); i++) {
                        // Each element is stored through toString with status 0, so numbers arrive
                        // here as their text form.
                        colData[i] = new Data(timestamp, (byte) 2, colArrVal.get(i).toString(), 0);
                    }
                    col.setColumnData(colData);
                } else {
                    Data[] colData = new Data[colArrVal.length()];
                    for (int i = 0; i < colArrVal.length(); i++) {
                        // JSON null entries become -99999.0 with status 2. getDouble throws on
                        // non-numeric text.
                        if (colArrVal.isNull(i)) {
                            colData[i] = new Data(timestamp, -99999.0, 2);
                        } else {
                            colData[i] = new Data(timestamp, colArrVal.getDouble(i), 0);
                        }
                    }
                    col.setColumnData(colData);
                }
            }
            idx++;
        }
        matrix.setValueModified(true);
    }
}
