/*
 * Editor panel for a SteamCalc bean, with five input fields and a read-only help text. The layout
 * is built in the constructor without touching the bean, so it can run before a bean is attached.
 * initializeCustomizer then loads each field from the bean's stored input and ties the field to
 * the bean's design. commitChanges trims and checks every field, requires at least two non-blank
 * ones, and writes all five back only when every check passes; on failure the bean is left
 * unchanged.
 */
package com.norsavia.components.steamcalc;

import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

/**
 * SteamCalc customizer: the five inputs of the steam67 lookup, each a number variable or a
 * number, of which at least two must be given.
 */
public class SteamCalcCustomizer extends GAppBeanCustomizer {
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel jLabel5;
	/**
	 * weightTF holds the specific volume input (the third label) and is stored through the bean's
	 * weight property.
	 */
	private DesignVariableTextField temperatureTF;
	private DesignVariableTextField pressureTF;
	private DesignVariableTextField weightTF;
	private DesignVariableTextField enthalpyTF;
	private DesignVariableTextField entropyTF;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;

	public SteamCalcCustomizer() {
		initComponents();
	}

	/**
	 * Builds the widgets and the layout only. Nothing here reads the bean.
	 */
	private void initComponents() {
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		jLabel5 = new JLabel();
		temperatureTF = new DesignVariableTextField();
		pressureTF = new DesignVariableTextField();
		weightTF = new DesignVariableTextField();
		enthalpyTF = new DesignVariableTextField();
		entropyTF = new DesignVariableTextField();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("Temperature (F) :");
		jLabel2.setText("Pressure (psia) :");
		jLabel3.setText("Specific Volume (cuft/lbm) :");
		jLabel4.setText("Enthalpy (btu/lbm) :");
		jLabel5.setText("Entropy (btu/lbm/R) :");

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));

		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(6);
		// The help text is only shown to the user; nothing in this class enforces what it
		// describes.
		jTextArea1.setText("Give at least two of the five inputs, each a number variable or a number, in imperial units; leave the others blank. Each trigger runs the steam67 program of the platform's bin directory with the inputs whose values are good, and sets the outputs it reports: temperature, pressure, specific_volume, enthalpy, entropy, quality (%), saturation_temperature, saturation_pressure, degrees_superheat, degrees_subcooling, viscosity (lbf*s/ft^2) and critical_velocity (ft/s).\n"
				+ "An output the program does not report keeps its value. With fewer than two good inputs every output is set to -99999 with a bad status. Continue fires after the lookup; it does not fire when the program cannot be run or reports a value that is not a number.\n");
		jTextArea1.setWrapStyleWord(true);
		jScrollPane1.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// The scroll pane prefers 392 by 150 pixels and can grow without limit in both directions.
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 392, Short.MAX_VALUE)
		);
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally, the labels form one column and the fields a second column at a preferred
		// width of 260; the information panel spans the full width below.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel1)
					.addComponent(jLabel2)
					.addComponent(jLabel3)
					.addComponent(jLabel4)
					.addComponent(jLabel5))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(temperatureTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(pressureTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(weightTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(enthalpyTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(entropyTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE))
				.addContainerGap())
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		// Vertically, each label shares a baseline row with its field, fields keep their preferred
		// height, and the information panel takes the remaining height.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(temperatureTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(pressureTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel3)
					.addComponent(weightTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel4)
					.addComponent(enthalpyTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel5)
					.addComponent(entropyTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	/**
	 * Gives one field the bean's design and the bean as its excluded bean, then preselects the
	 * bean's stored variable; bean must already be set.
	 */
	private void initializeField(DesignVariableTextField field, String variable) {
		field.setVariableType(1);
		field.setExcludeBean(bean);
		field.setDesign(bean.getDesign());
		field.setSelectedVariable(variable);
	}

	/**
	 * Called once a bean is attached, so the field values come from that bean's current inputs.
	 */
	protected void initializeCustomizer() {
		SteamCalc steamCalc = (SteamCalc) bean;
		initializeField(temperatureTF, steamCalc.getTemperature());
		initializeField(pressureTF, steamCalc.getPressure());
		initializeField(weightTF, steamCalc.getWeight());
		initializeField(enthalpyTF, steamCalc.getEnthalpy());
		initializeField(entropyTF, steamCalc.getEntropy());
	}

	/**
	 * Checks that a non-blank input is a number variable or a number.
	 * @return false after telling the user
	 */
	private boolean checkInput(Design design, String what, String input) {
		// A blank input passes, because it means the value is not given; the caller trims first,
		// so whitespace counts as blank.
		if (!input.isEmpty() && !design.isValidNumberVariable(input)) {
			JOptionPane.showMessageDialog(this, "Invalid " + what + " variable " + input,
					"Invalid variable", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Checks every input, and that at least two are given, before anything is written.
	 */
	public boolean commitChanges() {
		Design design = bean.getDesign();
		// Trimmed values are both validated and stored, so an input of spaces is saved as blank.
		String temperature = temperatureTF.getSelectedVariable().trim();
		String pressure = pressureTF.getSelectedVariable().trim();
		String weight = weightTF.getSelectedVariable().trim();
		String enthalpy = enthalpyTF.getSelectedVariable().trim();
		String entropy = entropyTF.getSelectedVariable().trim();

		// The checks short-circuit: the first invalid input shows one dialog and stops, and later
		// inputs are not checked.
		if (!checkInput(design, "temperature", temperature) || !checkInput(design, "pressure", pressure)
				|| !checkInput(design, "specific volume", weight) || !checkInput(design, "enthalpy", enthalpy)
				|| !checkInput(design, "entropy", entropy)) {
			return false;
		}
		// Counts non-blank inputs. Temperature and pressure alone give 2 and pass; temperature
		// alone gives 1 and shows the dialog.
		int given = 0;
		for (String input : new String[] { temperature, pressure, weight, enthalpy, entropy }) {
			if (!input.isEmpty()) {
				given++;
			}
		}
		if (given < 2) {
			JOptionPane.showMessageDialog(this, "Enter at least two of the five inputs",
					"Too few inputs", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// All five are written, blanks included, so clearing a field clears that input on the
		// bean.
		SteamCalc steamCalc = (SteamCalc) bean;
		steamCalc.setTemperature(temperature);
		steamCalc.setPressure(pressure);
		steamCalc.setWeight(weight);
		steamCalc.setEnthalpy(enthalpy);
		steamCalc.setEntropy(entropy);
		// True only after every setter has run; every false return above happens before any write.
		return true;
	}
}
