/*
 * Provides a component that holds a set of named FIFOs, each fed from a design number variable.
 * Each input trigger pushes every FIFO's current variable value into it with capacity fifoSize. It
 * then copies each FIFO's last, average, min, max and slope into output variables and fires
 * Continue; an exception fires Error instead. updateDesignVariables lays out those outputs and is
 * rerun whenever fifos or fifoSize change, because updateVariableValues writes them by position.
 */
package com.norsavia.components.fifoarray;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.DesignVariable;
import com.norsavia.design.GAppBean;
import com.norsavia.design.NumberVariable;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;

import java.io.Serializable;
import java.util.ArrayList;

public class FifoArray extends AbstractGAppBean implements GAppBean,
		Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	static final String NUM_FIFOS_VARIABLE_NAME = "NumFIFOs";
	static final String FIFO_SIZE_VARIABLE_NAME = "FIFOSize";
	static final String AVERAGE_VARIABLE_SUFFIX = "_Average";
	static final String LAST_VALUE_VARIABLE_SUFFIX = "_LastValue";
	static final String MIN_VARIABLE_SUFFIX = "_Min";
	static final String MAX_VARIABLE_SUFFIX = "_Max";
	static final String SLOPE_VARIABLE_SUFFIX = "_Slope";
		
	public FifoArray()
	{
		super();

		TriggerInput in1 = new TriggerInput("Push values into FIFOs", this,
				"triggerIn");
		TriggerOutput out1 = new TriggerOutput("Continue");
		TriggerOutput err = new TriggerOutput("Error");

		setTriggerInputs(new TriggerInput[] { in1 });
		setTriggerOutputs(new TriggerOutput[] { out1, err });
	}

	/**
	 * Executes when the input trigger has been pulsed
	 */
	public void triggerIn(final TriggerContext trigger) throws Exception
	{
		try
		{
			for(FifoInfo fifo : fifos)
			{
				// FIFOs are pushed in array order. If one throws, those before it have already
				// taken their value, and no statistics are updated.
				fifo.pushVariableValueIntoFifo(this.getDesign(), fifoSize);
			}
			
			this.updateVariableValues();
			
			getTriggerOutputs()[0].processTrigger(this, trigger);
		}
		catch (Exception ex)
		{
			trigger.getLogger().error("Error in pushing values into fifo {}: {}", this.name, ex.getMessage(), ex);
			getTriggerOutputs()[1].processTrigger(this, trigger);
		}
	}

	private FifoInfo[] fifos = new FifoInfo[0];
	public FifoInfo[] getFifos()
	{
		return fifos;
	}
	/**
	 * Replacing the array rebuilds the variables, so every statistic is bad again until the next
	 * push.
	 */
	public void setFifos(final FifoInfo[] inFifos)
	{
		this.fifos = inFifos;
		
		updateDesignVariables();
	}
    
    public void postPropertiesUpdate()
    {
    	updateDesignVariables();
    }
	
    private int fifoSize = 10;
    
    /**
     * @return the fifoSize
     */
    public int getFifoSize()
    {
        return fifoSize;
    }

    /**
     * @param fifoSize the fifoSize to set
     */
    public void setFifoSize(final int size)
    {
        this.fifoSize = size;
        updateDesignVariables();
    }
    
	/**
	 * Index 0 holds the matrix, 1 the FIFO count and 2 the FIFO length, followed by six entries
	 * per FIFO in array order. With two FIFOs there are 15 variables, and the second FIFO's last
	 * value sits at index 9.
	 */
	public void updateDesignVariables()
    {
		ArrayList<DesignVariable> vars = new ArrayList<DesignVariable>();
		
		vars.add(new FifoMatrixVariable(this));
		vars.add(new NumberVariable(this, NUM_FIFOS_VARIABLE_NAME, "Number of FIFOs", fifos.length));
		vars.add(new NumberVariable(this, FIFO_SIZE_VARIABLE_NAME, "FIFO length", fifoSize));
        
        for(FifoInfo fifo : fifos)
        {
        	vars.add(badNumberVariable(fifo.getName() + LAST_VALUE_VARIABLE_SUFFIX, fifo.getName() + " Last Value"));
     		vars.add(badNumberVariable(fifo.getName() + AVERAGE_VARIABLE_SUFFIX, fifo.getName() + " Average Value"));
     		vars.add(badNumberVariable(fifo.getName() + MIN_VARIABLE_SUFFIX, fifo.getName() + " Min Value"));
     		vars.add(badNumberVariable(fifo.getName() + MAX_VARIABLE_SUFFIX, fifo.getName() + " Max Value"));
     		vars.add(badNumberVariable(fifo.getName() + SLOPE_VARIABLE_SUFFIX, fifo.getName() + " Slope Value"));
     		vars.add(new FifoArrayVariable(this, fifo));
        }
        
		setDesignVariables(vars.toArray(new DesignVariable[vars.size()]));
    }
    
    /**
     * A statistic has no value before the first push: bad (status 2).
     */
    private NumberVariable badNumberVariable(String name, String description)
    {
    	NumberVariable var = new NumberVariable(this, name, description, -99999.0);
    	var.setStatus(2);
    	return var;
    }
    
    private void updateVariableValues() throws Exception
    {
    	DesignVariable[] vars = getDesignVariables();
    	// After each push, the length variable follows the first FIFO's current size. With no
    	// FIFOs it keeps the configured fifoSize.
    	if(fifos.length > 0)
    	{
    		((NumberVariable)vars[2]).setIntValue(fifos[0].getCurrentFifoSize());
    	}
    	
    	int idx = 3;
    	for(FifoInfo fifo : fifos)
        {
    		((NumberVariable)vars[idx++]).setData(fifo.getLastData());
    		((NumberVariable)vars[idx++]).setData(fifo.getAverageData());
    		((NumberVariable)vars[idx++]).setData(fifo.getMinData());
    		((NumberVariable)vars[idx++]).setData(fifo.getMaxData());
    		((NumberVariable)vars[idx++]).setData(fifo.getSlopeData());
    		// Skips the FifoArrayVariable that closes each group of six.
    		idx++;
        }
    }
	
	/**
	 * Each FIFO must name a valid number variable, fifoSize must be positive, and at least one
	 * FIFO must exist.
	 */
	public boolean isConfigured()
	{
		for(FifoInfo info : fifos)
    	{
    		if(!this.getDesign().isValidNumberVariable(info.getVariable()))
    		{
    			return false;
    		}
    	}

		return (fifoSize > 0 && fifos.length > 0);
	}

	/**
	 * Carries FIFO contents over from another bean by matching names regardless of case. The first
	 * match wins, and FIFOs with no match keep their contents.
	 */
	@Override
	public void copyTransientProperties(final GAppBean bean) throws Exception
	{
		FifoArray array = (FifoArray)bean;
		for(FifoInfo info : fifos)
		{
			for(FifoInfo info2 : array.fifos)
			{
				if(info.getName().equalsIgnoreCase(info2.getName()))
				{
					info.copyDataFrom(info2, fifoSize);
					break;
				}
			}
		}
	}
}
