/*
 * Provides a design component that, when its input trigger fires, produces a point in time and
 * publishes its parts as ten output design variables. The time comes from the clock at trigger
 * time, from a number variable read as seconds since 1970, or from a string variable parsed with
 * the configured SimpleDateFormat pattern. triggerIn fills a GregorianCalendar, writes its fields
 * by fixed index into the variables built by updateDesignVariables, then fires Continue; any
 * exception fires Error instead. readResolve restores defaults after deserialization.
 */
package com.norsavia.components.datetime;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.StringVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;
import com.norsavia.design.variables.IResolvedNumberVariable;
import com.norsavia.design.variables.IResolvedStringVariable;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTime extends AbstractGAppBean implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * These are transient, so they are null after deserialization and are rebuilt lazily on the
	 * next trigger; once set, every later trigger of this instance reuses them.
	 */
	private transient IResolvedStringVariable resolvedStringToConvert;	
	private transient SimpleDateFormat dateFormatter;
	private transient IResolvedNumberVariable resolvedTotalSeconds;
	
	public static enum OperationType
	{
	    CurrentTime("Get current time"),
	    SecondsToTime("Convert seconds since 1970 to Time"),
	    StringToTime("Convert string to time"),
	    ;

	    private final String name;


	    private OperationType(String s) {
	        name = s;
	    }

	    public String toString() {
	       return this.name;
	    }
	}

	public DateTime() {
		super();

		TriggerInput in1 = new TriggerInput("Perform Operation", this, "triggerIn");
		TriggerOutput out1 = new TriggerOutput("Continue");
		TriggerOutput err = new TriggerOutput("Error");
		
		setTriggerInputs(new TriggerInput[] { in1 });
		setTriggerOutputs(new TriggerOutput[] { out1, err });		
		updateDesignVariables();
	}

	/**
	 * The order is a contract: triggerIn writes values by index 0 to 9, so reordering entries
	 * changes which variable receives which field. Each call replaces the variables with fresh
	 * ones holding zero or empty.
	 */
	public void updateDesignVariables() {
		setDesignVariables(new DesignVariable[] { 				
				new NumberVariable(this, "Year", "Year", 0),				
				new NumberVariable(this, "Month", "Month", 0),							
				new NumberVariable(this, "Date", "Date", 0),
                new NumberVariable(this, "DayOfWeek", "Day of Week", 0),
                new NumberVariable(this, "Hour", "Hour", 0),
                new NumberVariable(this, "Minute", "Minute", 0),
                new NumberVariable(this, "Second", "Second", 0),
                new NumberVariable(this, "SecondsSince1970", "Total Seconds Since Jan 1, 1970", 0),
                new NumberVariable(this, "MillisecondsSince1970", "Total Milliseconds Since Jan 1, 1970", 0),
                new StringVariable(this, "DateTimeString", "String representation of time", "")
		});
	}
	
    /**
     * Runs after Java deserialization. It rebuilds the variables, adds an Error output when the
     * bean has only one output, and fills operationType and dateTimeFormat when they are null.
     */
    private Object readResolve() {
		updateDesignVariables();
		if(getTriggerOutputs().length == 1)
		{
		    setTriggerOutputs(new TriggerOutput[] { getTriggerOutputs(0), new TriggerOutput("Error") });
		}
		
		if(operationType == null)
		{
		    // The deprecated flag picks the operation: true gives SecondsToTime, false gives
		    // CurrentTime.
		    operationType = (calculateTime == true ?  OperationType.SecondsToTime : OperationType.CurrentTime);
		}
		
		if(dateTimeFormat == null)
		{
		    dateTimeFormat = "MM/dd/yy HH:mm:ss";
		}
		return this;
	}
	
	/**
	 * Executes when the input trigger has been pulsed
	 */
	public void triggerIn(TriggerContext trigger) throws Exception 
	{
		try 
		{
	        // A new calendar starts at the current time in the default time zone, which is the
	        // whole result for CurrentTime.
	        GregorianCalendar cal = new GregorianCalendar();
	        
	        if(dateFormatter == null)
            {
	            // Built once from dateTimeFormat on first use, so a later change to dateTimeFormat
	            // on the same instance does not reach this formatter.
	            dateFormatter = new SimpleDateFormat(dateTimeFormat);
            }
	        
	        switch(operationType)
	        {
                case SecondsToTime:
                {
                    if(resolvedTotalSeconds == null)
                    {
                        resolvedTotalSeconds = this.getDesign().resolveNumberVariable(calculateTimeTotalSeconds);
                    }
                    
                    // Seconds are scaled to milliseconds for Date: 86400 becomes 86,400,000, which
                    // is 1970-01-02 00:00 UTC, read out below in the default time zone.
                    long totalSeconds = resolvedTotalSeconds.getNumberValue().getLongValue() * 1000;
                    cal.setTime(new Date(totalSeconds));
                    break;
                }
                case StringToTime:
                {
                    if(resolvedStringToConvert == null)
                    {
                        resolvedStringToConvert = this.getDesign().resolveStringVariable(stringToConvert);
                    }
                    
                    // Text that does not match the pattern makes parse throw ParseException, which
                    // leads to the Error output.
                    cal.setTime(dateFormatter.parse(resolvedStringToConvert.getStringValue()));
                    break;
                }
                case CurrentTime:
                default:
                {
                    // Do nothing.
                    break;
                }
	        }
	        
	       ((NumberVariable)getDesignVariables(0)).setIntValue(cal.get(Calendar.YEAR));
           ((NumberVariable)getDesignVariables(1)).setIntValue(cal.get(Calendar.MONTH) + 1);
           ((NumberVariable)getDesignVariables(2)).setIntValue(cal.get(Calendar.DAY_OF_MONTH));
           ((NumberVariable)getDesignVariables(3)).setIntValue(cal.get(Calendar.DAY_OF_WEEK));
           ((NumberVariable)getDesignVariables(4)).setIntValue(cal.get(Calendar.HOUR_OF_DAY));
           ((NumberVariable)getDesignVariables(5)).setIntValue(cal.get(Calendar.MINUTE));
           ((NumberVariable)getDesignVariables(6)).setIntValue(cal.get(Calendar.SECOND));
	       ((NumberVariable)getDesignVariables(7)).setDoubleValue(cal.getTime().getTime() / 1000.0);
	       ((NumberVariable)getDesignVariables(8)).setDoubleValue(cal.getTime().getTime());
           ((StringVariable)getDesignVariables(9)).setStringValue(dateFormatter.format(cal.getTime()));
		    // Continue fires only after all ten variables are written. Month is Calendar.MONTH
		    // plus one, so January is 1; DayOfWeek runs from 1 for Sunday to 7; SecondsSince1970
		    // keeps fractions, so 1500 ms gives 1.5.
		    getTriggerOutputs()[0].processTrigger(this, trigger);
		} 
		catch (Exception ex)
		{
		    // Every exception from resolving, parsing or writing ends here, whatever the
		    // operation, and Error fires with the same trigger context.
		    GriffinLogger.error(this.name + " :Error parsing string to time", ex);
		    getTriggerOutputs()[1].processTrigger(this, trigger);
		}
	}

	/**
	 * Returns the names this bean reads, or null when it reads none. CurrentTime and an unset
	 * operation give null, and StringToTime names its variable only when the design accepts it as
	 * a valid string variable.
	 */
	public String[] getReferencedVariables() 
	{
	    String[] refs = null;
	    if(null == operationType)
	    {
	         refs = null;
	    }
	    else
	    {
	        switch(operationType)
            {
    	        case CurrentTime:
    	        {
    	            refs = null;
    	            break;
    	        }
    	        case SecondsToTime:
    	        {
    	             refs = new String[] { calculateTimeTotalSeconds };
    	            break;
    	        }
    	        case StringToTime:
    	        {
    	            if(this.getDesign().isValidStringVariable(stringToConvert))
                    {
    	                refs = new String[] { stringToConvert };
                    }
    	            break;
    	        }
    	        default:
    	            break;
            }
	    }
	    
	    return refs;
	}

    /**
     * Only readResolve reads this, to pick an operationType when none was stored.
     */
    @Deprecated
	protected boolean calculateTime = false;
	private OperationType operationType = OperationType.CurrentTime;
    /**
     * @return the operationType
     */
    public OperationType getOperationType() {
        return operationType;
    }
    /**
     * @param operationType the operationType to set
     */
    public void setOperationType(OperationType operationType) {
        this.operationType = operationType;
    }
    
    /**
     * The pattern both parses StringToTime input and formats DateTimeString.
     */
    private String dateTimeFormat = "MM/dd/yy HH:mm:ss";
    /**
     * @return the dateTimeFormat
     */
    public String getDateTimeFormat() {
        return dateTimeFormat;
    }
    /**
     * @param dateTimeFormat the dateTimeFormat to set
     */
    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }
    
    /**
     * Holds the name of a design string variable, not the text to parse.
     */
    private String stringToConvert = "";

    /**
     * @return the stringToConvert
     */
    public String getStringToConvert() {
        return stringToConvert;
    }
    /**
     * @param stringToConvert the stringToConvert to set
     */
    public void setStringToConvert(String stringToConvert) {
        this.stringToConvert = stringToConvert;
    }
	
	protected String calculateTimeTotalSeconds = "";

	public String getCalculateTimeTotalSeconds()
	{
		return calculateTimeTotalSeconds;
	}

    public void setCalculateTimeTotalSeconds(final String calculateTimeTotalSeconds)
    {
        this.calculateTimeTotalSeconds = calculateTimeTotalSeconds;
    }

    /**
     * A blank format is never configured. SecondsToTime also needs a valid number variable name,
     * while the other operations need nothing more.
     */
    public boolean isConfigured() 
	{
	    if(dateTimeFormat.trim().isEmpty()) return false;
	    
	    if(operationType == OperationType.SecondsToTime)
	    {
	        return this.getDesign().isValidNumberVariable(calculateTimeTotalSeconds);
	    }
	    else
	    {
	        return true;
	    }
	}
	
    /**
     * The cast assumes a DateTime argument. Operation and both variable names must match before
     * the base comparison decides.
     */
    @Override
    public boolean hasSameConfiguration(final GAppBean inBean)
    {
        DateTime bean = (DateTime)inBean;
        if(operationType != bean.operationType
                || !TextUtils.equals(calculateTimeTotalSeconds, bean.calculateTimeTotalSeconds)
                || !TextUtils.equals(stringToConvert, bean.stringToConvert))
        {
            return false;
        }
        else
        {
            return super.hasSameConfiguration(inBean);
        }
    }
}
