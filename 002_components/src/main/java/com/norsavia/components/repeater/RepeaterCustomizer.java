/*
 * Provides the Swing editing panel for a Repeater bean: initComponents builds the widgets,
 * initializeCustomizer copies the bean's settings into them, and commitChanges checks the entries
 * and writes them back. A combo box of four repeat modes drives a CardLayout, so only the inputs
 * for the chosen mode are shown. A step-size row and a read-only help text sit below the cards.
 * The mode and comparison combo boxes are stored on the bean by selected index, so the order of
 * their item lists is part of the saved data. Each "..." button opens a variable chooser on the
 * bean's design and fills the text field next to it.
 */
package com.norsavia.components.repeater;

import com.norsavia.design.gui.DesignVariableChooser;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * Repeater component Customizer
 * 
 */
public class RepeaterCustomizer extends GAppBeanCustomizer {
	/** Swing API */

	private ButtonGroup buttonGroup1;
	private JButton browseButton;
	/**
	 * Holds one card per repeat mode under the names COUNT_PANEL, RANGE_PANEL, COND_PANEL and
	 * ARRAY_PANEL; CardLayout sizes it to its largest card, so its height stays the same when the
	 * mode is switched.
	 */
	private JPanel cardPanel;
	private JLabel countLabel;
	private JTextField countTextField;
	/**
	 * Names the array whose size bounds the loop in mode 3; array selection is switched on for it
	 * in initializeCustomizer.
	 */
	private DesignVariableTextField arrayTF;
	private JButton endIdxButton;
	private JLabel endIdxLabel;
	private JTextField endIdxTF;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;
	/**
	 * Left operand of the mode 2 condition; rhsVarTF is the right operand and condCB the operator
	 * between them.
	 */
	private DesignVariableTextField lhsVarTF;
	private DesignVariableTextField rhsVarTF;
	private JButton startIdxButton;
	private JLabel startIdxLabel;
	private JTextField startIdxTF;
	private JButton stepSizeBrowseButton;
	/**
	 * Holds the step-size variable text; editable only while useStepSizeCB is ticked, but saved on
	 * commit either way.
	 */
	private JTextField stepSizeTF;
	/**
	 * Its selected index, 0 to 3, is stored as the repeater's repeat type and also picks the card
	 * in typeCBActionPerformed and the checks in commitChanges, so all three must keep the same
	 * order.
	 */
	private JComboBox<String> typeCB;
	
	/**
	 * Its selected index is stored as the condition comparison type, so the item order ==, !=, >,
	 * <, >=, <= maps to stored values 0 to 5.
	 */
	private JComboBox<String> condCB;
	/**
	 * Toggles the step-size row through enableDisable.
	 */
	private JCheckBox useStepSizeCB;

	/**
	 * Creates new form RepeaterCustomizer
	 */
	public RepeaterCustomizer() {
		// Builds widgets only and reads no bean values, so every field stays empty until
		// initializeCustomizer runs.
		initComponents();
	}

	/**
	 * Creates every widget, wires the listeners and nests four GroupLayout panels as cards inside
	 * cardPanel before laying out the whole customizer; it touches no bean state.
	 */
	private void initComponents() {
		buttonGroup1 = new ButtonGroup();

		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();
		useStepSizeCB = new JCheckBox();
		stepSizeTF = new JTextField();
		stepSizeBrowseButton = new JButton();
		typeCB = new JComboBox<String>();
		cardPanel = new JPanel();
		jPanel3 = new JPanel();
		countLabel = new JLabel();
		countTextField = new JTextField();
		browseButton = new JButton();
		jPanel4 = new JPanel();
		startIdxTF = new JTextField();
		startIdxButton = new JButton();
		endIdxTF = new JTextField();
		endIdxButton = new JButton();
		endIdxLabel = new JLabel();
		startIdxLabel = new JLabel();
		jPanel5 = new JPanel();
		lhsVarTF = new DesignVariableTextField();
		rhsVarTF = new DesignVariableTextField();
		condCB = new JComboBox<String>();
		jPanel2 = new JPanel();
		jLabel2 = new JLabel();
		arrayTF = new DesignVariableTextField();
		jLabel1 = new JLabel();

		// The BorderLayout centre slot gives the scroll pane all of the help panel's space.
		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));
		jPanel1.setLayout(new BorderLayout());

		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(5);
		// Fixed help text: line wrapping and the read-only flag make it plain prose, and the
		// scroll pane handles text longer than the five visible rows.
		jTextArea1.setText("The Repeater component repeats execution of components connected to the \"Repeat\" port.  At the end of the repeat cycle, the execution continues at the bottom \"Continue\" port.\n\nRepeat can be configured in three modes :\n\n        1. Repeat for a given count -  The repeater will repeat repeat for given count times.  For example, if Count = 5, the repeat port will be triggered 5 times with RepeatIndex = 0, 1, 2, 3, 4\n\n       2. Repat for a range of RepeatIndex - The repeater will repeat incrementing  (default step size = 1) the RepeatIndex starting with the StartIndex till the RepeatIndex is less than or equal to EndIndex.\n\n       3. Repeat while a condition is true - The repeater will repeat whilel the condition specified is true. The RepeatIndex will start at 0 and will keep incrementing at step size (defaul = 1) while the condition is true.\n\nStep Size - Step size determines the increments made to RepeatIndex.  Step size will also skip cycles based on the step size. For example if the Repeat is for a given count of 10 and the step size is 2, the repeat port will be triggered only 5 times with RepeatIndex = 0, 2, 4, 6, 8");
		jScrollPane1.setViewportView(jTextArea1);

		jPanel1.add(jScrollPane1, BorderLayout.CENTER);

		useStepSizeCB.setText("Use Step Size :");
		useStepSizeCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				useStepSizeCBActionPerformed(evt);
			}
		});

		stepSizeBrowseButton.setText("...");
		stepSizeBrowseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				stepSizeBrowseButtonActionPerformed(evt);
			}
		});

		// Item order is significant: index 0 is count, 1 range, 2 condition and 3 array, matching
		// both switch statements below and the stored repeat type.
		typeCB.setModel(new DefaultComboBoxModel<String>(new String[] {
				"Repeat for a given count (RepeatIndex = 0,1,2...count-1)",
				"Repeat for a range of index (RepeatIndex= StartIndex...EndIndex)",
				"Repeat while a condition is true (RepeatIndex = 0,1,2,... till the condition is true)",
				"Repeat for an array size (RepeatIndex = 0,1,2.. ArraySize-1)" }));
		typeCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				typeCBActionPerformed(evt);
			}
		});

		// The card names passed to add below must match the names passed to show in
		// typeCBActionPerformed exactly; show with an unknown name leaves the current card in
		// place.
		cardPanel.setLayout(new CardLayout());

		countLabel.setText("Count :");

		browseButton.setText("...");
		browseButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				browseButtonActionPerformed(evt);
			}
		});

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		// Label, then a fixed 74-pixel gap, then the count field with DEFAULT_SIZE minimum, 539
		// preferred and unbounded maximum so it absorbs extra width, then the browse button.
		jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel3Layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(countLabel)
						.addGap(74, 74, 74)
						.addComponent(countTextField, GroupLayout.DEFAULT_SIZE,
								539, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(browseButton).addContainerGap()));
		// Baseline alignment keeps the label, field and button text on one line; the closing gap
		// prefers 37 pixels and can grow without limit below the row.
		jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel3Layout
						.createSequentialGroup()
						.addGap(4, 4, 4)
						.addGroup(
								jPanel3Layout
										.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
										.addComponent(countLabel)
										.addComponent(countTextField,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(browseButton))
						.addContainerGap(37, Short.MAX_VALUE)));

		cardPanel.add(jPanel3, "COUNT_PANEL");

		startIdxButton.setText("...");
		startIdxButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				startIdxButtonActionPerformed(evt);
			}
		});

		endIdxButton.setText("...");
		endIdxButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				endIdxButtonActionPerformed(evt);
			}
		});

		endIdxLabel.setText("End Repeat Index :");

		startIdxLabel.setText("Start Repeat Index :");

		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		// Stacks the start-index row and the end-index row in one parallel group; only the end
		// field sets a preferred width, 545, while the start field uses its default.
		jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel4Layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								jPanel4Layout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addGroup(
												jPanel4Layout
														.createSequentialGroup()
														.addComponent(
																startIdxLabel)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(startIdxTF)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(
																startIdxButton))
										.addGroup(
												jPanel4Layout
														.createSequentialGroup()
														.addComponent(
																endIdxLabel)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.UNRELATED)
														.addComponent(
																endIdxTF,
																GroupLayout.DEFAULT_SIZE,
																545,
																Short.MAX_VALUE)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(
																endIdxButton)))
						.addContainerGap()));
		// Start row above end row, each baseline aligned; the final container gap can grow, so
		// extra height lands below the rows.
		jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				jPanel4Layout
						.createSequentialGroup()
						.addGroup(
								jPanel4Layout
										.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
										.addComponent(startIdxLabel)
										.addComponent(startIdxTF,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(startIdxButton))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								jPanel4Layout
										.createParallelGroup(
												GroupLayout.Alignment.BASELINE)
										.addComponent(endIdxLabel)
										.addComponent(endIdxTF,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(endIdxButton))
						.addContainerGap(GroupLayout.DEFAULT_SIZE,
								Short.MAX_VALUE)));

		cardPanel.add(jPanel4, "RANGE_PANEL");

		// Six operators, so a stored comparison type outside -1 to 5 makes setSelectedIndex in
		// initializeCustomizer throw IllegalArgumentException.
		condCB.setModel(new DefaultComboBoxModel<String>(new String[] { "==",
				"!=", ">", "<", ">=", "<=" }));

		GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		// Both operand fields prefer 318 pixels and can grow without limit, so they share extra
		// width while the operator box keeps its preferred size with a fixed 13-pixel gap after
		// it.
		jPanel5Layout.setHorizontalGroup(jPanel5Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel5Layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(lhsVarTF, GroupLayout.DEFAULT_SIZE, 318,
								Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(condCB, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addGap(13, 13, 13)
						.addComponent(rhsVarTF, GroupLayout.DEFAULT_SIZE, 318,
								Short.MAX_VALUE).addContainerGap()));
		jPanel5Layout.setVerticalGroup(jPanel5Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel5Layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								jPanel5Layout
										.createParallelGroup(
												GroupLayout.Alignment.TRAILING)
										.addComponent(condCB,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addGroup(
												jPanel5Layout
														.createParallelGroup(
																GroupLayout.Alignment.LEADING)
														.addComponent(
																lhsVarTF,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																rhsVarTF,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)))
						.addContainerGap(29, Short.MAX_VALUE)));

		cardPanel.add(jPanel5, "COND_PANEL");

		jLabel2.setText("Reference Array :");

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		// The reference array field prefers 601 pixels and stretches to fill the row after its
		// label.
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel2Layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(jLabel2)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(arrayTF, GroupLayout.DEFAULT_SIZE, 601,
								Short.MAX_VALUE).addContainerGap()));
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel2Layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								jPanel2Layout
										.createParallelGroup(
												GroupLayout.Alignment.LEADING)
										.addComponent(arrayTF,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel2))
						.addContainerGap(29, Short.MAX_VALUE)));

		cardPanel.add(jPanel2, "ARRAY_PANEL");

		jLabel1.setText("Repeat Type :");

		// Top to bottom: type row, card panel, step-size row, help panel; only the help panel has
		// an unbounded vertical maximum, so it takes all extra height while the card panel stays
		// at its preferred size.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// typeCB gets a minimum width of 0 so its long item texts do not force the customizer
		// wider than its container.
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(jPanel1,
				GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
				Short.MAX_VALUE).addComponent(cardPanel,
				GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE,
				GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING)
										.addGroup(
												layout.createSequentialGroup()
														.addComponent(jLabel1)
														.addGap(40, 40, 40)
														.addComponent(
																typeCB,
																0,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE))
										.addGroup(
												layout.createSequentialGroup()
														.addComponent(
																useStepSizeCB)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.UNRELATED)
														.addComponent(
																stepSizeTF)
														.addPreferredGap(
																LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(
																stepSizeBrowseButton)))
						.addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel1)
										.addComponent(typeCB,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(cardPanel, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(useStepSizeCB)
										.addComponent(stepSizeTF,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(stepSizeBrowseButton))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, 309,
								Short.MAX_VALUE)));
	}

	/**
	 * Opens a chooser on the bean's design, also passing the bean itself; any result other than
	 * CANCEL_OPTION overwrites the count field with the selection's string form, replacing typed
	 * text.
	 */
	private void browseButtonActionPerformed(ActionEvent evt) {
		DesignVariableChooser chooser = new DesignVariableChooser(this, bean
				.getDesign(), 1, bean);
		if (chooser.showDialog() == JOptionPane.CANCEL_OPTION)
			return;
		countTextField.setText(chooser.getSelectedVariableString());
	}

	/**
	 * Same chooser flow as browseButtonActionPerformed, filling the start index field.
	 */
	private void startIdxButtonActionPerformed(ActionEvent evt) {
		DesignVariableChooser chooser = new DesignVariableChooser(this, bean
				.getDesign(), 1, bean);
		if (chooser.showDialog() == JOptionPane.CANCEL_OPTION)
			return;
		startIdxTF.setText(chooser.getSelectedVariableString());
	}

	/**
	 * Same chooser flow, filling the end index field.
	 */
	private void endIdxButtonActionPerformed(ActionEvent evt) {
		DesignVariableChooser chooser = new DesignVariableChooser(this, bean
				.getDesign(), 1, bean);
		if (chooser.showDialog() == JOptionPane.CANCEL_OPTION)
			return;
		endIdxTF.setText(chooser.getSelectedVariableString());
	}

	/**
	 * Same chooser flow, filling the step-size field; it runs only while the button is enabled by
	 * the checkbox.
	 */
	private void stepSizeBrowseButtonActionPerformed(ActionEvent evt) {
		DesignVariableChooser chooser = new DesignVariableChooser(this, bean
				.getDesign(), 1, bean);
		if (chooser.showDialog() == JOptionPane.CANCEL_OPTION)
			return;
		stepSizeTF.setText(chooser.getSelectedVariableString());
	}

	/**
	 * Clicking the checkbox only refreshes the enabled state; the flag itself is read later in
	 * commitChanges.
	 */
	private void useStepSizeCBActionPerformed(ActionEvent evt) {
		enableDisable();
	}

	/**
	 * Ignores evt, which lets initializeCustomizer call it with null. For example, index 2 shows
	 * COND_PANEL, while index -1 (no selection) falls to default and leaves the current card
	 * showing.
	 */
	private void typeCBActionPerformed(ActionEvent evt) {
		CardLayout cl = (CardLayout) (cardPanel.getLayout());
		switch (typeCB.getSelectedIndex()) {
		case 0:
			cl.show(cardPanel, "COUNT_PANEL");
			break;
		case 1:
			cl.show(cardPanel, "RANGE_PANEL");
			break;
		case 2:
			cl.show(cardPanel, "COND_PANEL");
			break;
		case 3:
			cl.show(cardPanel, "ARRAY_PANEL");
			break;
		default:
			break;
		}
	}

	/**
	 * Enables or disables the step-size field and its button together from the checkbox state;
	 * disabling keeps their text.
	 */
	private void enableDisable() {
		boolean stepEnable = useStepSizeCB.isSelected();
		stepSizeTF.setEnabled(stepEnable);
		stepSizeBrowseButton.setEnabled(stepEnable);
	}

	/**
	 * Reads this.bean, so the bean must be set before this runs; the cast throws
	 * ClassCastException for any bean that is not a Repeater.
	 */
	protected void initializeCustomizer() {
		Repeater repeater = (Repeater) this.bean;
		// The operand and array fields get their design here rather than in initComponents because
		// the design comes from the bean; setDesign runs before the setSelectedVariable calls
		// below.
		rhsVarTF.setVariableType(1);
		rhsVarTF.setDesign(bean.getDesign());
		rhsVarTF.setExcludeBean(bean);

		lhsVarTF.setVariableType(1);
		lhsVarTF.setDesign(bean.getDesign());
		lhsVarTF.setExcludeBean(bean);
		
		arrayTF.setDesign(bean.getDesign());
		arrayTF.setAllowArraySelection(true);
		arrayTF.setVariableType(0);

		// setSelectedIndex throws IllegalArgumentException if the stored type is outside -1 to 3.
		typeCB.setSelectedIndex(repeater.getRepeatType());
		// Each null check leaves its field empty, as created, when the bean has no value for it.
		if (repeater.getRepeatTimes() != null) {
			countTextField.setText(repeater.getRepeatTimes());
		}

		if (repeater.getRepeatIndexStart() != null) {
			startIdxTF.setText(repeater.getRepeatIndexStart());
		}
		if (repeater.getRepeatIndexStop() != null) {
			endIdxTF.setText(repeater.getRepeatIndexStop());
		}
		if (repeater.getConditionLhsVariable() != null) {
			lhsVarTF.setSelectedVariable(repeater.getConditionLhsVariable());
		}
		if (repeater.getConditionRhsVariable() != null) {
			rhsVarTF.setSelectedVariable(repeater.getConditionRhsVariable());
		}
		condCB.setSelectedIndex(repeater.getConditionComparisonType());
		// Programmatic setSelected on a JCheckBox fires no ActionEvent, so the checkbox listener
		// does not run here; enableDisable is called at the end instead.
		useStepSizeCB.setSelected(repeater.isUseStepSize());
		if (repeater.getStepSizeVar() != null) {
			stepSizeTF.setText(repeater.getStepSizeVar());
		}
		if (repeater.getReferenceArray() != null)
			arrayTF.setSelectedVariable(repeater.getReferenceArray());
		// Explicitly syncs the visible card and the step-size row to the restored values, whether
		// or not the programmatic selections above notified any listener.
		typeCBActionPerformed(null);
		enableDisable();
	}

	/**
	 * @see com.norsavia.design.gui.GAppBeanCustomizer#commitChanges()
	 */
	public boolean commitChanges() {
		// Checks before writing anything: first the step size when enabled, then only the inputs
		// of the selected mode; the first failure shows an error dialog and returns false with the
		// bean unchanged.
		Repeater repeater = (Repeater) bean;
		// The step-size text is trimmed before it is checked as a number variable.
		if (useStepSizeCB.isSelected()
				&& !bean.getDesign().isValidNumberVariable(
						stepSizeTF.getText().trim())) {
			JOptionPane.showMessageDialog(this, "Invalid Step Size.", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Fields of the other modes are not checked, yet all of them are saved below, so values
		// for inactive modes are kept as entered.
		switch (typeCB.getSelectedIndex()) {
		case 0:
			if (!bean.getDesign().isValidNumberVariable(
					countTextField.getText())) {
				JOptionPane.showMessageDialog(this,
						"Invalid Repeat Count.", "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			break;
		case 1:
			if (!bean.getDesign().isValidNumberVariable(startIdxTF.getText())) {
				JOptionPane.showMessageDialog(this,
						"Invalid Repeat Start Index.", "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (!bean.getDesign().isValidNumberVariable(endIdxTF.getText())) {
				JOptionPane.showMessageDialog(this,
						"Invalid Repeat End Index.", "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			break;
		case 2:
			// The right operand is checked before the left, so when both are rejected the dialog
			// names the right one.
			if (!bean.getDesign().isValidNumberVariable(
					rhsVarTF.getSelectedVariable())) {
				JOptionPane.showMessageDialog(this,
						"Invalid condition variable "
								+ rhsVarTF.getSelectedVariable(), "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (!bean.getDesign().isValidNumberVariable(
					lhsVarTF.getSelectedVariable())) {
				JOptionPane.showMessageDialog(this,
						"Invalid condition variable "
								+ lhsVarTF.getSelectedVariable(), "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			break;
		case 3:
			// Accepts either a number array or a string array and fails only when both checks
			// reject the selected variable.
			if (!bean.getDesign().isValidNumberArrayVariable(
					arrayTF.getSelectedVariable())
					&& !bean.getDesign().isValidStringArrayVariable(
							arrayTF.getSelectedVariable())) {
				JOptionPane.showMessageDialog(this,
						"Select a valid array variable ", "Error",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			break;
		}
		// Reached only after every check passes; all fields are written whatever the mode, with
		// text fields trimmed, so switching modes later restores the earlier entries.
		repeater.setRepeatType(typeCB.getSelectedIndex());
		repeater.setRepeatTimes(countTextField.getText().trim());
		repeater.setRepeatIndexStart(startIdxTF.getText().trim());
		repeater.setRepeatIndexStop(endIdxTF.getText().trim());
		repeater.setConditionRhsVariable(rhsVarTF.getSelectedVariable());
		repeater.setConditionLhsVariable(lhsVarTF.getSelectedVariable());
		repeater.setConditionComparisonType(condCB.getSelectedIndex());
		repeater.setUseStepSize(useStepSizeCB.isSelected());
		// Saved even when the box is unticked, next to the useStepSize flag written on the
		// previous line.
		repeater.setStepSizeVar(stepSizeTF.getText().trim());
		repeater.setReferenceArray(arrayTF.getSelectedVariable());
		// Returning true tells the caller the bean now holds the edited settings.
		return true;
	}
}
