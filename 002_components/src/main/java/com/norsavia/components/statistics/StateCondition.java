/*
 * Represents one comparison whose left side is a number passed in at evaluation time and whose
 * right side is the text of a design variable. evaluate resolves that text through the Design to a
 * double on each call and passes both values to the DoubleMath method matching the ConditionType.
 * The text can be rewritten when a component is renamed. Two conditions are equal when their type
 * and text match.
 */
package com.norsavia.components.statistics;

import com.norsavia.design.Design;
import com.norsavia.design.utils.VariableUtilities;
import com.norsavia.utils.DoubleMath;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

/**
 * A single condition comparing a value against a design number variable.
 */
public class StateCondition implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    public static enum ConditionType
    {
        GREATER_THAN, LESS_THAN, EQUAL_TO, NOT_EQUAL_TO, GREATER_THAN_OR_EQUAL_TO, LESS_THAN_OR_EQUAL_TO, BITWISE_AND, BITWISE_OR;
               
        /**
         * Swing combos and tables render values through toString, so these labels are what users
         * see for the constants.
         */
        @Override
        public String toString()
        {
            switch (this)
            {
                case GREATER_THAN: return "Greater than";
                case LESS_THAN: return "Less than";
                case EQUAL_TO: return "Equal to";
                case NOT_EQUAL_TO: return "Not Equal to";
                case GREATER_THAN_OR_EQUAL_TO: return "Greater or Equal To";
                case LESS_THAN_OR_EQUAL_TO: return "Less or Equal To";
                case BITWISE_AND: return "Bitwise AND not zero";
                case BITWISE_OR: return "Bitwise OR not zero";
                default: return "ERROR";
            }
        }
    }
    
    public StateCondition()
    {
    }

    public StateCondition(ConditionType type, String rightHandValue)
    {
        this.type = type;
        this.rightHandValue = rightHandValue;
    }

    /**
     * The field defaults give a no-argument instance EQUAL_TO and empty right-hand text.
     */
    protected ConditionType type = ConditionType.EQUAL_TO;

    public ConditionType getType()
    {
        return type;
    }

    public void setType(ConditionType type)
    {
        this.type = type;
    }
    
    
    protected String rightHandValue = "";

    public String getRightHandValue()
    {
        return rightHandValue;
    }

    public void setRightHandValue(String rightHandValue)
    {
        this.rightHandValue = rightHandValue;
    }
    
    public boolean evaluate(Design design, double leftHandValue) throws Exception
    {
        // The right-hand variable is looked up on every evaluation, so its current value is used,
        // and any exception from the lookup propagates to the caller.
        double rightDoubleValue = design.getNumberVariableValue(rightHandValue).getDoubleValue();

        switch (type)
        {
            case GREATER_THAN: return DoubleMath.GreaterThan(leftHandValue, rightDoubleValue);
            case LESS_THAN: return DoubleMath.LessThan(leftHandValue, rightDoubleValue);
            case EQUAL_TO: return DoubleMath.EqualTo(leftHandValue, rightDoubleValue);
            case NOT_EQUAL_TO: return DoubleMath.NotEqualTo(leftHandValue, rightDoubleValue);
            case GREATER_THAN_OR_EQUAL_TO: return DoubleMath.GreaterOrEqualTo(leftHandValue, rightDoubleValue);
            case LESS_THAN_OR_EQUAL_TO: return DoubleMath.LessOrEqualTo(leftHandValue, rightDoubleValue);
            case BITWISE_AND: return DoubleMath.BitwiseAnd(leftHandValue, rightDoubleValue);
            case BITWISE_OR: return DoubleMath.BitwiseOr(leftHandValue, rightDoubleValue);
        }
        
        // Reached only by a ConditionType value without a case above; all eight current constants
        // return earlier.
        throw new Exception ("Unknown condition type" + type);
    }    
    
    public boolean isConfigured(Design design)
    {
        // Only a scalar number variable counts here; a number array reference, which the
        // customizer's table also accepts, makes this return false.
        return design.isValidNumberVariable(rightHandValue);
    }
    
    public void designComponentNameChanged(String oldName, String newName)
    {
        // The stored text is replaced by whatever VariableUtilities returns for the old and new
        // component names.
        rightHandValue = VariableUtilities.updateVariableComponentName(rightHandValue, oldName, newName);
    }
    
    @Override
    public boolean equals(Object obj)
    {
    	if (!(obj instanceof StateCondition)) return false;
    	
    	StateCondition oth = (StateCondition) obj;
    	
    	// type is compared by identity, which is enough for enum constants.
    	return TextUtils.equals(rightHandValue, oth.rightHandValue) && type == oth.type;
    }
}
