/*
 * Provides a component that, each time its input trigger fires, blocks the calling thread for a
 * configured number of milliseconds. It then fires its single Continue output with the same
 * trigger context.
 */
package com.norsavia.components.delay;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.TriggerOutput;

import java.io.Serializable;

public class TimeDelay extends AbstractGAppBean implements Serializable {
	private static final long serialVersionUID = 1L;

	public TimeDelay() {
		super();

		TriggerInput in1 = new TriggerInput("TimeDelay", this, "triggerIn");
		TriggerOutput out1 = new TriggerOutput("Continue");
		
		setTriggerInputs(new TriggerInput[] { in1 });
		setTriggerOutputs(new TriggerOutput[] { out1 });		
	}
	
	/**
	 * Executes when the input trigger has been pulsed
	 */
	public void triggerIn(TriggerContext trigger) throws Exception 
	{
		// The sleep holds up this trigger chain for the full delay. If it is interrupted, the
		// exception propagates and Continue does not fire.
		Thread.sleep(milliseconds);
		getTriggerOutputs()[0].processTrigger(this, trigger);
	}

	protected int milliseconds = 1000;
	public int getMilliseconds()
	{
		return milliseconds;
	}
	public void setMilliseconds(final int milliseconds)
	{
		this.milliseconds = milliseconds;
	}

	public boolean isConfigured() 
	{
		// Zero is accepted and means no delay. Negative values are rejected because Thread.sleep
		// throws on them.
		return (milliseconds >= 0);
	}

	@Override
	public boolean hasSameConfiguration(final GAppBean inBean)
	{
		if(this.milliseconds != ((TimeDelay)inBean).milliseconds)
		{
			return false;
		}
		else
		{
			return super.hasSameConfiguration(inBean);
		}
	}
}
