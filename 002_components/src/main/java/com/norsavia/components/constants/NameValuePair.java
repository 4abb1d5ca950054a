package com.norsavia.components.constants;

import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

/**
 * A constant's name and its value as text: a number, or a reference to another variable. Used by
 * Constants and StringConstants.
 */
public class NameValuePair implements Serializable
{
    private static final long serialVersionUID = 1L;

    String name;
    // Constants renames references in place through this field.
    String valueString;

    public NameValuePair()
    {
    }

    public NameValuePair(final NameValuePair other)
    {
        name = other.name;
        valueString = other.valueString;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getValueString()
    {
        return valueString;
    }

    public void setValueString(final String valueString)
    {
        this.valueString = valueString;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof NameValuePair)) { return false; }
        final NameValuePair oth = (NameValuePair) obj;
        return TextUtils.equals(name, oth.name) && TextUtils.equals(valueString, oth.valueString);
    }
}
