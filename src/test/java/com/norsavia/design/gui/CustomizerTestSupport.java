package com.norsavia.design.gui;

import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;

/**
 * Builds designs for customizer tests, reaches a customizer's fields, and answers the message
 * dialogs a customizer shows when it refuses an entry (those need a display: run under xvfb-run;
 * without one the refusal tests are skipped).
 */
public class CustomizerTestSupport {

	/** A design holding these beans under these names: bean, name, bean, name, … */
	public static Design design(Object... beansAndNames) throws Exception {
		Design design = new Design();
		for (int i = 0; i < beansAndNames.length; i += 2) {
			GAppBean bean = (GAppBean) beansAndNames[i];
			bean.setName((String) beansAndNames[i + 1]);
			design.addComponent(bean);
		}
		return design;
	}

	/** The customizer's field of that name. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object customizer, String name) throws Exception {
		Field field = customizer.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(customizer);
	}

	/**
	 * Runs action on the event dispatch thread while every message dialog it shows is read and
	 * closed.
	 * @return the messages shown
	 */
	public static List<String> answeringDialogs(Runnable action) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "message dialogs need a display");
		List<String> messages = Collections.synchronizedList(new ArrayList<>());
		Set<JOptionPane> answered = Collections.newSetFromMap(new IdentityHashMap<>());
		Thread closer = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				try {
					SwingUtilities.invokeAndWait(() -> {
						for (Window window : Window.getWindows()) {
							if (window instanceof JDialog && window.isShowing()
									&& ((JDialog) window).getContentPane().getComponentCount() > 0
									&& ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
								JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
								if (answered.add(pane)) {
									messages.add(String.valueOf(pane.getMessage()));
									pane.setValue(JOptionPane.OK_OPTION);
								}
							}
						}
					});
					Thread.sleep(20);
				} catch (InterruptedException ex) {
					return;
				} catch (Exception ex) {
					// a window changed while it was looked at: look again
				}
			}
		});
		closer.start();
		try {
			// Run on the event dispatch thread, a message dialog's modal loop has started before the
			// closer can reach the dialog; run on another thread, the closer may hide the dialog just
			// before its loop starts, and the loop then waits for ever.
			SwingUtilities.invokeAndWait(action);
		} catch (InvocationTargetException ex) {
			if (ex.getCause() instanceof Error)
				throw (Error) ex.getCause();
			throw ex;
		} finally {
			closer.interrupt();
			closer.join();
		}
		return messages;
	}
}
