/*
 * One context is handed along a trigger chain. Beans read the thread name and the logger from it
 * and may request a jump with setJumpTo. TriggerOutput records each link it follows when path
 * recording is on. The jump request is a single slot: a later setJumpTo overwrites an earlier one,
 * and takeJumpTo reads and clears it in one step.
 */
package com.norsavia.design;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Passed along one trigger chain of a thread's cycle: the app's logger and the Start block to
 * jump to once the chain returns.
 */
public class TriggerContext {
	private final String threadName;
	private final Logger logger;
	private int jumpTo = 0;
	private final Set<String> executionPath;

	public TriggerContext(String threadName, Logger logger) {
		this(threadName, logger, false);
	}

	/**
	 * @param recordPath whether to record the links the triggers go through
	 */
	public TriggerContext(String threadName, Logger logger, boolean recordPath) {
		this.threadName = threadName;
		this.logger = logger;
		// A LinkedHashSet keeps the links in the order first gone through and drops repeats, so a
		// link crossed twice in a loop appears once.
		executionPath = recordPath ? new LinkedHashSet<>() : null;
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
	 * @return the links gone through, "Source.Output -> Target.Input", or null when not recorded
	 */
	public Set<String> getExecutionPath() {
		return executionPath;
	}

	void recordLink(GAppBean source, TriggerOutput output, TriggerInput input) {
		if (executionPath != null)
			executionPath.add(source.getName() + "." + output.getCaption() + " -> "
					+ input.getOwnerBean().getName() + "." + input.getCaption());
	}
}
