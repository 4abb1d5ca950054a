/*
 * Producers call addAll and a consumer calls clearSet on a set guarded by this object's monitor;
 * an item added twice before the consumer drains the set is passed on once.
 */
package com.norsavia.utils.collections;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * A set that a consumer empties, waiting until something is in it.
 */
public class BlockingSet<T> {
	private final Set<T> items = new HashSet<>();

	public synchronized void addAll(Collection<? extends T> values) {
		items.addAll(values);
		// Adding an empty collection to an empty set wakes no one.
		if (!items.isEmpty())
			notifyAll();
	}

	/**
	 * Waits until the set holds something, then moves it all into target.
	 */
	public synchronized void clearSet(Set<T> target) throws InterruptedException {
		while (items.isEmpty())
			wait();
		target.addAll(items);
		items.clear();
	}

	/**
	 * @return false when nothing came within timeoutMs
	 */
	public synchronized boolean clearSet(Set<T> target, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (items.isEmpty()) {
			// The time left is recomputed after each wake-up because wait can return early; a
			// timeoutMs of 0 or less returns false at once while the set is empty.
			long left = end - System.currentTimeMillis();
			if (left <= 0)
				return false;
			wait(left);
		}
		target.addAll(items);
		items.clear();
		return true;
	}
}
