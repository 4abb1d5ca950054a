package com.norsavia.rtengine;

import java.util.ArrayList;
import java.util.List;

import com.norsavia.design.AbstractGAppBean;
import com.norsavia.design.TriggerContext;
import com.norsavia.design.TriggerInput;
import com.norsavia.design.utils.IMessageWithVariables;

/**
 * A test bean: on each trigger it records its message with the current values of the
 * {{Comp.Var}} references in it.
 */
public class Recorder extends AbstractGAppBean {
	private static final long serialVersionUID = 1L;
	private String message = "";
	private final transient List<String> seen = new ArrayList<>();

	public Recorder() {
		setTriggerInputs(new TriggerInput[] { new TriggerInput("In", this, "triggerIn") });
	}

	public void triggerIn(TriggerContext context) throws Exception {
		IMessageWithVariables resolved = IMessageWithVariables.create(message);
		resolved.resolve(getDesign());
		seen.add(resolved.getResolvedMessage());
	}

	/** The component of a .gappj app: a Recorder of that name recording message. */
	public static String json(String name, String message) {
		return "{\"class\": \"" + Recorder.class.getName() + "\", \"name\": \"" + name
				+ "\", \"properties\": {\"message\": \"" + message + "\"}}";
	}

	/** What the Recorder of that name recorded since the last call. */
	public static List<String> seen(GAppEngine engine, String name) {
		List<String> seen = ((Recorder) engine.getDesign().getComponentFromName(name).getGAppBean()).seen;
		List<String> copy = new ArrayList<>(seen);
		seen.clear();
		return copy;
	}
}
