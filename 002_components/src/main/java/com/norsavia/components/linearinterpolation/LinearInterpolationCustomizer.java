/*
 * Edits a LinearInterpolation bean through five design-variable fields for X1, Y1, X2, Y2 and X,
 * one field for where the result goes, and a combo box for what happens outside X1..X2.
 * initializeCustomizer binds each field to the bean's design and fills it from the bean.
 * commitChanges trims every entry and checks them all against the design, and only then writes
 * them back, so a refused commit leaves the bean as it was. Both methods read the inherited bean
 * field, which must be set and must be a LinearInterpolation.
 */
package com.norsavia.components.linearinterpolation;

import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * LinearInterpolation customizer: the two points (X1, Y1) and (X2, Y2), the X to interpolate at,
 * where the result goes and what happens outside X1..X2.
 */
public class LinearInterpolationCustomizer extends GAppBeanCustomizer {
	/** Index i is limits option i (LIMIT, EXTRAPOLATE, SET_BAD). */
	private static final String[] LIMITS_OPTION_NAMES = { "Limit to Y1..Y2", "Extrapolate", "Extrapolate and set bad" };

	/**
	 * jLabel1 to jLabel7 caption the rows X1, Y1, X2, Y2, X, Result and Outside X1..X2, from top
	 * to bottom.
	 */
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	/**
	 * Each field holds either a literal value or a variable name; initField binds it to the bean's
	 * design before use.
	 */
	private DesignVariableTextField x1TF;
	private DesignVariableTextField y1TF;
	private DesignVariableTextField x2TF;
	private DesignVariableTextField y2TF;
	private DesignVariableTextField xInterpTF;
	private DesignVariableTextField resultTF;
	/**
	 * The selected index is the limits option itself, read from and written to the bean as an int.
	 */
	private JComboBox<String> limitsCB;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;

	public LinearInterpolationCustomizer() {
		initComponents();
	}

	/**
	 * Lays out seven rows, with captions in one column and inputs in a second column that is 260
	 * pixels wide and stretches with the customizer, followed by the Information panel.
	 */
	private void initComponents() {
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		jLabel6 = new JLabel();
		jLabel7 = new JLabel();
		x1TF = new DesignVariableTextField();
		y1TF = new DesignVariableTextField();
		x2TF = new DesignVariableTextField();
		y2TF = new DesignVariableTextField();
		xInterpTF = new DesignVariableTextField();
		resultTF = new DesignVariableTextField();
		limitsCB = new JComboBox<>();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("X1 :");
		jLabel2.setText("Y1 :");
		jLabel3.setText("X2 :");
		jLabel4.setText("Y2 :");
		jLabel5.setText("X :");
		jLabel6.setText("Result :");
		jLabel7.setText("Outside X1..X2 :");

		// The array order fixes the mapping from index to option, so reordering
		// LIMITS_OPTION_NAMES would change which option commitChanges stores.
		limitsCB.setModel(new DefaultComboBoxModel<>(LIMITS_OPTION_NAMES));

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));

		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(6);
		// The help text quotes LinearInterpolation.RESULT_VARIABLE_NAME, the same constant
		// commitChanges accepts as a result target, so the two always agree.
		jTextArea1.setText("Result = Y1 + (X - X1) / (X2 - X1) * (Y2 - Y1). X1, Y1, X2, Y2 and X are numbers or number variables.\n"
				+ "Result: " + LinearInterpolation.RESULT_VARIABLE_NAME + " for this component's own variable, or a number variable of another component to write the result to.\n"
				+ "Outside X1..X2 the result is limited to the range of Y1 and Y2, extrapolated, or extrapolated with a bad status. A bad input gives -99999 with a bad status.\n");
		jTextArea1.setWrapStyleWord(true);
		// Shows the text from its start.
		jTextArea1.setCaretPosition(0);
		jScrollPane1.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel1)
					.addComponent(jLabel2)
					.addComponent(jLabel3)
					.addComponent(jLabel4)
					.addComponent(jLabel5)
					.addComponent(jLabel6)
					.addComponent(jLabel7))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(x1TF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(y1TF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(x2TF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(y2TF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(xInterpTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(resultTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(limitsCB, 0, 260, Short.MAX_VALUE))
				.addContainerGap())
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(x1TF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(y1TF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel3)
					.addComponent(x2TF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel4)
					.addComponent(y2TF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel5)
					.addComponent(xInterpTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel6)
					.addComponent(resultTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel7)
					.addComponent(limitsCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	/**
	 * Reads the inherited bean and its design, so it must run after the bean is set;
	 * initializeCustomizer calls it once for each of the six fields.
	 */
	private void initField(DesignVariableTextField field, String variable) {
		// Type 1 is the code EditSeriesDialog documents for a number variable, the same kind
		// commitChanges checks with isValidNumberVariable.
		field.setVariableType(1);
		// Passes this customizer's own bean to the field as the one to exclude.
		field.setExcludeBean(bean);
		field.setDesign(bean.getDesign());
		field.setSelectedVariable(variable);
	}

	protected void initializeCustomizer() {
		// Throws ClassCastException if the bean is not a LinearInterpolation.
		LinearInterpolation interpolation = (LinearInterpolation) bean;
		initField(x1TF, interpolation.getX1());
		initField(y1TF, interpolation.getY1());
		initField(x2TF, interpolation.getX2());
		initField(y2TF, interpolation.getY2());
		initField(xInterpTF, interpolation.getXInterp());
		initField(resultTF, interpolation.getResultName());
		// The stored option is used directly as the index; a stored value of 3 or more, or below
		// -1, makes JComboBox throw IllegalArgumentException.
		limitsCB.setSelectedIndex(interpolation.getLimitsOption());
	}

	/**
	 * @return false, after telling so, when the field does not hold a number or number variable
	 */
	private boolean checkNumber(Design design, String name, String value) {
		// The check is left to the design, and name only labels the message; e.g. name "Y2" with
		// value "abc" shows "Invalid Y2 variable abc".
		if (design.isValidNumberVariable(value))
			return true;
		JOptionPane.showMessageDialog(this, "Invalid " + name + " variable " + value, "Invalid variable",
				JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * Checks every input and the result before anything is written.
	 */
	public boolean commitChanges() {
		LinearInterpolation interpolation = (LinearInterpolation) bean;
		// The design comes from the bean, the same design initField gave the fields.
		Design design = interpolation.getDesign();
		// Each entry is trimmed before it is checked and stored, so stray spaces never reach the
		// bean.
		String x1 = x1TF.getSelectedVariable().trim();
		String y1 = y1TF.getSelectedVariable().trim();
		String x2 = x2TF.getSelectedVariable().trim();
		String y2 = y2TF.getSelectedVariable().trim();
		String xInterp = xInterpTF.getSelectedVariable().trim();
		String result = resultTF.getSelectedVariable().trim();

		// The || chain stops at the first failing input, so at most one error dialog appears; e.g.
		// with both X1 and X2 bad, only X1 is reported.
		if (!checkNumber(design, "X1", x1) || !checkNumber(design, "Y1", y1) || !checkNumber(design, "X2", x2)
				|| !checkNumber(design, "Y2", y2) || !checkNumber(design, "X", xInterp))
			return false;
		// The component's own variable, or a number variable to write the result to.
		if (!result.equals(LinearInterpolation.RESULT_VARIABLE_NAME) && !design.isValidNumberVariable(result)) {
			// Reached only when the result is neither RESULT_VARIABLE_NAME, compared exactly after
			// trimming, nor a number variable that the design accepts.
			JOptionPane.showMessageDialog(this, "Invalid result variable " + result, "Invalid variable",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The writes start only after every check above has passed, so a refused commit leaves the
		// bean unchanged.
		interpolation.setX1(x1);
		interpolation.setY1(y1);
		interpolation.setX2(x2);
		interpolation.setY2(y2);
		interpolation.setXInterp(xInterp);
		interpolation.setResultName(result);
		// Stores the combo box index as the option number, 0 to 2 in LIMITS_OPTION_NAMES order.
		interpolation.setLimitsOption(limitsCB.getSelectedIndex());
		return true;
	}
}
