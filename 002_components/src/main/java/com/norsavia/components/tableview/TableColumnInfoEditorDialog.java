/*
 * Edits one TableColumnInfo in place. The constructor copies the column's fields into the
 * controls, and updateFields enables only the controls that matter for the chosen type. OK first
 * validates the date format and both colour lists. Only when every check passes does it write
 * every field back and close with RET_OK. Cancel or the close box writes nothing. The colours live
 * in two ValueColorsPanel instances, a number one and a string one. Only one of them is visible,
 * chosen by type, and the hidden one takes no space.
 */
package com.norsavia.components.tableview;

import java.awt.Dialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Edits one column of a TableView in place: header, type, editable, string map, date format and
 * value-based colours (numbers, or strings for string columns). OK checks the date format and the
 * colour values; a refusal keeps the dialog open.
 */
public class TableColumnInfoEditorDialog extends javax.swing.JDialog {
	private static final long serialVersionUID = 1L;

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	/**
	 * The selected index is stored as the column type, and updateFields tests these same indices:
	 * 1 Date Time, 2 String Mapped, 3 Component Link, 4 String. Reordering the entries changes the
	 * meaning of stored types.
	 */
	static final String[] COLUMN_TYPE_STRINGS = {"Number", "Date Time", "String Mapped", "Component Link", "String"};

	private final TableColumnInfo columnInfo;

	public TableColumnInfoEditorDialog(java.awt.Window parent, TableColumnInfo columnInfo) {
		super(parent, "Column", Dialog.ModalityType.DOCUMENT_MODAL);
		this.columnInfo = columnInfo;
		initComponents();
		headerTF.setText(columnInfo.getColumnHeader());
		// The stored type must be between 0 and 4; JComboBox.setSelectedIndex throws
		// IllegalArgumentException for any other index.
		typeCB.setSelectedIndex(columnInfo.getColumnType());
		editableCB.setSelected(columnInfo.isEditable());
		// A string map is shown one entry per line, and a null map as an empty area.
		stringMapTA.setText(columnInfo.getStringMap() == null ? "" : String.join("\n", columnInfo.getStringMap()));
		dateFormatTF.setText(columnInfo.getDateFormat());
		colorCB.setSelected(columnInfo.isValueBasedBackgroundColor());
		numberColorsPanel.setPairs(columnInfo.getValueColors());
		stringColorsPanel.setPairs(columnInfo.getStringValueColors());
		// Runs once every control holds the loaded values, so the enabled and visible states
		// reflect both the type and the colour checkbox.
		updateFields();
		// Packed after updateFields, so the size is computed with only the colour panel for this
		// type visible.
		pack();
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * Only the fields of the chosen type are enabled; string columns take string colours.
	 */
	private void updateFields() {
		int type = typeCB.getSelectedIndex();
		// Editable is off for Date Time and Component Link.
		editableCB.setEnabled(type != 1 && type != 3);
		stringMapTA.setEnabled(type == 2);
		dateFormatTF.setEnabled(type == 1);
		// Component Link allows no value colours at all, which is why the number panel is also
		// disabled for type 3 even when the checkbox is ticked. The string panel only tests the
		// checkbox, because it is visible only for type 4.
		colorCB.setEnabled(type != 3);
		numberColorsPanel.setVisible(type != 4);
		stringColorsPanel.setVisible(type == 4);
		numberColorsPanel.setEnabled(colorCB.isSelected() && type != 3);
		stringColorsPanel.setEnabled(colorCB.isSelected());
	}

	private void okButtonActionPerformed() {
		ArrayList<ValueColorPair> numberColors;
		ArrayList<ValueColorPair> stringColors;
		try {
			// The formatter is built only to test the pattern; an unknown unquoted letter such as
			// "yyyy-qq" throws IllegalArgumentException. The check runs whatever the type, even
			// while the field is disabled.
			new SimpleDateFormat(dateFormatTF.getText());
		} catch (IllegalArgumentException ex) {
			JOptionPane.showMessageDialog(this, "Invalid date format " + dateFormatTF.getText(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Both panels are read, including the hidden one, so an invalid entry in the hidden list
		// also blocks OK.
		try {
			numberColors = numberColorsPanel.getPairs();
			stringColors = stringColorsPanel.getPairs();
		} catch (Exception ex) {
			// The message from getPairs names the failing row.
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Nothing is written until all checks have passed, so a refusal leaves columnInfo
		// untouched.
		columnInfo.setColumnHeader(headerTF.getText());
		columnInfo.setColumnType(typeCB.getSelectedIndex());
		columnInfo.setEditable(editableCB.isSelected());
		ArrayList<String> map = new ArrayList<>();
		// Each line is trimmed and blank lines are dropped. For example, "Off\n\n On \n" gives
		// [Off, On], so the map index counts only non-blank lines.
		for (String line : stringMapTA.getText().split("\n")) {
			if (!line.trim().isEmpty()) {
				map.add(line.trim());
			}
		}
		// An all-blank area is stored as null, which the constructor turns back into an empty
		// area.
		columnInfo.setStringMap(map.isEmpty() ? null : map.toArray(new String[map.size()]));
		// The date format and both colour lists are saved whatever the type, so switching the type
		// back later finds them again.
		columnInfo.setDateFormat(dateFormatTF.getText());
		columnInfo.setValueBasedBackgroundColor(colorCB.isSelected());
		columnInfo.setValueColors(numberColors);
		columnInfo.setStringValueColors(stringColors);
		doClose(RET_OK);
	}

	private void initComponents() {
		headerL = new javax.swing.JLabel();
		headerTF = new javax.swing.JTextField();
		typeL = new javax.swing.JLabel();
		typeCB = new javax.swing.JComboBox<>(COLUMN_TYPE_STRINGS);
		editableCB = new javax.swing.JCheckBox();
		stringMapL = new javax.swing.JLabel();
		jScrollPane1 = new javax.swing.JScrollPane();
		stringMapTA = new javax.swing.JTextArea();
		dateFormatL = new javax.swing.JLabel();
		dateFormatTF = new javax.swing.JTextField();
		colorCB = new javax.swing.JCheckBox();
		numberColorsPanel = new ValueColorsPanel(false);
		stringColorsPanel = new ValueColorsPanel(true);
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				doClose(RET_CANCEL);
			}
		});

		// keeps the line breaks of a multi-line header
		headerTF.getDocument().putProperty("filterNewlines", Boolean.FALSE);
		headerL.setText("Header :");
		typeL.setText("Type :");
		// Both the type box and the colour checkbox re-run updateFields, because the colour panels
		// depend on both.
		typeCB.addActionListener(evt -> updateFields());
		editableCB.setText("Editable at runtime");
		stringMapL.setText("String Map (one per line, index 0 first) :");
		stringMapTA.setColumns(20);
		stringMapTA.setRows(4);
		jScrollPane1.setViewportView(stringMapTA);
		dateFormatL.setText("Date Format :");
		colorCB.setText("Background colour based on value");
		colorCB.addActionListener(evt -> updateFields());
		okButton.setText("OK");
		okButton.addActionListener(evt -> okButtonActionPerformed());
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(evt -> doClose(RET_CANCEL));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
												.addComponent(headerL)
												.addComponent(typeL)
												.addComponent(dateFormatL))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(headerTF, javax.swing.GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
												.addComponent(typeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(dateFormatTF)))
								.addComponent(editableCB)
								.addComponent(stringMapL)
								.addComponent(jScrollPane1)
								.addComponent(colorCB)
								.addComponent(numberColorsPanel)
								.addComponent(stringColorsPanel)
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addComponent(okButton)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(cancelButton)))
						.addContainerGap())
		);
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{cancelButton, okButton});
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(headerL)
								.addComponent(headerTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(typeL)
								.addComponent(typeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(editableCB)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(stringMapL)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 80, Short.MAX_VALUE)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(dateFormatL)
								.addComponent(dateFormatTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(colorCB)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(numberColorsPanel)
						.addComponent(stringColorsPanel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(cancelButton)
								.addComponent(okButton))
						.addContainerGap())
		);
		// Makes a hidden colour panel take no space, since both panels sit in the same vertical
		// sequence.
		layout.setHonorsVisibility(true);
		// Enter in a field presses OK and so runs the same validation.
		getRootPane().setDefaultButton(okButton);
	}

	private void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	private javax.swing.JButton cancelButton;
	private javax.swing.JCheckBox colorCB;
	private javax.swing.JLabel dateFormatL;
	private javax.swing.JTextField dateFormatTF;
	private javax.swing.JCheckBox editableCB;
	private javax.swing.JLabel headerL;
	private javax.swing.JTextField headerTF;
	private javax.swing.JScrollPane jScrollPane1;
	private ValueColorsPanel numberColorsPanel;
	private javax.swing.JButton okButton;
	private javax.swing.JLabel stringMapL;
	private javax.swing.JTextArea stringMapTA;
	private ValueColorsPanel stringColorsPanel;
	private javax.swing.JComboBox<String> typeCB;
	private javax.swing.JLabel typeL;
	private int returnStatus = RET_CANCEL;
}
