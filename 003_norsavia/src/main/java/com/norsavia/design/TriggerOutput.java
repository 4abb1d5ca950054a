/*
 * Runs a trigger by reflection and invokes the linked bean synchronously with the shared context.
 * setConnectedTo changes only this side of the link; the input keeps its own connectedTo.
 */
package com.norsavia.design;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * An output port of a bean, linked to at most one input port.
 */
public class TriggerOutput implements Serializable {
	private static final long serialVersionUID = 1L;
	private String caption;
	private TriggerInput connectedTo;

	public TriggerOutput(String caption) {
		this.caption = caption;
	}

	public String getCaption() {
		return caption;
	}

	public TriggerInput getConnectedTo() {
		return connectedTo;
	}

	public void setConnectedTo(TriggerInput connectedTo) {
		this.connectedTo = connectedTo;
	}

	/**
	 * Calls the trigger method of the linked input's bean on this thread and returns when its
	 * chain has ended. An unlinked output does nothing. The method's own exception is thrown on.
	 */
	public void processTrigger(GAppBean source, TriggerContext context) throws Exception {
		TriggerInput input = connectedTo;
		if (input == null)
			return;
		GAppBean target = input.getOwnerBean();
		// getMethod finds only public methods, inherited ones included; a missing method throws
		// NoSuchMethodException before the link is recorded.
		Method method = target.getClass().getMethod(input.getTriggerMethodName(), TriggerContext.class);
		context.recordLink(source, this, input);
		try {
			method.invoke(target, context);
		} catch (InvocationTargetException ex) {
			// Unwraps the reflective wrapper so that callers see the bean's own exception; an
			// Error cause leaves the InvocationTargetException to be thrown instead.
			Throwable cause = ex.getCause();
			if (cause instanceof Exception)
				throw (Exception) cause;
			throw ex;
		}
	}
}
