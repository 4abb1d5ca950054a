/*
 * Holds a thread's stored settings together with an in-memory event queue. The queue is transient
 * and is created on first use, so it is absent after reading until newEvent or takeEvent runs, and
 * pending events are never stored. newEvent and takeEvent act as producer and consumer: producers
 * queue component names, and the consumer waits up to a timeout for the next one. The defaults are
 * CYCLIC with a 1000 ms cycle.
 */
package com.norsavia.design;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A thread of the application. A CYCLIC thread runs a cycle every cycleTime milliseconds; an
 * EVENT_TRIGGERED thread runs one cycle per event.
 */
public class GAppThread implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ThreadExecutionType {
		CYCLIC, EVENT_TRIGGERED
	}

	private String name;
	private ThreadExecutionType executionType = ThreadExecutionType.CYCLIC;
	private long cycleTime = 1000;
	private transient BlockingQueue<String> events;

	public GAppThread() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ThreadExecutionType getExecutionType() {
		return executionType;
	}

	public void setExecutionType(ThreadExecutionType executionType) {
		this.executionType = executionType;
	}

	/** Milliseconds from the start of one cycle to the start of the next, for a CYCLIC thread. */
	public long getCycleTime() {
		return cycleTime;
	}

	public void setCycleTime(long cycleTime) {
		this.cycleTime = cycleTime;
	}

	private synchronized BlockingQueue<String> events() {
		// Synchronized so that two first callers cannot each create a queue, which would lose the
		// events offered to the discarded one.
		if (events == null)
			events = new LinkedBlockingQueue<>();
		return events;
	}

	/**
	 * Queues one cycle of this thread.
	 * @param sourceName the name of the component that raised the event
	 */
	public void newEvent(String sourceName) {
		// The queue has no bound, so offer always succeeds; a null sourceName throws
		// NullPointerException, because LinkedBlockingQueue rejects null.
		events().offer(sourceName);
	}

	/**
	 * @return the source of the next queued event, or null if none came within the timeout
	 */
	public String takeEvent(long timeoutMs) throws InterruptedException {
		// A timeout of zero or less returns at once. A null result always means a timeout, since
		// null can never be queued.
		return events().poll(timeoutMs, TimeUnit.MILLISECONDS);
	}
}
