/*
 * Pairs a thread name with the set of links one cycle passed through, and stamps the creation time
 * as the execution time. The set is kept as given, so later changes to it show through.
 */
package com.norsavia.design.runtime;

import java.util.Date;
import java.util.Set;

/**
 * The links one cycle of a thread went through, and when.
 */
public class ThreadExecutionPath {
	private final String threadName;
	private final Set<String> executionPath;
	private final Date executionTime = new Date();

	public ThreadExecutionPath(String threadName, Set<String> executionPath) {
		this.threadName = threadName;
		this.executionPath = executionPath;
	}

	public String getThreadName() {
		return threadName;
	}

	public Set<String> getExecutionPath() {
		return executionPath;
	}

	public Date getExectionTime() {
		return executionTime;
	}
}
