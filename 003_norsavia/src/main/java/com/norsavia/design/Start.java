/*
 * Configuration bean for one entry point of a named thread: it has a single trigger output and
 * stores the thread name and the sequence number by which blocks of that thread are ordered and
 * found.
 */
package com.norsavia.design;

import java.io.Serializable;

/**
 * Where a thread's cycle begins. A cycle fires the Start blocks of its thread in the order of
 * their sequence numbers; JumpTo continues at the Start block with a given number.
 */
public class Start extends AbstractGAppBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String threadName = "";
	private int sequenceNumber = 1;

	public Start() {
		setTriggerOutputs(new TriggerOutput[] { new TriggerOutput("Start") });
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public boolean isConfigured() {
		// Configured only while the design has a thread with this name.
		return getDesign().getGAppThread(threadName) != null;
	}

	@Override
	public boolean hasSameConfiguration(GAppBean other) {
		// Thread names are compared without regard to case, so "Main" and "main" count as the same
		// configuration.
		Start oth = (Start) other;
		return threadName.equalsIgnoreCase(oth.threadName) && sequenceNumber == oth.sequenceNumber
				&& super.hasSameConfiguration(other);
	}
}
