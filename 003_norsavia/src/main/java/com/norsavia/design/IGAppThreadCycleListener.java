/*
 * Lets a bean subscribe to cycle completions of chosen threads; threadCycleCompleted receives the
 * name of each thread that finished a cycle.
 */
package com.norsavia.design;

/**
 * A bean told by the engine each time a thread completes a cycle.
 */
public interface IGAppThreadCycleListener {
	/**
	 * Names of the threads to listen to: an empty array means every thread, {""} none.
	 */
	String[] getListeningThreadNames();

	void threadCycleCompleted(String threadName) throws Exception;
}
