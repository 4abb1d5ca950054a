/*
 * Holds a user-written WHERE condition containing variable references, together with the SqlColumn
 * parameters that belong to it. getWhereClause turns the text into a parameterized SQL fragment
 * and caches the parsed form. Renaming a design component rewrites both the condition text and
 * every parameter column.
 */
package com.norsavia.components.sqlread;

import com.norsavia.design.Design;
import com.norsavia.design.utils.IMessageWithVariables;

import java.io.Serializable;

public class SqlFilterCondition implements Serializable {

    private static final long serialVersionUID = 1L;
    
    String condition;
    private transient IMessageWithVariables msgWithVars;
    
    public SqlFilterCondition() {
        condition = "";
    }
    
    /**
     * @return the condition
     */
    public String getCondition() {
        return condition;
    }

    /**
     * @param condition the condition to set
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }
    
    public String getWhereClause(Design design) {
        // A blank condition yields an empty string, so callers can append the result
        // unconditionally.
        if (condition.trim().equals("")) {
            return "";
        }
        
        // The parsed message is built and resolved only on the first call; later setCondition
        // calls or a different design do not refresh it. Newlines become spaces before parsing.
        if (msgWithVars == null) {
            msgWithVars = IMessageWithVariables.create(condition.replace('\n', ' '));
            msgWithVars.resolve(design);
        }
        
        return " WHERE " + msgWithVars.getSqlParameterizedString();
    }
    
    private SqlColumn[] filterParameters = new SqlColumn[] {};
    
    public void setParameters(SqlColumn[] parameters)
    {
        this.filterParameters = parameters;
    }
    
    public SqlColumn[] getParameters()
    {
        return this.filterParameters;
    }
    
    public String[] getKeywords() {
        // Parses the condition afresh on each call rather than using the cached message.
        return IMessageWithVariables.create(condition).getKeywords();
    }
    
    public boolean validate(Design design) {
        return IMessageWithVariables.create(condition).validateMessage(design);
    }
    
    public void designComponentNameChanged(String oldName, String newName)
    {
        this.condition = IMessageWithVariables.updateComponentName(this.condition, oldName, newName);
        // The guard is needed because setParameters accepts a null array.
        if (filterParameters != null)
        {
            for (SqlColumn col: filterParameters)
            {
                col.designComponentNameChanged(oldName, newName);
            }
        }
    }

}
