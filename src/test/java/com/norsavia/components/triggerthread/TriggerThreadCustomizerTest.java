/*
 * Checks that the TriggerThread customizer offers only event-triggered threads and writes the
 * chosen one's name on commit. addThread registers a named thread of a given execution type on the
 * design. Both tests add their threads before calling setBean.
 */
package com.norsavia.components.triggerthread;

import static com.norsavia.design.gui.CustomizerTestSupport.answeringDialogs;
import static com.norsavia.design.gui.CustomizerTestSupport.design;
import static com.norsavia.design.gui.CustomizerTestSupport.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.design.GAppThread;

class TriggerThreadCustomizerTest {
	private final TriggerThread trigger = new TriggerThread();
	private final TriggerThreadCustomizer customizer = new TriggerThreadCustomizer();

	private static void addThread(Design design, String name, GAppThread.ThreadExecutionType type) {
		GAppThread thread = new GAppThread();
		thread.setName(name);
		thread.setExecutionType(type);
		design.addGAppThread(thread);
	}

	@Test
	void commitWritesTheChosenEventThread() throws Exception {
		Design design = design(trigger, "Fire");
		addThread(design, "Main", GAppThread.ThreadExecutionType.CYCLIC);
		addThread(design, "Events", GAppThread.ThreadExecutionType.EVENT_TRIGGERED);
		addThread(design, "Alarms", GAppThread.ThreadExecutionType.EVENT_TRIGGERED);
		customizer.setBean(trigger);

		JComboBox<?> threads = field(customizer, "threadComboBox");
		// Of Main, Events and Alarms, only the two event-triggered threads are listed.
		assertEquals(2, threads.getItemCount());
		threads.setSelectedItem("Alarms");
		assertTrue(customizer.commitChanges());
		assertEquals("Alarms", trigger.getThreadName());
	}

	@Test
	void refusesWithoutAnEventThread() throws Exception {
		addThread(design(trigger, "Fire"), "Main", GAppThread.ThreadExecutionType.CYCLIC);
		// setBean runs inside answeringDialogs as well, so any message it shows is collected along
		// with the commit's. Two messages are expected, the second starting with Select a valid
		// thread.
		List<String> messages = answeringDialogs(() -> {
			customizer.setBean(trigger);
			assertFalse(customizer.commitChanges());
		});
		assertEquals(2, messages.size());
		assertTrue(messages.get(1).startsWith("Select a valid thread."));
		// The refused commit leaves the thread name unset.
		assertNull(trigger.getThreadName());
	}
}
