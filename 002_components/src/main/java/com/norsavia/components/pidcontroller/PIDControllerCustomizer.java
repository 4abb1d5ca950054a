/*
 * Lets a user edit a PIDController bean's settings in a Swing form, then checks those settings and
 * writes them back to the bean. The constructor builds the widgets and their GroupLayout.
 * initializeCustomizer copies the controller's current values into the fields. commitChanges
 * checks each text setting against the controller's design with isValidNumberVariable, stopping at
 * the first bad one with an error dialog and returning false. Only when every check passes does it
 * copy all values back and return true. The control output is either the literal "ControlOutput"
 * (Internal Variable button) or a variable picked through a DesignVariableChooser (External
 * Variable button).
 */
package com.norsavia.components.pidcontroller;

import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Relies on the inherited bean field and getBean(); both initializeCustomizer and commitChanges
 * cast getBean() to PIDController, so any other bean type makes them throw ClassCastException.
 */
public class PIDControllerCustomizer extends GAppBeanCustomizer {

	// Variables declaration - do not modify//GEN-BEGIN:variables
	private ButtonGroup buttonGroupAssignValues;
	/**
	 * Each DesignVariableTextField holds one controller setting and is read back through
	 * getSelectedVariable() in commitChanges.
	 */
	private DesignVariableTextField controlMax;
	private DesignVariableTextField controlMin;
	/**
	 * A plain JTextField rather than a DesignVariableTextField. It is filled by the two variable
	 * buttons or by initializeCustomizer, and commitChanges checks it with its own rule.
	 */
	private JTextField controlOutputField;
	private DesignVariableTextField derGain;
	private JCheckBox derToggle;
	private JButton externalVarButton;
	private JCheckBox freezeInt;
	private DesignVariableTextField intGain;
	private JCheckBox intToggle;
	private JButton internalVarButton;
	private JLabel jLabel1;
	private JLabel jLabel18;
	private JLabel jLabel19;
	private JLabel jLabel20;
	private JLabel jLabel21;
	private JLabel jLabel22;
	private JLabel jLabel23;
	private JLabel jLabel24;
	private JLabel jLabel25;
	private JLabel jLabel26;
	private DesignVariableTextField processVal;
	private DesignVariableTextField propGain;
	/**
	 * The three toggles carry no text of their own; the layout puts each at the end of the
	 * Proportional, Integral or Derivative Gain row, so that row's label names it.
	 */
	private JCheckBox propToggle;
	private JCheckBox reverseActing;
	private DesignVariableTextField targetValue;
	private DesignVariableTextField timeFactor;
	private JLabel transitionTimeHelp;

	/**
	 * Edits the transition time, which the controller keeps as a string
	 * (getTransitionTimeStr/setTransitionTimeStr).
	 */
	private DesignVariableTextField transitionTimeTF;

	// End of variables declaration//GEN-END:variables

	/**
	 * Creates new form PIDControllerCustomizer
	 */
	public PIDControllerCustomizer() {
		// The constructor takes no bean, so it only builds the empty form; the fields get their
		// values later from initializeCustomizer.
		initComponents();
	}

	// <editor-fold defaultstate="collapsed" desc=" Generated Code
	// ">//GEN-BEGIN:initComponents
	private void initComponents() {

		buttonGroupAssignValues = new ButtonGroup();
		jLabel18 = new JLabel();
		propGain = new DesignVariableTextField();
		jLabel19 = new JLabel();
		intGain = new DesignVariableTextField();
		jLabel20 = new JLabel();
		derGain = new DesignVariableTextField();
		jLabel21 = new JLabel();
		targetValue = new DesignVariableTextField();
		jLabel22 = new JLabel();
		processVal = new DesignVariableTextField();
		freezeInt = new JCheckBox();
		jLabel23 = new JLabel();
		controlMin = new DesignVariableTextField();
		jLabel24 = new JLabel();
		controlMax = new DesignVariableTextField();
		jLabel25 = new JLabel();
		timeFactor = new DesignVariableTextField();
		reverseActing = new JCheckBox();
		jLabel26 = new JLabel();
		controlOutputField = new JTextField();
		externalVarButton = new JButton();
		internalVarButton = new JButton();
		propToggle = new JCheckBox();
		intToggle = new JCheckBox();
		derToggle = new JCheckBox();
		jLabel1 = new JLabel();
		transitionTimeHelp = new JLabel();
		transitionTimeTF = new DesignVariableTextField();

		// Each JLabel set here names the field placed beside it in the same row of the layout
		// below.
		jLabel18.setText("Proportional Gain :");

		jLabel19.setText("Integral Gain :");

		jLabel20.setText("Derivative Gain :");

		jLabel21.setText("Setpoint :");

		jLabel22.setText("Process Value :");

		freezeInt.setText("  Freeze Integration at Control Limits");
		// Each anonymous listener only forwards the event to a private handler method further
		// down.
		freezeInt.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				freezeIntActionPerformed(evt);
			}
		});

		jLabel23.setText("Control Min :");

		jLabel24.setText("Control Max :");

		jLabel25.setText("Speed Factor :");

		reverseActing.setText("  Reverse Acting");
		reverseActing.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				reverseActingActionPerformed(evt);
			}
		});

		jLabel26.setText("Control Output :");

		externalVarButton.setText("External Variable");
		externalVarButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				externalVarButtonActionPerformed(evt);
			}
		});

		internalVarButton.setText("Internal Variable");
		internalVarButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				internalVarButtonActionPerformed(evt);
			}
		});

		propToggle.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				propToggleActionPerformed(evt);
			}
		});

		intToggle.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				intToggleActionPerformed(evt);
			}
		});

		derToggle.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				derToggleActionPerformed(evt);
			}
		});

		jLabel1.setText("Transition Time (sec):");

		// Blue text, an underlined "?" and a hand cursor make this label look like a link;
		// releasing the mouse over it opens the transition time help dialog.
		transitionTimeHelp.setForeground(new java.awt.Color(0, 0, 255));
		transitionTimeHelp.setText("<html><u>?</u></html>");
		transitionTimeHelp.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// MouseAdapter is used so that only mouseReleased needs to be written.
		transitionTimeHelp.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent evt) {
				transitionTimeHelpMouseReleased(evt);
			}
		});

		// GroupLayout needs every component placed in both the horizontal and the vertical group.
		// A component added to the panel but left out of either group makes layout fail, so a new
		// widget must go into both.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontal plan: an upper block has the label column (Setpoint to Speed Factor), a fixed
		// 45 px gap, then a stretchable field column, followed by the transition time row with its
		// 15 px wide "?" label. A lower block has the checkboxes, then gain labels, a 12 px gap,
		// gain fields fixed at 416 px with their toggles to the right, the output field at 416 px,
		// and the two buttons.
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addGroup(
												layout.createSequentialGroup()
														.addGroup(
																layout.createParallelGroup(
																		GroupLayout.Alignment.LEADING,
																		false)
																		.addGroup(
																				layout.createSequentialGroup()
																						.addGroup(
																								layout.createParallelGroup(
																										GroupLayout.Alignment.LEADING)
																										.addComponent(
																												jLabel22)
																										.addComponent(
																												jLabel21)
																										.addComponent(
																												jLabel23)
																										.addComponent(
																												jLabel24)
																										.addComponent(
																												jLabel25))
																						.addGap(45,
																								45,
																								45)
																						.addGroup(
																								layout.createParallelGroup(
																										GroupLayout.Alignment.TRAILING,
																										false)
																										.addComponent(
																												controlMax,
																												GroupLayout.Alignment.LEADING,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												418,
																												Short.MAX_VALUE)
																										.addComponent(
																												controlMin,
																												GroupLayout.Alignment.LEADING,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												Short.MAX_VALUE)
																										.addComponent(
																												processVal,
																												GroupLayout.Alignment.LEADING,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												Short.MAX_VALUE)
																										.addComponent(
																												targetValue,
																												GroupLayout.Alignment.LEADING,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												Short.MAX_VALUE)
																										.addComponent(
																												timeFactor,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												javax.swing.GroupLayout.DEFAULT_SIZE,
																												Short.MAX_VALUE)))
																		.addGroup(
																				layout.createSequentialGroup()
																						.addComponent(
																								jLabel1)
																						.addPreferredGap(
																								LayoutStyle.ComponentPlacement.RELATED)
																						.addComponent(
																								transitionTimeTF,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								Short.MAX_VALUE)))
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.UNRELATED)
														.addComponent(
																transitionTimeHelp,
																GroupLayout.PREFERRED_SIZE,
																15,
																GroupLayout.PREFERRED_SIZE)
														.addGap(0, 0,
																Short.MAX_VALUE))
										.addGroup(
												layout.createSequentialGroup()
														.addGroup(
																layout.createParallelGroup(
																		GroupLayout.Alignment.LEADING)
																		.addComponent(
																				freezeInt)
																		.addComponent(
																				jLabel26)
																		.addComponent(
																				reverseActing)
																		.addGroup(
																				layout.createSequentialGroup()
																						.addGroup(
																								layout.createParallelGroup(
																										GroupLayout.Alignment.LEADING)
																										.addComponent(
																												jLabel18)
																										.addComponent(
																												jLabel19)
																										.addComponent(
																												jLabel20))
																						.addGap(12,
																								12,
																								12)
																						.addGroup(
																								layout.createParallelGroup(
																										GroupLayout.Alignment.TRAILING)
																										.addGroup(
																												GroupLayout.Alignment.LEADING,
																												layout.createSequentialGroup()
																														.addComponent(
																																intGain,
																																GroupLayout.PREFERRED_SIZE,
																																416,
																																GroupLayout.PREFERRED_SIZE)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.UNRELATED)
																														.addComponent(
																																intToggle))
																										.addGroup(
																												GroupLayout.Alignment.LEADING,
																												layout.createSequentialGroup()
																														.addComponent(
																																propGain,
																																GroupLayout.PREFERRED_SIZE,
																																416,
																																GroupLayout.PREFERRED_SIZE)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.UNRELATED)
																														.addComponent(
																																propToggle))
																										.addGroup(
																												GroupLayout.Alignment.LEADING,
																												layout.createSequentialGroup()
																														.addComponent(
																																derGain,
																																GroupLayout.PREFERRED_SIZE,
																																416,
																																GroupLayout.PREFERRED_SIZE)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.UNRELATED)
																														.addComponent(
																																derToggle))
																										.addComponent(
																												controlOutputField,
																												GroupLayout.Alignment.LEADING,
																												GroupLayout.PREFERRED_SIZE,
																												416,
																												GroupLayout.PREFERRED_SIZE)
																										.addGroup(
																												GroupLayout.Alignment.LEADING,
																												layout.createSequentialGroup()
																														.addComponent(
																																internalVarButton)
																														.addPreferredGap(
																																LayoutStyle.ComponentPlacement.UNRELATED)
																														.addComponent(
																																externalVarButton)))))
														.addContainerGap(
																javax.swing.GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)))));

		// Vertical plan, top to bottom: setpoint, process value, control min, control max, speed
		// factor, transition time, the two checkboxes, the three gain rows, a fixed 21 px gap, the
		// control output row, a stretchable gap, and the button row. Because of the stretchable
		// gap, extra height goes above the buttons, so they stay at the bottom edge.
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING, false)
										.addComponent(
												targetValue,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addComponent(
												jLabel21,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING, false)
										.addComponent(processVal,
												GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(
												jLabel22,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING, false)
										.addComponent(controlMin,
												GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(
												jLabel23,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING, false)
										.addComponent(controlMax,
												GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(
												jLabel24,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING, false)
										.addComponent(timeFactor,
												GroupLayout.PREFERRED_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(
												jLabel25,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												javax.swing.GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.TRAILING)
										.addGroup(
												layout.createParallelGroup(
														GroupLayout.Alignment.LEADING,
														false)
														.addComponent(
																transitionTimeHelp)
														.addComponent(
																jLabel1,
																GroupLayout.PREFERRED_SIZE,
																25,
																GroupLayout.PREFERRED_SIZE))
										.addComponent(transitionTimeTF,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(freezeInt)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(reverseActing)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.TRAILING)
										.addComponent(propToggle)
										.addComponent(jLabel18,
												GroupLayout.PREFERRED_SIZE, 25,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(propGain,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.TRAILING)
										.addComponent(intToggle)
										.addGroup(
												layout.createParallelGroup(
														GroupLayout.Alignment.TRAILING,
														false)
														.addComponent(
																intGain,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																jLabel19,
																GroupLayout.PREFERRED_SIZE,
																25,
																GroupLayout.PREFERRED_SIZE)))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addGroup(
												GroupLayout.Alignment.TRAILING,
												layout.createParallelGroup(
														GroupLayout.Alignment.LEADING,
														false)
														.addComponent(
																derGain,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE)
														.addComponent(
																jLabel20,
																GroupLayout.PREFERRED_SIZE,
																25,
																GroupLayout.PREFERRED_SIZE))
										.addComponent(derToggle,
												GroupLayout.Alignment.TRAILING))
						.addGap(21, 21, 21)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel26)
										.addComponent(controlOutputField,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(
								LayoutStyle.ComponentPlacement.RELATED,
								javax.swing.GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(internalVarButton)
										.addComponent(externalVarButton))
						.addContainerGap()));
	}// </editor-fold>//GEN-END:initComponents

	private void freezeIntActionPerformed(ActionEvent evt) {
	}

	private void reverseActingActionPerformed(ActionEvent evt) {
	}

	private void externalVarButtonActionPerformed(ActionEvent evt) {
		// Without a bean there is no design to choose from, and bean.getDesign() below would throw
		// NullPointerException, so the click does nothing.
		if (bean == null)
			return;

		// The chooser receives this panel as its parent, the bean's design, the type argument 1
		// and the bean itself.
		DesignVariableChooser chooser = new DesignVariableChooser(this,
				bean.getDesign(), 1, bean);
		// If showDialog returns 2, the method returns early and the output field keeps its
		// previous text.
		if (chooser.showDialog() == 2)
			return;

		// The chosen name is not checked here; commitChanges checks it with isValidNumberVariable
		// before it reaches the controller.
		controlOutputField.setText(chooser.getSelectedVariableString());
	}

	private void internalVarButtonActionPerformed(ActionEvent evt) {
		// The same null-bean guard as the external button; with no bean the field keeps its text.
		if (bean == null)
			return;

		// This exact literal is the one output value that commitChanges accepts without asking the
		// design whether it is a valid number variable.
		controlOutputField.setText("ControlOutput");
	}

	private void propToggleActionPerformed(ActionEvent evt) {
	}

	private void intToggleActionPerformed(ActionEvent evt) {
	}

	private void derToggleActionPerformed(ActionEvent evt) {
	}

	private void transitionTimeHelpMouseReleased(MouseEvent evt) {
		// Shown as a modal information dialog owned by this panel; it changes no state.
		JOptionPane
				.showMessageDialog(
						this,
						"Transition time in seconds between the current control gains and the new values\n"
								+ "when updating the controller using Save/Refresh.  Set to 0 to disable transition time.",
						"Transition Time", JOptionPane.INFORMATION_MESSAGE);
	}

	protected void initializeCustomizer() {
		// Reads every setting from the bean into the form. Until this runs, the design-aware
		// fields have no design set and the checkboxes show their default state.
		PIDController pidController = (PIDController) this.getBean();

		// set target and process value
		targetValue.setVariableType(1);
		// Every DesignVariableTextField in this method gets the same three steps: variable type 1,
		// the controller's design, then the stored value as the selected variable.
		targetValue.setDesign(pidController.getDesign());
		targetValue.setSelectedVariable(pidController.getTargetValue());
		processVal.setVariableType(1);
		processVal.setDesign(pidController.getDesign());
		processVal.setSelectedVariable(pidController.getProcessValue());

		// set PIDController constants
		propGain.setVariableType(1);
		propGain.setDesign(pidController.getDesign());
		propGain.setSelectedVariable(pidController.getPropGain());
		propGain.setVariableType(1);
		propGain.setDesign(pidController.getDesign());
		propGain.setSelectedVariable(pidController.getPropGain());
		intGain.setVariableType(1);
		intGain.setDesign(pidController.getDesign());
		intGain.setSelectedVariable(pidController.getIntGain());
		derGain.setVariableType(1);
		derGain.setDesign(pidController.getDesign());
		derGain.setSelectedVariable(pidController.getDerGain());

		// set the enable booleans
		propToggle.setSelected(pidController.isUseProp());
		// The three enable flags go straight into checkboxes, with no design lookup, since they
		// are plain booleans.
		intToggle.setSelected(pidController.isUseInt());
		derToggle.setSelected(pidController.isUseDer());

		// set control limits
		controlMin.setVariableType(1);
		controlMin.setDesign(pidController.getDesign());
		controlMin.setSelectedVariable(pidController.getControlMin());
		controlMax.setVariableType(1);
		controlMax.setDesign(pidController.getDesign());
		controlMax.setSelectedVariable(pidController.getControlMax());

		// set time factor
		timeFactor.setVariableType(1);
		timeFactor.setDesign(pidController.getDesign());
		timeFactor.setSelectedVariable(pidController.getTimeFactor());

		// set control output variable
		controlOutputField.setText(pidController.getResultName());

		// set the freeze integral and reverse acting booleans
		freezeInt.setSelected(pidController.getFreezeInt());
		// Together with freezeInt, this is one of the two boolean settings that sit below the
		// transition time row in the layout.
		reverseActing.setSelected(pidController.getReverseActing());

		transitionTimeTF.setVariableType(1);
		transitionTimeTF.setDesign(pidController.getDesign());
		// Transition time is loaded from its string form, so the field can show a variable name as
		// well as a number.
		transitionTimeTF.setSelectedVariable(pidController
				.getTransitionTimeStr());
	}

	public boolean commitChanges() {

		// Checks run in form order: setpoint, process value, the three gains, control min, control
		// max, speed factor, control output, transition time. The first failure shows one error
		// and returns false before any setter runs, so a rejected commit leaves the controller
		// unchanged. Example: a bad integral gain with a valid setpoint reports only "Enter a
		// valid integral gain." and writes nothing.
		PIDController pidController = (PIDController) this.getBean();

		// validate that the target value is appropriate
		if (!pidController.getDesign().isValidNumberVariable(
				targetValue.getSelectedVariable())) {
			// The dialog is modal, so the method returns only after the user dismisses it; the
			// caller then sees false.
			JOptionPane
					.showMessageDialog(this,
							"Enter a valid target value.",
							"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// validate that the process value is appropriate
		if (!pidController.getDesign().isValidNumberVariable(
				processVal.getSelectedVariable())) {
			JOptionPane
					.showMessageDialog(this,
							"Enter a valid process value.",
							"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// validate that the proportional gain is appropriate
		if (!pidController.getDesign().isValidNumberVariable(
				propGain.getSelectedVariable())) {
			JOptionPane
					.showMessageDialog(this,
							"Enter a valid proportional gain.",
							"Error", JOptionPane.ERROR_MESSAGE);
			// Proportional gain is checked even when its toggle is cleared; a disabled term still
			// needs a valid value.
			return false;
		}

		// validate that the integral gain is appropriate
		if (!pidController.getDesign().isValidNumberVariable(
				intGain.getSelectedVariable())) {
			JOptionPane.showMessageDialog(this,
					"Enter a valid integral gain.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// validate that the derivative gain is appropriate
		if (!pidController.getDesign().isValidNumberVariable(
				derGain.getSelectedVariable())) {
			JOptionPane.showMessageDialog(this,
					"Enter a valid derivative gain.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// validate that the minimum control value is appropriate
		if (!pidController.getDesign().isValidNumberVariable(
				controlMin.getSelectedVariable())) {
			JOptionPane.showMessageDialog(this,
					"Enter a valid control minimum.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// validate that the maximum control value is appropriate
		if (!pidController.getDesign().isValidNumberVariable(
				controlMax.getSelectedVariable())) {
			JOptionPane.showMessageDialog(this,
					"Enter a valid control maximum.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// validate that the time factor is appropriate
		if (!pidController.getDesign().isValidNumberVariable(
				timeFactor.getSelectedVariable())) {
			JOptionPane.showMessageDialog(this, "Enter a valid time factor.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// validate that the control output variable is appropriate
		if (!controlOutputField.getText().equals("ControlOutput")
				&& !pidController.getDesign().isValidNumberVariable(
						controlOutputField.getText().trim())) {
			JOptionPane.showMessageDialog(this,
					"Variable for control output is not valid.",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// validate that the transition time is appropriate
		if (!pidController.getDesign().isValidNumberVariable(
				transitionTimeTF.getSelectedVariable())) {
			JOptionPane.showMessageDialog(this,
					"Enter a valid transition time.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// commit the values to the pid controller
		pidController.setTargetValue(targetValue.getSelectedVariable());
		// Setters are reached only after every check above has passed, so each value written here
		// was accepted by the design.
		pidController.setProcessValue(processVal.getSelectedVariable());
		pidController.setPropGain(propGain.getSelectedVariable());
		pidController.setIntGain(intGain.getSelectedVariable());
		pidController.setDerGain(derGain.getSelectedVariable());
		pidController.setControlMin(controlMin.getSelectedVariable());
		pidController.setControlMax(controlMax.getSelectedVariable());
		pidController.setTimeFactor(timeFactor.getSelectedVariable());
		// The checkbox and toggle states need no validation and are copied as they stand.
		pidController.setFreezeInt(freezeInt.isSelected());
		pidController.setReverseActing(reverseActing.isSelected());
		// The output name is stored trimmed, so surrounding spaces typed in the field never reach
		// the controller.
		pidController.setResultName(controlOutputField.getText().trim());
		pidController.setUseProp(propToggle.isSelected());
		pidController.setUseInt(intToggle.isSelected());
		pidController.setUseDer(derToggle.isSelected());
		// The transition time goes back through the string setter, mirroring getTransitionTimeStr
		// in initializeCustomizer.
		pidController.setTransitionTimeStr(transitionTimeTF
				.getSelectedVariable());
		// True tells the caller that every setting was written to the controller in this call.
		return true;
	}
}
