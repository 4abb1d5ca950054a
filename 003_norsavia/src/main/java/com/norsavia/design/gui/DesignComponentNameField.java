/*
 * Lets the user type or pick the name of a design component. The "..." button runs browse, which
 * filters the design's beans through isOfComponentTypes and shows their names in an input dialog.
 * A pick is written into the text field and, like Enter in the field, fires an ActionEvent to the
 * listeners kept in the panel's listenerList. setDesign must be called before the button is used,
 * since browse reads the design directly.
 */
package com.norsavia.design.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;

/**
 * A text field for a component name with a "..." button that lists the design's components of
 * the given types (all when none are given), leaving out the calling bean. Action listeners are
 * told when a name is chosen from the list or entered with Enter.
 */
public class DesignComponentNameField extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JTextField textField = new JTextField();
	private final JButton browseButton = new JButton("...");
	private Design design;
	private Class<?>[] componentTypes;
	private GAppBean callingBean;

	public DesignComponentNameField() {
		super(new BorderLayout(4, 0));
		add(textField, BorderLayout.CENTER);
		add(browseButton, BorderLayout.EAST);
		// Enter in the field reaches the same listeners as a pick from the list, so callers handle
		// both in one place.
		textField.addActionListener(e -> fireActionPerformed());
		browseButton.addActionListener(e -> browse());
	}

	/**
	 * The calling bean is rejected first, even when no types are set; a null or empty type array
	 * then accepts every other bean.
	 */
	private boolean isOfComponentTypes(GAppBean bean) {
		if (bean == callingBean)
			return false;
		if (componentTypes == null || componentTypes.length == 0)
			return true;
		for (Class<?> type : componentTypes) {
			if (type.isInstance(bean))
				return true;
		}
		return false;
	}

	private void browse() {
		Object[] names = design.getBeans().stream().filter(this::isOfComponentTypes).map(GAppBean::getName).toArray();
		// The current text is passed as the initial selection, so the list opens on the name
		// already entered when it is among the choices.
		Object name = JOptionPane.showInputDialog(this, "Component :", "Select Component", JOptionPane.PLAIN_MESSAGE,
				null, names, getComponentName());
		// Null means the dialog was cancelled; the text stays as it was and no listener is told.
		if (name == null)
			return;
		textField.setText(name.toString());
		fireActionPerformed();
	}

	private void fireActionPerformed() {
		// The event's command string is the field's current text, so a listener can read the
		// chosen name from the event alone.
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getComponentName());
		for (ActionListener listener : listenerList.getListeners(ActionListener.class))
			listener.actionPerformed(event);
	}

	public void addActionListener(ActionListener listener) {
		listenerList.add(ActionListener.class, listener);
	}

	public void setDesign(Design design) {
		this.design = design;
	}

	/** Only components whose bean is an instance of one of these classes are listed. */
	public void setComponentTypes(Class<?>[] componentTypes) {
		this.componentTypes = componentTypes;
	}

	public void setCallingBean(GAppBean callingBean) {
		this.callingBean = callingBean;
	}

	public void setComponentName(String name) {
		textField.setText(name);
	}

	/** @return the text of the field, never null */
	public String getComponentName() {
		return textField.getText();
	}
}
