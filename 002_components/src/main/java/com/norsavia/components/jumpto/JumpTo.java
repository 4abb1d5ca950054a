/*
 * Implements a flow component with one trigger input and no outputs. When triggered, it hands its
 * stored sequence number to the trigger context as the jump target. That number is its only
 * configuration: it is used for search, compared between instances, and must be positive for the
 * component to count as configured.
 */
package com.norsavia.components.jumpto;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.GAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class JumpTo extends AbstractGAppBean implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public JumpTo() {
		TriggerInput inPort = new TriggerInput("Jump to configured start sequence number", this, "triggerIn");
		setTriggerInputs(new TriggerInput[] { inPort });
	}

	// perform post-deserialization fixup
	private Object readResolve() {
		// Restores the method name that the constructor gives the input port, for serialized
		// instances whose port lacks it.
		TriggerInput inPort = this.getTriggerInputs(0);
		if (inPort.getTriggerMethodName() == null)
			inPort.setTriggerMethodName("triggerIn");
		return this;
	}

	public void triggerIn(TriggerContext context) {
		context.setJumpTo(sequenceNumber);
	}

	protected int sequenceNumber = 0;

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public boolean isConfigured() {
		// The default of 0 and any negative number both leave the component unconfigured.
		return (sequenceNumber > 0);
	}

	@Override
	public String[] getSearchKeywords() {
		ArrayList<String> words = new ArrayList<String>();
		words.addAll(Arrays.asList(super.getSearchKeywords()));
		words.add("" + sequenceNumber);

		return words.toArray(new String[words.size()]);
	}

	public boolean hasSameConfiguration(GAppBean other) {
		// The cast is unchecked, so a non-JumpTo argument throws ClassCastException before the
		// superclass comparison runs.
		if (sequenceNumber != ((JumpTo) other).sequenceNumber)
			return false;

		return super.hasSameConfiguration(other);
	}

}
