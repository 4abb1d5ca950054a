package com.norsavia.design;

import org.apache.logging.log4j.Logger;

/**
 * Passed along one trigger chain of a thread's cycle: the app's logger and the Start block to
 * jump to once the chain returns.
 */
public class TriggerContext {
	private final String threadName;
	private final Logger logger;
	private int jumpTo = 0;

	public TriggerContext(String threadName, Logger logger) {
		this.threadName = threadName;
		this.logger = logger;
	}

	public String getThreadName() {
		return threadName;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Asks the engine to continue at the Start block with this sequence number after the current
	 * chain returns.
	 */
	public void setJumpTo(int startSequenceNumber) {
		jumpTo = startSequenceNumber;
	}

	/**
	 * @return the requested Start sequence number, or 0 for none; the request is cleared
	 */
	public int takeJumpTo() {
		int value = jumpTo;
		jumpTo = 0;
		return value;
	}

	/**
	 * Called for each link a trigger goes through.
	 */
	void recordLink(GAppBean source, TriggerOutput output, TriggerInput input) {
	}
}
