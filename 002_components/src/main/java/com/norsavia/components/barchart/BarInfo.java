/*
 * Describes one bar as a serializable value: display name, data variable, colour (red by default)
 * and axis index. The copy constructor, equals, hashCode and compareTo all work over these same
 * four fields. compareTo orders by name, then variable, then colour's RGB value, then axis index,
 * with a null name or variable sorting before a non-null one.
 */
package com.norsavia.components.barchart;

import java.awt.Color;
import java.io.Serializable;
import java.util.Objects;

public class BarInfo implements Serializable, Comparable<BarInfo>
{
    private static final long serialVersionUID = 1L;

    public BarInfo()
    {
    }
    
    public BarInfo(String name, String variable)
    {
        this.name = name;
        this.variable = variable;
    }
    
    /**
     * The copy carries over all four fields, so it is equal to its source.
     */
    public BarInfo(BarInfo from)
    {
        this.name = from.name;
        this.variable = from.variable;
        this.color = from.color;
        this.axisIndex = from.axisIndex;
    }

    private String name = "";

    public String getName()
    {
        return name;
    }
    public void setName(String Name)
    {
        name = Name;
    }

    private String variable = "";

    public String getVariable()
    {
        return variable;
    }

    public void setVariable(String variable)
    {
        this.variable = variable;
    }

    private Color color = Color.red;

    public Color getColor()
    {
        return color;
    }

    public void setColor(Color color)
    {
        this.color = color;
    }
    
    private int axisIndex = 0;

    /**
     * Axis index to which this bar is assigned.
     * 
     * @return 
     */
    public int getAxisIndex()
    {
        return axisIndex;
    }

    /**
     * Axis index to which this bar is assigned.
     * 
     * @param axisIndex 
     */
    public void setAxisIndex(int axisIndex)
    {
        this.axisIndex = axisIndex;
    }

    @Override
    public boolean equals(Object obj)
    {
        // When this object's name or variable is null, that field is not compared. For example, a
        // null name equals "A" if the other fields match.
        if(obj instanceof BarInfo)
        {
            BarInfo oth = (BarInfo)obj;
            if(name != null && !name.equals(oth.name))
            {
                return false;
            }
            if(variable != null && !variable.equals(oth.variable))
            {
                return false;
            }
            if(!color.equals(oth.color))
            {
                return false;
            }
            if(axisIndex != oth.axisIndex)
            {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        int hash = 7;
        // Objects.hashCode gives 0 for null fields, so null name or variable does not throw here.
        hash = 89 * hash + Objects.hashCode(this.name);
        hash = 89 * hash + Objects.hashCode(this.variable);
        hash = 89 * hash + Objects.hashCode(this.color);
        hash = 89 * hash + this.axisIndex;
        return hash;
    }

    @Override
    public int compareTo(BarInfo o)
    {
        // Fields are compared in order, and the first difference decides. For example, names "A"
        // and "B" return a negative value before variables are looked at.
        int retval = 0;
        if(name != null && o.name != null)
        {
            retval = name.compareTo(o.name);
        }
        else if(name != null || o.name != null)
        {
            // Only one name is null here. The non-null side sorts after, so a null name gives -1.
            retval = name != null ? 1 : -1;
        }
        if(retval != 0)
        {
            return retval;
        }
        if(variable != null && o.variable != null)
        {
            retval = variable.compareTo(o.variable);
        }
        else if(variable != null || o.variable != null)
        {
            retval = variable != null ? 1 : -1;
        }
        if(retval != 0)
        {
            return retval;
        }
        if(!color.equals(o.color))
        {
            // Differing colours are ordered by the packed int from getRGB.
            retval = Integer.compare(color.getRGB(), o.color.getRGB());
        }
        if(retval != 0)
        {
            return retval;
        }
        
        // Axis index is compared last, so two bars with equal name, variable and colour order by
        // axis index alone.
        retval = Integer.compare(axisIndex, o.axisIndex);
        return retval;
    }
}
