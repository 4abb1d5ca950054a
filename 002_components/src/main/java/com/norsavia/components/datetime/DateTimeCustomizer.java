/*
 * Lets a user edit a DateTime bean: its operation, its date time pattern, and the two design
 * variables that the conversions read. initializeCustomizer copies the bean's values into the
 * combo box, the format field and the two DesignVariableTextFields. commitChanges validates those
 * entries and then writes them back. When any check fails it returns false and leaves the bean as
 * it was. Picking an operation calls updateEnabledFields, which keeps the enabled state of the two
 * variable fields in step with the selection.
 */
package com.norsavia.components.datetime;

import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;

import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * DateTime customizer: the operation, the date time format and the variable each conversion
 * reads. Only the variable of the chosen operation can be edited and is checked.
 */
public class DateTimeCustomizer extends GAppBeanCustomizer {
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	/**
	 * Filled with every OperationType value in the enum's declaration order. Its selection decides
	 * which variable field is enabled and which variable commitChanges checks.
	 */
	private JComboBox<DateTime.OperationType> operationCB;
	private JTextField formatTF;
	/**
	 * Editable only under SecondsToTime. On commit its entry must pass isValidNumberVariable.
	 */
	private DesignVariableTextField secondsTF;
	/**
	 * Editable only under StringToTime. On commit its entry must pass isValidStringVariable.
	 */
	private DesignVariableTextField stringTF;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JTextArea jTextArea1;

	public DateTimeCustomizer() {
		initComponents();
	}

	private void initComponents() {
		jLabel1 = new JLabel();
		jLabel2 = new JLabel();
		jLabel3 = new JLabel();
		jLabel4 = new JLabel();
		operationCB = new JComboBox<>();
		formatTF = new JTextField();
		secondsTF = new DesignVariableTextField();
		stringTF = new DesignVariableTextField();
		jPanel1 = new JPanel();
		jScrollPane1 = new JScrollPane();
		jTextArea1 = new JTextArea();

		jLabel1.setText("Operation :");
		jLabel2.setText("Date Time Format :");
		jLabel3.setText("Seconds Since 1970 :");
		jLabel4.setText("String to Convert :");

		operationCB.setModel(new DefaultComboBoxModel<>(DateTime.OperationType.values()));
		// Every action on the combo box re-evaluates which of the two variable fields is enabled.
		operationCB.addActionListener(evt -> updateEnabledFields());

		jPanel1.setBorder(BorderFactory.createTitledBorder("Information"));

		jTextArea1.setEditable(false);
		jTextArea1.setColumns(20);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(6);
		jTextArea1.setText("Operation: the time to break into Year, Month, Date, DayOfWeek, Hour, Minute, Second, SecondsSince1970, MillisecondsSince1970 and DateTimeString: the current time, the time of a number variable holding seconds since Jan 1, 1970, or the time read from a string variable with the date time format.\n"
				+ "Date Time Format: the pattern of DateTimeString and of the string to convert, e.g. MM/dd/yy HH:mm:ss (Java SimpleDateFormat).\n"
				+ "When the conversion fails the Error output fires instead of Continue.\n");
		jTextArea1.setWrapStyleWord(true);
		jScrollPane1.setViewportView(jTextArea1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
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
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(jLabel1)
					.addComponent(jLabel2)
					.addComponent(jLabel3)
					.addComponent(jLabel4))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(operationCB, 0, 260, Short.MAX_VALUE)
					.addComponent(formatTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(secondsTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
					.addComponent(stringTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE))
				.addContainerGap())
			.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel1)
					.addComponent(operationCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel2)
					.addComponent(formatTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel3)
					.addComponent(secondsTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(jLabel4)
					.addComponent(stringTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	/**
	 * Enum constants are compared by identity, which is exact for them. Any operation other than
	 * these two disables both fields. For example, picking StringToTime enables stringTF and
	 * disables secondsTF.
	 */
	private void updateEnabledFields() {
		secondsTF.setEnabled(operationCB.getSelectedItem() == DateTime.OperationType.SecondsToTime);
		stringTF.setEnabled(operationCB.getSelectedItem() == DateTime.OperationType.StringToTime);
	}

	/**
	 * Each variable field gets its variable type, its excluded bean and its design before the
	 * stored variable is selected in it. The format and the operation are loaded after that.
	 */
	protected void initializeCustomizer() {
		DateTime dateTime = (DateTime) bean;
		Design design = dateTime.getDesign();

		secondsTF.setVariableType(1);
		secondsTF.setExcludeBean(bean);
		secondsTF.setDesign(design);
		secondsTF.setSelectedVariable(dateTime.getCalculateTimeTotalSeconds());

		stringTF.setVariableType(2);
		stringTF.setExcludeBean(bean);
		stringTF.setDesign(design);
		stringTF.setSelectedVariable(dateTime.getStringToConvert());

		formatTF.setText(dateTime.getDateTimeFormat());
		operationCB.setSelectedItem(dateTime.getOperationType());
		// Called explicitly so the enabled state matches the loaded operation whether or not
		// setSelectedItem fires an action event, for instance when that item was already selected.
		updateEnabledFields();
	}

	/**
	 * Checks the format and the variable of the chosen operation before anything is written.
	 */
	public boolean commitChanges() {
		DateTime dateTime = (DateTime) bean;
		DateTime.OperationType operation = (DateTime.OperationType) operationCB.getSelectedItem();
		// The trimmed text is what gets stored, while the error dialog quotes the raw field text.
		String format = formatTF.getText().trim();
		String seconds = secondsTF.getSelectedVariable().trim();
		String string = stringTF.getSelectedVariable().trim();

		// SimpleDateFormat accepts an empty pattern, so emptiness is rejected by hand and sent
		// into the same catch to share its message. A pattern with an unknown letter, such as
		// "yy-bb", makes the constructor throw IllegalArgumentException, while "MM/dd/yy HH:mm:ss"
		// passes.
		try {
			if (format.isEmpty())
				throw new IllegalArgumentException("empty");
			new SimpleDateFormat(format);
		} catch (IllegalArgumentException ex) {
			JOptionPane.showMessageDialog(this, "Invalid date time format " + formatTF.getText(),
					"Invalid date time format", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// A variable is checked only under the operation that reads it, so an empty or stale
		// string variable does not block a SecondsToTime commit.
		if (operation == DateTime.OperationType.SecondsToTime && !dateTime.getDesign().isValidNumberVariable(seconds)) {
			JOptionPane.showMessageDialog(this, "Invalid seconds variable " + seconds,
					"Invalid variable", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if (operation == DateTime.OperationType.StringToTime && !dateTime.getDesign().isValidStringVariable(string)) {
			JOptionPane.showMessageDialog(this, "Invalid string variable " + string,
					"Invalid variable", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Reached only after every check passes. Both variable names are stored whatever the
		// operation, so switching back later finds the unused one as it was.
		dateTime.setOperationType(operation);
		dateTime.setDateTimeFormat(format);
		dateTime.setCalculateTimeTotalSeconds(seconds);
		dateTime.setStringToConvert(string);
		return true;
	}
}
