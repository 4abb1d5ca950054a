/*
 * Swing editor for a ParametricTest bean: a form for the output CSV path, a hold-condition
 * variable and a repeat flag, with two tabs. One tab holds two tag lists, controllables and
 * results; the other holds a table of tests whose value columns follow the controllables list.
 * initializeCustomizer copies the bean into two DefaultListModels and a TestTableModel, and it
 * must run before any button is used because the handlers dereference those models. Edits stay in
 * the models until commitChanges validates them and writes everything back to the bean in one
 * pass. Adding or removing a controllable pushes the whole list to the table model, which resets
 * each test's parameters and rebuilds the columns.
 */
package com.norsavia.components.parametrictest;

import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.ExtFileChooser;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * Customizer for the Parametric Test component.
 */
public class ParametricTestCustomizer extends GAppBeanCustomizer {

	/**
	 * Adds spreadsheet-style behaviour to testsTable; it wraps that table, so it can only be
	 * created once initComponents has built it.
	 */
	ExcelAdapter testsTableAdapter;
	/**
	 * Both models are created in initializeCustomizer and replace the placeholder list models set
	 * in initComponents; until then these fields are null.
	 */
	DefaultListModel<String> outputListModel, inputListModel;
	/**
	 * Holds the working copy of the tests; every output change must be forwarded here so the table
	 * columns stay in step with outputListModel.
	 */
	TestTableModel testTableModel;
	boolean repeatTests;

	public ParametricTestCustomizer() {
		initComponents();
		// Must follow initComponents, since testsTable is still null before that call.
		testsTableAdapter = new ExcelAdapter(testsTable);
	}

	private void initComponents() {

		jLabel1 = new JLabel();
		outputFileTF = new JTextField();
		outFileBrowseButton = new JButton();
		jTabbedPane1 = new JTabbedPane();
		jPanel1 = new JPanel();
		jSplitPane1 = new JSplitPane();
		jPanel2 = new JPanel();
		addOutputB = new JButton();
		removeOutputB = new JButton();
		jLabel2 = new JLabel();
		outputTagGroupTF = new JTextField();
		jScrollPane4 = new JScrollPane();
		outputsList = new JList<String>();
		jPanel4 = new JPanel();
		jScrollPane3 = new JScrollPane();
		inputsList = new JList<String>();
		addInputB = new JButton();
		removeInputB = new JButton();
		jLabel3 = new JLabel();
		inputTagGroupTF = new JTextField();
		jPanel3 = new JPanel();
		jScrollPane1 = new JScrollPane();
		testsTable = new JTable();
		addTestButton = new JButton();
		removeTestButton = new JButton();
		jLabel4 = new JLabel();
		holdConditionTF = new com.norsavia.design.gui.DesignVariableTextField();
		checkBoxRepeatTests = new JCheckBox();

		jLabel1.setText("Test Output File :");

		outFileBrowseButton.setText("...");
		outFileBrowseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				outFileBrowseButtonActionPerformed(evt);
			}
		});

		jSplitPane1.setResizeWeight(0.5);

		jPanel2.setBorder(BorderFactory
				.createTitledBorder("Controllables (Outputs to DCS)"));

		addOutputB.setText("Add");
		addOutputB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addOutputBActionPerformed(evt);
			}
		});

		removeOutputB.setText("Remove");
		removeOutputB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				removeOutputBActionPerformed(evt);
			}
		});

		jLabel2.setText("Tag Group :");

		// Placeholder model with five fixed items; initializeCustomizer replaces it with
		// outputListModel.
		outputsList.setModel(new AbstractListModel<String>() {
			String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4",
					"Item 5" };

			public int getSize() {
				return strings.length;
			}

			public String getElementAt(int i) {
				return strings[i];
			}
		});
		jScrollPane4.setViewportView(outputsList);

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		// In these GroupLayout calls -1 is DEFAULT_SIZE, -2 is PREFERRED_SIZE and 32767 is
		// Short.MAX_VALUE, so a component given (-1, 366, 32767) starts at 366 and may grow
		// without limit.
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel2Layout
						.createSequentialGroup()
						.addComponent(addOutputB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeOutputB).addContainerGap(-1, 32767))
				.addGroup(
						jPanel2Layout.createSequentialGroup()
								.addComponent(jLabel2)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(outputTagGroupTF))
				.addComponent(jScrollPane4));
		jPanel2Layout
				.setVerticalGroup(jPanel2Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								jPanel2Layout
										.createSequentialGroup()
										.addGroup(
												jPanel2Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(jLabel2)
														.addComponent(
																outputTagGroupTF,
																-2, -1, -2))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jScrollPane4, -1, 366,
												32767)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanel2Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(addOutputB)
														.addComponent(
																removeOutputB))));

		jSplitPane1.setLeftComponent(jPanel2);

		jPanel4.setBorder(BorderFactory
				.createTitledBorder("Results (Inputs from DCS)"));

		// Placeholder like the outputs list; it is replaced by inputListModel in
		// initializeCustomizer.
		inputsList.setModel(new AbstractListModel<String>() {
			String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4",
					"Item 5" };

			public int getSize() {
				return strings.length;
			}

			public String getElementAt(int i) {
				return strings[i];
			}
		});
		jScrollPane3.setViewportView(inputsList);

		addInputB.setText("Add");
		addInputB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addInputBActionPerformed(evt);
			}
		});

		removeInputB.setText("Remove");
		removeInputB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				removeInputBActionPerformed(evt);
			}
		});

		jLabel3.setText("Tag Group :");

		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(jScrollPane3).addGroup(
				jPanel4Layout
						.createSequentialGroup()
						.addComponent(addInputB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeInputB).addGap(0, 271, 32767))
				.addGroup(
						jPanel4Layout
								.createSequentialGroup()
								.addComponent(jLabel3)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(inputTagGroupTF)));
		jPanel4Layout
				.setVerticalGroup(jPanel4Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								jPanel4Layout
										.createSequentialGroup()
										.addGroup(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(jLabel3)
														.addComponent(
																inputTagGroupTF,
																-2, -1, -2))
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jScrollPane3, -1, 366,
												32767)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(
												jPanel4Layout
														.createParallelGroup(
																GroupLayout.Alignment.BASELINE)
														.addComponent(addInputB)
														.addComponent(
																removeInputB))));

		jSplitPane1.setRightComponent(jPanel4);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(jSplitPane1,
				GroupLayout.Alignment.TRAILING));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(jSplitPane1));

		jTabbedPane1.addTab("Test Parameters", jPanel1);

		// Four-by-four placeholder; initializeCustomizer swaps in a TestTableModel whose columns
		// come from the bean's outputs.
		testsTable.setModel(new DefaultTableModel(new Object[][] { { null,
				null, null, null }, { null, null, null, null },
				{ null, null, null, null }, { null, null, null, null } },
				new String[] { "Title 1", "Title 2", "Title 3", "Title 4" }));
		jScrollPane1.setViewportView(testsTable);

		addTestButton.setText("Add");
		addTestButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				addTestButtonActionPerformed(evt);
			}
		});

		removeTestButton.setText("Remove");
		removeTestButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				removeTestButtonActionPerformed(evt);
			}
		});

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel3Layout
						.createSequentialGroup()
						.addComponent(addTestButton)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(removeTestButton).addGap(0, 0, 32767))
				.addComponent(jScrollPane1, -1, 734, 32767));
		jPanel3Layout.setVerticalGroup(jPanel3Layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						jPanel3Layout
								.createSequentialGroup()
								.addComponent(jScrollPane1, -1, 417, 32767)
								.addPreferredGap(
										LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(
										jPanel3Layout
												.createParallelGroup(
														GroupLayout.Alignment.BASELINE)
												.addComponent(addTestButton)
												.addComponent(removeTestButton))));

		jTabbedPane1.addTab("Tests", jPanel3);

		jLabel4.setText("Test Hold Condition :");

		checkBoxRepeatTests.setText("Repeat Tests");

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// The parallel group built with resizable false keeps the 570-wide output file field and
		// the hold-condition field in one column, while the trailing container gap absorbs extra
		// width.
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addComponent(jTabbedPane1).addGroup(
				layout.createSequentialGroup()
					.addContainerGap()
					.addGroup(
							layout.createParallelGroup(
									GroupLayout.Alignment.LEADING)
								.addComponent(jLabel1)
								.addComponent(jLabel4))
					.addGap(10, 10, 10)
					.addGroup(
							layout.createParallelGroup(
									GroupLayout.Alignment.LEADING, false)
								.addComponent(checkBoxRepeatTests)
								.addGroup(
									layout.createSequentialGroup()
										.addComponent(outputFileTF, -2, 570, -2)
										.addPreferredGap(
												LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(outFileBrowseButton, -2,
												28, -2))
								.addComponent(holdConditionTF, -1, -1, 32767))
					.addContainerGap(-1, 32767)));
		layout.setVerticalGroup(layout
				.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
							.addContainerGap()
							.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
									.addComponent(jLabel1)
									.addComponent(outputFileTF, -2, -1, -2)
									.addComponent(outFileBrowseButton))
							.addPreferredGap(
									LayoutStyle.ComponentPlacement.RELATED)
							.addGroup(
									layout.createParallelGroup(
											GroupLayout.Alignment.LEADING)
										.addComponent(holdConditionTF, -2, -1, -2)
										.addComponent(jLabel4))
							.addPreferredGap(
									LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(checkBoxRepeatTests)
							.addPreferredGap(
									LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(jTabbedPane1)));
	}

	/**
	 * Appends one blank test whose parameters are set from the current output tags, so it gets one
	 * value cell per controllable.
	 */
	private void addTestButtonActionPerformed(ActionEvent evt) {
		testTableModel.addTest();
	}

	/**
	 * JTable returns an empty array when nothing is selected, in which case removeTests removes
	 * nothing but still refreshes the table.
	 */
	private void removeTestButtonActionPerformed(ActionEvent evt) {
		int[] rows = testsTable.getSelectedRows();
		if (rows != null) {
			testTableModel.removeTests(rows);
		}
	}

	/**
	 * showConfirmDialog returns 0 (OK_OPTION) only when OK is pressed; cancelling or closing the
	 * dialog leaves the list untouched. Splitting on whitespace means tags may be separated by
	 * spaces, tabs or newlines. For example, "\n A1  B2\nC3" splits into "", "A1", "B2", "C3"; the
	 * leading empty token is skipped and three tags are appended. Existing tags are not checked,
	 * so a repeated tag is added again.
	 */
	private void addOutputBActionPerformed(ActionEvent e) {
		JTextArea ta = new JTextArea(20, 20);
		if (0 == JOptionPane.showConfirmDialog(this, new JScrollPane(ta), "One tag per line",
				JOptionPane.OK_CANCEL_OPTION)) {
			String tagList = ta.getText();
			String[] tokens = tagList.split("\\s+");
			for (String tok : tokens) {
				if (!tok.trim().equals("")) {
					outputListModel.addElement(tok);
				}
			}
			// The full list, not just the new tags, is sent to the table model, which reassigns
			// every test's parameters and rebuilds its columns.
			String[] newOutputList = new String[outputListModel.size()];
			outputListModel.copyInto(newOutputList);
			testTableModel.setOutputs(newOutputList);
		}
	}

	/**
	 * Indices are removed from highest to lowest so each removal does not shift the ones still
	 * pending. For a selection {1, 3}, index 3 goes first and then index 1, so both target the
	 * originally selected items.
	 */
	private void removeOutputBActionPerformed(ActionEvent evt) {
		int[] rows = outputsList.getSelectedIndices();
		if (rows != null) {
			Arrays.sort(rows);
			for (int i = rows.length - 1; i >= 0; i--) {
				outputListModel.removeElementAt(rows[i]);
			}
			// As with adding, the table model receives the shortened list so the columns for
			// removed tags disappear.
			String[] newOutputList = new String[outputListModel.size()];
			outputListModel.copyInto(newOutputList);
			testTableModel.setOutputs(newOutputList);
		}
	}

	/**
	 * Works like the output dialog, but result tags are not sent to the table model, because test
	 * columns only reflect controllables.
	 */
	private void addInputBActionPerformed(ActionEvent e) {
		JTextArea ta = new JTextArea(20, 20);
		if (0 == JOptionPane.showConfirmDialog(this, new JScrollPane(ta), "One tag per line",
				JOptionPane.OK_CANCEL_OPTION)) {
			String tagList = ta.getText();
			String[] tokens = tagList.split("\\s+");
			for (String tok : tokens) {
				if (!tok.trim().equals("")) {
					inputListModel.addElement(tok);
				}
			}
		}
	}

	/**
	 * Uses the same descending removal as the outputs list; the table is unaffected.
	 */
	private void removeInputBActionPerformed(ActionEvent evt) {
		int[] rows = inputsList.getSelectedIndices();
		if (rows != null) {
			Arrays.sort(rows);
			for (int i = rows.length - 1; i >= 0; i--) {
				inputListModel.removeElementAt(rows[i]);
			}
		}
	}

	/**
	 * Only fills the text field; the path reaches the bean when commitChanges succeeds.
	 */
	private void outFileBrowseButtonActionPerformed(ActionEvent e) {
		ExtFileChooser chooser = new ExtFileChooser("csv", "CSV");
		if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
			outputFileTF.setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

	/**
	 * Loads the bean into the form; the cast throws ClassCastException if the bean is not a
	 * ParametricTest.
	 */
	protected void initializeCustomizer() {

		ParametricTest paramTest = (ParametricTest) bean;

		outputFileTF.setText(paramTest.getTestOutputFilename());

		// The type is set before the design and the selected variable, matching the order in which
		// the field is configured here.
		holdConditionTF.setVariableType(1);
		holdConditionTF.setDesign(paramTest.getDesign());
		holdConditionTF.setSelectedVariable(paramTest.getTestHoldCondition());

		checkBoxRepeatTests.setSelected(paramTest.isRepeatTests());

		outputTagGroupTF.setText(paramTest.getOutputTagGroup());
		outputListModel = new DefaultListModel<String>();
		String[] outputs = paramTest.getOutputs();
		for (String out : outputs) {
			outputListModel.addElement(out);
		}
		// Swapping in the real model drops the placeholder items set during initComponents.
		outputsList.setModel(outputListModel);

		inputTagGroupTF.setText(paramTest.getInputTagGroup());
		inputListModel = new DefaultListModel<String>();
		String[] inputs = paramTest.getInputs();
		for (String in : inputs) {
			inputListModel.addElement(in);
		}
		inputsList.setModel(inputListModel);

		// Columns come from a second getOutputs call rather than from outputListModel; both start
		// from the same bean state. The model stores new TestInfo objects built from the bean's
		// tests, so adding or removing rows does not change the bean's own array before a commit.
		testTableModel = new TestTableModel(paramTest.getTests(), paramTest
				.getOutputs());
		testsTable.setModel(testTableModel);
	}

	/**
	 * All three checks run before any setter, so a failed commit returns false and leaves the bean
	 * as it was. A blank file name, an empty output list or an empty test table each shows an
	 * error and stops the commit. An empty input list and blank tag groups are accepted.
	 */
	public boolean commitChanges() {
		ParametricTest paramTest = (ParametricTest) bean;

		if (outputFileTF.getText().trim().equals("")) {
			JOptionPane.showMessageDialog(this, "Enter a valid file name",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (outputListModel.size() < 1) {
			JOptionPane.showMessageDialog(this,
					"Enter at least one output parameter", "Error",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The array is taken once and reused both for the empty check and for setTests below.
		TestInfo[] tests = testTableModel.getTestInfos();
		if (tests.length < 1) {
			JOptionPane.showMessageDialog(this, "Enter at least one test",
					"Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Text values are trimmed before storing, so " run.csv " is saved as "run.csv".
		paramTest.setTestOutputFilename(outputFileTF.getText().trim());
		paramTest.setTestHoldCondition(holdConditionTF.getSelectedVariable());
		paramTest.setOutputTagGroup(outputTagGroupTF.getText().trim());

		paramTest.setInputTagGroup(inputTagGroupTF.getText().trim());
		String[] newOutputList = new String[outputListModel.size()];
		outputListModel.copyInto(newOutputList);
		paramTest.setOutputs(newOutputList);

		String[] newInputList = new String[inputListModel.size()];
		inputListModel.copyInto(newInputList);
		paramTest.setInputs(newInputList);
		// The repeat flag is read straight from the checkbox; it was loaded from isRepeatTests in
		// initializeCustomizer.
		paramTest.setRepeatTests(this.checkBoxRepeatTests.isSelected());

		paramTest.setTests(tests);
		return true;
	}

	/**
	 * Column 0 is the test name, column 1 the duration, and every later column is one output tag.
	 * With outputs {"A", "B"} there are 4 columns, and column 3 shows parameter index 1 of each
	 * test.
	 */
	class TestTableModel extends AbstractTableModel {

		/**
		 * Rows of the table, in display order; row index equals list index.
		 */
		ArrayList<TestInfo> tests = new ArrayList<TestInfo>();
		/**
		 * Shared with whoever supplied the array; it is reassigned, not copied, by setOutputs.
		 */
		String[] outputs;

		public TestTableModel(TestInfo[] tsts, String[] outputs) {
			for (TestInfo tst : tsts) {
				tests.add(new TestInfo(tst));
			}
			this.outputs = outputs;
		}

		public int getRowCount() {
			return tests.size();
		}

		public int getColumnCount() {
			return outputs.length + 2;
		}

		/**
		 * Value columns index getParameters by columnIndex - 2, which assumes each test's
		 * parameter array is ordered like outputs, as setParameters(outputs) arranges.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				return tests.get(rowIndex).getName();
			} else if (columnIndex == 1) {
				return tests.get(rowIndex).getDurationInSeconds();
			}
			if (columnIndex - 2 < outputs.length) {
				return tests.get(rowIndex).getParameters()[columnIndex - 2]
						.getValue();
			}
			return "?";
		}

		/**
		 * Invalid edits are dropped without a message, and the cell keeps its previous value.
		 */
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			if (columnIndex == 0) {
				tests.get(rowIndex).setName(aValue.toString().trim());
			} else if (columnIndex == 1) {
				// The Integer branch handles values from the numeric editor chosen by
				// getColumnClass; other objects are parsed from their text, and something like
				// "ten" is ignored.
				if (aValue instanceof Integer) {
					tests.get(rowIndex).setDurationInSeconds(((Integer) aValue).intValue());
				} else {
					try {
						tests.get(rowIndex).setDurationInSeconds(Integer.parseInt(aValue.toString()));
					} catch (NumberFormatException nfe) {
					}
				}
			} else if (columnIndex - 2 < outputs.length) {
				// A value is stored only if Double.parseDouble accepts it, and then as trimmed
				// text rather than as a number. "2.5" and " 4 " are stored as "2.5" and "4", "1e3"
				// is kept as "1e3", and "abc" is discarded.
				try {
					// Only accept values that parse as numbers
					Double.valueOf(Double.parseDouble(aValue
							.toString()));
					tests.get(rowIndex).getParameters()[columnIndex - 2]
							.setValue(aValue.toString().trim());
				} catch (Exception e) {
				}
			}
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		/**
		 * Reporting Integer for the duration column makes JTable use its number renderer and
		 * editor, which is why setValueAt may receive an Integer.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 1) {
				return Integer.class;
			}

			return String.class;
		}

		/**
		 * Value-column headers are the output tags themselves, so renaming outputs changes the
		 * headers on the next structure refresh.
		 */
		public String getColumnName(int column) {
			if (column == 0) {
				return "Test Name";
			} else if (column == 1) {
				return "Duration (secs)";
			} else {
				return outputs[column - 2];
			}
		}

		/**
		 * Fires a full structure change rather than a row insertion, so the JTable rebuilds both
		 * its columns and its rows.
		 */
		public void addTest() {
			TestInfo newTest = new TestInfo();
			newTest.setParameters(outputs);
			tests.add(newTest);
			fireTableStructureChanged();
		}

		/**
		 * Sorts the caller's array in place and deletes from the highest index down, so the
		 * remaining indices still point at the selected rows.
		 */
		public void removeTests(int[] indices) {
			Arrays.sort(indices);
			for (int i = indices.length - 1; i >= 0; i--) {
				tests.remove(indices[i]);
			}
			fireTableStructureChanged();
		}

		/**
		 * Every existing test gets its parameters reassigned to the new tag list before the
		 * structure refresh, so the number of value cells per row matches the new column count.
		 */
		public void setOutputs(String[] newOutputs) {
			this.outputs = newOutputs;
			for (TestInfo tst : tests) {
				tst.setParameters(outputs);
			}
			fireTableStructureChanged();
		}

		/**
		 * Returns a new array, but its elements are the same TestInfo objects the table edits, so
		 * later table edits would show through it.
		 */
		public TestInfo[] getTestInfos() {
			TestInfo[] retval = new TestInfo[tests.size()];
			tests.toArray(retval);
			return retval;
		}
	}

	// Variables declaration
	private JButton addInputB;
	private JButton addOutputB;
	private JButton addTestButton;
	private JCheckBox checkBoxRepeatTests;
	private com.norsavia.design.gui.DesignVariableTextField holdConditionTF;
	private JTextField inputTagGroupTF;
	private JList<String> inputsList;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane3;
	private JScrollPane jScrollPane4;
	private JSplitPane jSplitPane1;
	private JTabbedPane jTabbedPane1;
	private JButton outFileBrowseButton;
	private JTextField outputFileTF;
	private JTextField outputTagGroupTF;
	private JList<String> outputsList;
	private JButton removeInputB;
	private JButton removeOutputB;
	private JButton removeTestButton;
	private JTable testsTable;
	// End of variables declaration
}
