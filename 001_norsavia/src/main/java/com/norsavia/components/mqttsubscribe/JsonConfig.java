/*
 * Holds one subscription setup, a topic plus an array of JSON field-to-variable mappings, in
 * serializable form. isValid checks the setup is usable, and getKeywords flattens the same data
 * into a plain string list.
 */
package com.norsavia.components.mqttsubscribe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JsonConfig implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String subscribeTopic = "";
    private JsonField[] jsonFields;
    
    public JsonConfig(){}
    
    public String getSubscribeTopic()
    {
        return subscribeTopic;
    }

    public void setSubscribeTopic(String subscribeTopic)
    {
        this.subscribeTopic = subscribeTopic;
    }

    public JsonField[] getJsonFields()
    {
        return jsonFields;
    }

    public void setJsonFields(JsonField[] jsonFields)
    {
        this.jsonFields = jsonFields;
    }

    public boolean isValid()
    {
          // A blank topic, a null array or an empty array each fail.
          return !subscribeTopic.trim().isEmpty() && jsonFields != null && jsonFields.length > 0;
    }
    
    public List<String> getKeywords()
    {
        // The list holds the topic when it is non-empty, then each field's JSON name and variable
        // name; a set topic with two fields gives five entries, and duplicates are kept.
        ArrayList<String> retval = new ArrayList<>();
        if(!subscribeTopic.isEmpty())
            retval.add(subscribeTopic);
        if(jsonFields != null)
        {
            for(JsonField field : jsonFields)
            {
                retval.add(field.jsonField);
                retval.add(field.variableName);
            }
        }
        return retval;
    }
}
