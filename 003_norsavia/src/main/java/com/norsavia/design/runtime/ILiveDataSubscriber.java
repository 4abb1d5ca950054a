/*
 * LiveDataSubscriptionManager calls dataUpdated on its connection thread, with data in the order
 * of the subscription's variable names.
 */
package com.norsavia.design.runtime;

import com.norsavia.design.runtime.data.ILiveData;

/**
 * Receives the variables it subscribed to after each cycle of their thread.
 */
public interface ILiveDataSubscriber {
	void dataUpdated(String threadName, ILiveData[] data);
}
