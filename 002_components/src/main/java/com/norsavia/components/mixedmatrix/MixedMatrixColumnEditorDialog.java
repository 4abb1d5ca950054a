/*
 * Copies every display setting of one MixedMatrixColumn into the form when the dialog opens. It
 * keeps the enabled and visible fields in step with the chosen type and the colour checkbox, and
 * on OK writes them all back to the same column object. OK runs all of its checks before any
 * setter, so a refusal leaves the column as it was, and Cancel or the close box never touch it.
 * The header-link field gets the design, IRuntimeView as its component types, and the matrix as
 * the calling bean.
 */
package com.norsavia.components.mixedmatrix;

import com.norsavia.components.tableview.ValueColorPair;
import com.norsavia.components.tableview.ValueColorsPanel;
import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignComponentNameField;
import com.norsavia.design.runtime.ui.IRuntimeView;
import com.norsavia.utils.text.TextUtils;

import java.awt.Dialog;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Edits one mixed matrix column in place: its name, its type (number, date time, string mapped or
 * string) and how the runtime table shows it (header, shown or not, editable, string map, date
 * format, alignment, value-based colours, numbers or strings for string columns, and the
 * component whose view a click on the header opens). OK checks the name, the date format and the
 * colour values; a refusal keeps the dialog open.
 */
public class MixedMatrixColumnEditorDialog extends javax.swing.JDialog {
	private static final long serialVersionUID = 1L;

	public static final int RET_CANCEL = 0;
	public static final int RET_OK = 1;

	private final MixedMatrixColumn column;

	public MixedMatrixColumnEditorDialog(java.awt.Window parent, MixedMatrixColumn column, Design design, MixedMatrix matrix) {
		super(parent, "Column " + column.getName(), Dialog.ModalityType.DOCUMENT_MODAL);
		this.column = column;
		// initComponents has to run first, because the lines below configure and fill widgets that
		// it creates.
		initComponents();
		linkField.setDesign(design);
		linkField.setComponentTypes(new Class<?>[] {IRuntimeView.class});
		linkField.setCallingBean(matrix);
		nameTF.setText(column.getName());
		headerTF.setText(column.getColumnDisplayHeader());
		displayCB.setSelected(column.isDisplayColumn());
		// The combo index is the column's display type code. The entries of COLUMN_TYPE_STRINGS
		// must therefore be in type-code order, and OK stores the index back through
		// setColumnDisplayType using the same mapping.
		typeCB.setSelectedIndex(column.getColumnDisplayType());
		editableCB.setSelected(column.isUserEditable());
		// A null map shows as an empty area. Entries are joined with "\n", the separator OK splits
		// on, so unchanged non-blank entries come back in the same order.
		stringMapTA.setText(column.getDisplayStringMap() == null ? "" : String.join("\n", column.getDisplayStringMap()));
		dateFormatTF.setText(column.getDisplayDateFormat());
		// Linear search for the stored alignment constant. If none matches, the combo keeps its
		// first entry, which a JComboBox built from an array selects by default.
		for (int i = 0; i < MixedMatrixColumn.TEXT_HORIZONTAL_ALIGN.length; i++) {
			if (MixedMatrixColumn.TEXT_HORIZONTAL_ALIGN[i] == column.getDisplayHorizontalAlign()) {
				alignCB.setSelectedIndex(i);
			}
		}
		colorCB.setSelected(column.isValueBasedBackgroundColor());
		// Both colour lists are loaded whatever the type; only one panel is shown, but OK reads
		// and stores both.
		colorsPanel.setPairs(column.getValueColors());
		stringColorsPanel.setPairs(column.getStringValueColors());
		// A null link is shown as empty, and OK turns an empty link back into null.
		linkField.setComponentName(column.getHeaderHyperLink() == null ? "" : column.getHeaderHyperLink());
		// Runs after every field is loaded, so the states match the loaded type and colour flag.
		// It also runs before pack, so the hidden colour panel takes no space.
		updateFields();
		pack();
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	/**
	 * Only the fields of the chosen type are enabled; string columns take string colours.
	 */
	private void updateFields() {
		// Also called whenever the type combo or the colour checkbox fires an action.
		int type = typeCB.getSelectedIndex();
		// Editing is offered for every type except date time. A disabled editableCB keeps its
		// checked state and OK still writes it.
		editableCB.setEnabled(type != MixedMatrixColumn.DATE_TIME_TYPE);
		stringMapTA.setEnabled(type == MixedMatrixColumn.STRING_MAPPED_TYPE);
		dateFormatTF.setEnabled(type == MixedMatrixColumn.DATE_TIME_TYPE);
		// Exactly one colour panel is visible: the string panel for STRING_TYPE, the other panel
		// for every other type.
		colorsPanel.setVisible(type != MixedMatrixColumn.STRING_TYPE);
		stringColorsPanel.setVisible(type == MixedMatrixColumn.STRING_TYPE);
		// Both panels follow the checkbox, so the one that becomes visible after a type change is
		// already in the right state.
		colorsPanel.setEnabled(colorCB.isSelected());
		stringColorsPanel.setEnabled(colorCB.isSelected());
	}

	private void okButtonActionPerformed() {
		// An empty cleaned name stops OK before any other check.
		String name = TextUtils.ToAlphaNumericAndUnderscore(nameTF.getText().trim());
		if (name.isEmpty()) {
			JOptionPane.showMessageDialog(this, "Column name cannot be empty", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The SimpleDateFormat is built only to test the pattern, which throws
		// IllegalArgumentException when the pattern is malformed. The pattern is tested for every
		// type, because OK stores dateFormatTF for every type.
		try {
			new SimpleDateFormat(dateFormatTF.getText());
		} catch (IllegalArgumentException ex) {
			JOptionPane.showMessageDialog(this, "Invalid date format " + dateFormatTF.getText(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		ArrayList<ValueColorPair> colors;
		ArrayList<ValueColorPair> stringColors;
		// Both panels are parsed even though one is hidden. Any exception from getPairs is shown
		// by its message and stops OK before anything is written.
		try {
			colors = colorsPanel.getPairs();
			stringColors = stringColorsPanel.getPairs();
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Nothing below can refuse, so every setter runs once the checks above have passed.
		column.setName(name);
		column.setColumnDisplayHeader(headerTF.getText());
		column.setDisplayColumn(displayCB.isSelected());
		column.setColumnDisplayType(typeCB.getSelectedIndex());
		column.setUserEditable(editableCB.isSelected());
		ArrayList<String> map = new ArrayList<>();
		// Blank lines are dropped and the rest are trimmed. For example, the text " Off \n\nOn"
		// stores {"Off", "On"}.
		for (String line : stringMapTA.getText().split("\n")) {
			if (!line.trim().isEmpty()) {
				map.add(line.trim());
			}
		}
		// An all-blank area stores null rather than an empty array, the same null the constructor
		// shows as empty.
		column.setDisplayStringMap(map.isEmpty() ? null : map.toArray(new String[map.size()]));
		// Stored exactly as typed, untrimmed, whatever the type.
		column.setDisplayDateFormat(dateFormatTF.getText());
		// The combo lists TEXT_HORIZONTAL_ALIGN_STRINGS, but its index is read into
		// TEXT_HORIZONTAL_ALIGN, so the two arrays must line up index for index.
		column.setDisplayHorizontalAlign(MixedMatrixColumn.TEXT_HORIZONTAL_ALIGN[alignCB.getSelectedIndex()]);
		column.setValueBasedBackgroundColor(colorCB.isSelected());
		column.setValueColors(colors);
		column.setStringValueColors(stringColors);
		String link = linkField.getComponentName().trim();
		// A blank link is stored as null.
		column.setHeaderHyperLink(link.isEmpty() ? null : link);
		doClose(RET_OK);
	}

	private void initComponents() {
		nameL = new javax.swing.JLabel();
		nameTF = new javax.swing.JTextField();
		headerL = new javax.swing.JLabel();
		headerTF = new javax.swing.JTextField();
		displayCB = new javax.swing.JCheckBox();
		typeL = new javax.swing.JLabel();
		typeCB = new javax.swing.JComboBox<>(MixedMatrixColumn.COLUMN_TYPE_STRINGS);
		editableCB = new javax.swing.JCheckBox();
		stringMapL = new javax.swing.JLabel();
		jScrollPane1 = new javax.swing.JScrollPane();
		stringMapTA = new javax.swing.JTextArea();
		dateFormatL = new javax.swing.JLabel();
		dateFormatTF = new javax.swing.JTextField();
		alignL = new javax.swing.JLabel();
		alignCB = new javax.swing.JComboBox<>(MixedMatrixColumn.TEXT_HORIZONTAL_ALIGN_STRINGS);
		colorCB = new javax.swing.JCheckBox();
		colorsPanel = new ValueColorsPanel(false);
		// The panel built with true is the one loaded with and written to the string value
		// colours; the other handles the colours for every non-string type.
		stringColorsPanel = new ValueColorsPanel(true);
		linkL = new javax.swing.JLabel();
		linkField = new DesignComponentNameField();
		okButton = new javax.swing.JButton();
		cancelButton = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				doClose(RET_CANCEL);
			}
		});

		nameL.setText("Name :");
		// keeps the line breaks of a multi-line header
		headerTF.getDocument().putProperty("filterNewlines", Boolean.FALSE);
		headerL.setText("Display Header :");
		displayCB.setText("Show in runtime table");
		typeL.setText("Display Type :");
		// Re-runs updateFields so enabling and panel visibility follow the chosen type as soon as
		// it changes.
		typeCB.addActionListener(evt -> updateFields());
		editableCB.setText("Editable at runtime");
		stringMapL.setText("String Map (one per line, index 0 first) :");
		stringMapTA.setColumns(20);
		stringMapTA.setRows(4);
		jScrollPane1.setViewportView(stringMapTA);
		dateFormatL.setText("Date Format :");
		alignL.setText("Alignment :");
		colorCB.setText("Background colour based on value");
		// The same refresh for the colour checkbox, which enables or disables both colour panels.
		colorCB.addActionListener(evt -> updateFields());
		linkL.setText("Header Link :");
		okButton.setText("OK");
		okButton.addActionListener(evt -> okButtonActionPerformed());
		cancelButton.setText("Cancel");
		cancelButton.addActionListener(evt -> doClose(RET_CANCEL));

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Labels are right-aligned in one column with their inputs in the next, while checkboxes,
		// the map area and both colour panels span the full width.
		layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
												.addComponent(nameL)
												.addComponent(headerL)
												.addComponent(typeL)
												.addComponent(dateFormatL)
												.addComponent(alignL)
												.addComponent(linkL))
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
												.addComponent(nameTF, javax.swing.GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
												.addComponent(headerTF)
												.addComponent(typeCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(dateFormatTF)
												.addComponent(alignCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
												.addComponent(linkField)))
								.addComponent(displayCB)
								.addComponent(editableCB)
								.addComponent(stringMapL)
								.addComponent(jScrollPane1)
								.addComponent(colorCB)
								.addComponent(colorsPanel)
								.addComponent(stringColorsPanel)
								.addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addComponent(okButton)
										.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(cancelButton)))
						.addContainerGap())
		);
		layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{cancelButton, okButton});
		// Both colour panels occupy one slot stacked vertically. Only one is visible at a time,
		// and GroupLayout gives the hidden one no space.
		layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(nameL)
								.addComponent(nameTF, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(displayCB)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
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
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(alignL)
								.addComponent(alignCB, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(colorCB)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(colorsPanel)
						.addComponent(stringColorsPanel)
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
								.addComponent(linkL)
								.addComponent(linkField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
								.addComponent(cancelButton)
								.addComponent(okButton))
						.addContainerGap())
		);
		// Enter runs okButtonActionPerformed, so it goes through every check that clicking OK
		// does.
		getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Stores the status before hiding, so the caller released by the modal show reads the final
	 * value.
	 */
	private void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}

	private javax.swing.JComboBox<String> alignCB;
	private javax.swing.JLabel alignL;
	private javax.swing.JButton cancelButton;
	private javax.swing.JCheckBox colorCB;
	private ValueColorsPanel colorsPanel;
	private javax.swing.JLabel dateFormatL;
	private javax.swing.JTextField dateFormatTF;
	private javax.swing.JCheckBox displayCB;
	private javax.swing.JCheckBox editableCB;
	private javax.swing.JLabel headerL;
	private javax.swing.JTextField headerTF;
	private javax.swing.JScrollPane jScrollPane1;
	private DesignComponentNameField linkField;
	private javax.swing.JLabel linkL;
	private javax.swing.JLabel nameL;
	private javax.swing.JTextField nameTF;
	private javax.swing.JButton okButton;
	private javax.swing.JLabel stringMapL;
	private ValueColorsPanel stringColorsPanel;
	private javax.swing.JTextArea stringMapTA;
	private javax.swing.JComboBox<String> typeCB;
	private javax.swing.JLabel typeL;
	/**
	 * Stays RET_CANCEL unless OK passes all its checks.
	 */
	private int returnStatus = RET_CANCEL;
}
