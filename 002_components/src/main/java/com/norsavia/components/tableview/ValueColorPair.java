/*
 * Pairs a threshold value, either numeric or textual, with a color for value-based cell
 * backgrounds, and converts it to and from a "value:rgb" text form. Pairs order by their numeric
 * value through compareTo, while equality also compares color and string value.
 */
package com.norsavia.components.tableview;

import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.text.TextUtils;

import java.awt.Color;
import java.io.Serializable;

public class ValueColorPair implements Serializable, Comparable {
    private static final long serialVersionUID = -1756533174318748928L;
    
    public ValueColorPair() {
    }
    
    public ValueColorPair(double value, Color color) {
        this.value = value;
        this.color = color;
    }
    
    public ValueColorPair(String strValue, Color color) {
    	this.stringValue = strValue;
    	this.color = color;
    }

    public ValueColorPair(ValueColorPair pair) {
        this.value = pair.value;
        this.stringValue = pair.stringValue;
        this.color = pair.color;
    }
    
    protected double value = 0.0;

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
    
    /**
     * Non-blank text here makes toString write the text instead of the number.
     */
    private String stringValue = "";

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	protected Color color = Color.white;

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    @Override
    public int compareTo(Object obj) {
        if (obj instanceof ValueColorPair) {
            // The difference is scaled by 100000 and truncated to int: 2.0 against 1.0 gives
            // 100000, while differences below 0.00001 compare as equal. The string value plays no
            // part, and objects of other types compare as 0.
            return (int)((this.value - ((ValueColorPair)obj).value) * 100000.0);
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ValueColorPair)) {
            return false;
        }
        
        ValueColorPair oth = (ValueColorPair)obj;
        
        return (this.value == oth.value) && this.color.equals(oth.color) && TextUtils.equals(stringValue,oth.stringValue);
    }
    
    @Override
    public String toString() {
        if ((stringValue != null) && (!stringValue.trim().isEmpty())){
        	// getRGB packs alpha, red, green and blue into one int, so a white text pair writes as
        	// "High:-1".
        	return this.stringValue.trim() + ":" + String.valueOf(this.color.getRGB());
        } else {
        	return TextUtils.FormatDouble(this.value) + ":" + String.valueOf(this.color.getRGB());
        }
    }
    
    
    /**
     * Accepts exactly two colon-separated tokens, so text containing a further colon is rejected.
     * If the first token does not parse as a number, a string pair is built instead. Passing true
     * to the Color constructor keeps the alpha from the packed int.
     */
    public static ValueColorPair fromString(String pairText) throws InvalidArgumentException {
        String[] toks = pairText.split(":");
        if (toks.length == 2) {
        	try{
        		return new ValueColorPair(TextUtils.toDouble(toks[0]), new Color(Integer.parseInt(toks[1]), true));
        	} catch(Exception ex) {
        		return new ValueColorPair(toks[0], new Color(Integer.parseInt(toks[1]), true));
        	}
            
        } else {
            throw new InvalidArgumentException("Invalid ValueColorPair string");
        }
    }

}
