/*
 * One row of a subscription config: a JSON field name mapped to a variable name and a type index.
 * The copy constructor lets the editor's table model work on copies of a config's fields.
 */
package com.norsavia.components.mqttsubscribe;

import java.io.Serializable;

public class JsonField implements Serializable
{
    private static final long serialVersionUID = 1L;
    
    public JsonField(String field,String varName,int varType){
        jsonField       = field;
        variableName    = varName;
        variableType    = varType;
    }
    
    public JsonField(JsonField from)
    {
        jsonField    = from.jsonField;
        variableName = from.variableName;
        variableType = from.variableType;
    }
    
    /**
     * Field initializers run before the constructor bodies, so constructor arguments always
     * replace these defaults.
     */
    public String jsonField     = "";
    /**
     * The editor rejects type 0, and type 1 is also what a row appended at the bottom starts with.
     */
    public int variableType     = 1;
    public String variableName  = "";
    
}
