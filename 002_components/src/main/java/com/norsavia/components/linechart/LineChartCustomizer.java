/*
 * Edits a LineChart bean through a row of header fields, three tabs (lines, Y axes, other) and a
 * help panel. initializeCustomizer loads the chart into working state: a new lines list of
 * SeriesInfo objects, an AxesTableModel, and the background colour. The line buttons and
 * EditSeriesDialog change that list, and the axis buttons change the table model. commitChanges
 * runs every check first and then writes all of that state to the chart, so a refused commit
 * leaves the chart untouched. The line and axis handlers use lines and axesModel, so they work
 * only after initializeCustomizer has run with a bean.
 */
package com.norsavia.components.linechart;

import com.norsavia.components.barchart.AxesTableModel;
import com.norsavia.components.barchart.AxisInfo;
import com.norsavia.design.Design;
import com.norsavia.design.GAppThread;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.utils.ui.ChartColorPalette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * LineChart customizer: the lines (each a number variable, edited in an EditSeriesDialog), the Y
 * axes, how much history the chart keeps, and its look. It works on copies of the lines and axes
 * and writes everything back only from commitChanges, after the checks.
 */
public class LineChartCustomizer extends GAppBeanCustomizer {
	private static final long serialVersionUID = 1L;

	/**
	 * Null when the chart has no colour and none has been picked; that null is written back even
	 * though the swatch then shows grey.
	 */
	private Color chartBackgroundColor;
	/**
	 * Working list of lines, which replaces the chart's lines only in commitChanges.
	 */
	ArrayList<SeriesInfo> lines;
	/**
	 * Rows edited by the Y Axes table; created in initializeCustomizer, so it is null before then.
	 */
	AxesTableModel axesModel;

	private JLabel titleL;
	private JTextField titleTF;
	private JLabel dateFormatL;
	private JTextField dateFormatTF;
	private JLabel backgroundL;
	private JLabel backgroundColorLabel;
	private JCheckBox disableViewCB;
	private JCheckBox updateOnThreadCB;
	private JComboBox<String> updateThreadNameCB;
	private JLabel historyL;
	private JRadioButton timePeriodRB;
	private JTextField historyMinsTF;
	private JLabel minutesL;
	private JRadioButton numValuesRB;
	private JTextField maxValuesTF;
	private JLabel valuesL;
	private JTabbedPane tabbedPane;
	private JPanel linesPanel;
	private JScrollPane linesSP;
	private JList<SeriesInfo> linesJList;
	private JButton addLineButton;
	private JButton editLineButton;
	private JButton removeLineButton;
	private JPanel axesPanel;
	private JScrollPane axesSP;
	private JTable axesJTable;
	private JButton addAxisButton;
	private JButton removeAxisButton;
	private JPanel otherPanel;
	private JLabel legendL;
	private JComboBox<String> legendPositionCB;
	private JCheckBox verticalXAxisLabelsCB;
	private JPanel infoPanel;
	private JScrollPane infoSP;
	private JTextArea infoTA;

	public LineChartCustomizer() {
		initComponents();
		// A value typed into the axes table reaches the model when the table loses focus.
		axesJTable.putClientProperty("terminateEditOnFocusLost", true);
		// A double-click edits the selected line, just as the Edit button does.
		linesJList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				if (evt.getClickCount() == 2)
					editLineButtonActionPerformed();
			}
		});
	}

	/**
	 * Builds the header rows, the three tabs and the help panel, and wires every listener except
	 * the list double-click, which the constructor adds.
	 */
	private void initComponents() {
		titleL = new JLabel();
		titleTF = new JTextField();
		dateFormatL = new JLabel();
		dateFormatTF = new JTextField();
		backgroundL = new JLabel();
		backgroundColorLabel = new JLabel();
		disableViewCB = new JCheckBox();
		updateOnThreadCB = new JCheckBox();
		updateThreadNameCB = new JComboBox<>();
		historyL = new JLabel();
		timePeriodRB = new JRadioButton();
		historyMinsTF = new JTextField();
		minutesL = new JLabel();
		numValuesRB = new JRadioButton();
		maxValuesTF = new JTextField();
		valuesL = new JLabel();
		tabbedPane = new JTabbedPane();
		linesPanel = new JPanel();
		linesSP = new JScrollPane();
		linesJList = new JList<>();
		addLineButton = new JButton();
		editLineButton = new JButton();
		removeLineButton = new JButton();
		axesPanel = new JPanel();
		axesSP = new JScrollPane();
		axesJTable = new JTable();
		addAxisButton = new JButton();
		removeAxisButton = new JButton();
		otherPanel = new JPanel();
		legendL = new JLabel();
		// The index order Bottom, Top, Right, Left is the legend position number stored in the
		// chart.
		legendPositionCB = new JComboBox<>(new String[] { "Bottom", "Top", "Right", "Left" });
		verticalXAxisLabelsCB = new JCheckBox();
		infoPanel = new JPanel();
		infoSP = new JScrollPane();
		infoTA = new JTextArea();

		titleL.setText("Chart Title :");
		dateFormatL.setText("Date Format :");
		backgroundL.setText("Background Color :");
		backgroundColorLabel.setBorder(BorderFactory.createBevelBorder(0));
		backgroundColorLabel.setOpaque(true);
		backgroundColorLabel.setPreferredSize(new Dimension(50, 22));
		backgroundColorLabel.setToolTipText("Click to choose the colour");
		backgroundColorLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// The chooser opens on the swatch's colour, which is grey when no colour is set,
				// and returns null on cancel, which keeps the old colour.
				Color newColor = JColorChooser.showDialog(LineChartCustomizer.this, "Chart Background Color", backgroundColorLabel.getBackground());
				if (newColor != null) {
					chartBackgroundColor = newColor;
					backgroundColorLabel.setBackground(newColor);
				}
			}
		});
		disableViewCB.setText("Disable View");
		updateOnThreadCB.setText("Update only on thread");
		// The thread combo can be used only while this box is ticked.
		updateOnThreadCB.addActionListener(e -> updateThreadNameCB.setEnabled(updateOnThreadCB.isSelected()));

		historyL.setText("History :");
		// Grouping makes the two history choices exclusive, and each choice re-runs
		// updateHistoryFields.
		ButtonGroup historyGroup = new ButtonGroup();
		historyGroup.add(timePeriodRB);
		historyGroup.add(numValuesRB);
		timePeriodRB.setText("Keep the last");
		timePeriodRB.addActionListener(e -> updateHistoryFields());
		minutesL.setText("minutes");
		numValuesRB.setText("Keep the last");
		numValuesRB.addActionListener(e -> updateHistoryFields());
		valuesL.setText("values");

		// Lines
		linesSP.setViewportView(linesJList);
		addLineButton.setText("Add");
		addLineButton.addActionListener(e -> addLineButtonActionPerformed());
		editLineButton.setText("Edit");
		editLineButton.addActionListener(e -> editLineButtonActionPerformed());
		removeLineButton.setText("Remove");
		removeLineButton.addActionListener(e -> removeLineButtonActionPerformed());
		GroupLayout linesLayout = new GroupLayout(linesPanel);
		linesPanel.setLayout(linesLayout);
		linesLayout.setHorizontalGroup(
			linesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(linesLayout.createSequentialGroup()
				.addComponent(addLineButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(editLineButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(removeLineButton)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addComponent(linesSP, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
		);
		linesLayout.setVerticalGroup(
			linesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(linesLayout.createSequentialGroup()
				.addGroup(linesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addLineButton)
					.addComponent(editLineButton)
					.addComponent(removeLineButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(linesSP, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE))
		);
		tabbedPane.addTab("Lines", linesPanel);

		// Axes
		axesSP.setViewportView(axesJTable);
		addAxisButton.setText("Add");
		// Adds a row straight to axesModel; the chart sees the new axis only on commit.
		addAxisButton.addActionListener(e -> axesModel.addAxis());
		removeAxisButton.setText("Remove");
		removeAxisButton.addActionListener(e -> removeAxisButtonActionPerformed());
		GroupLayout axesLayout = new GroupLayout(axesPanel);
		axesPanel.setLayout(axesLayout);
		axesLayout.setHorizontalGroup(
			axesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(axesLayout.createSequentialGroup()
				.addComponent(addAxisButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(removeAxisButton)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addComponent(axesSP, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
		);
		axesLayout.setVerticalGroup(
			axesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(axesLayout.createSequentialGroup()
				.addGroup(axesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addAxisButton)
					.addComponent(removeAxisButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(axesSP, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE))
		);
		tabbedPane.addTab("Y Axes", axesPanel);

		// Other
		legendL.setText("Legend Position :");
		verticalXAxisLabelsCB.setText("Vertical X-Axis tick labels");
		GroupLayout otherLayout = new GroupLayout(otherPanel);
		otherPanel.setLayout(otherLayout);
		otherLayout.setHorizontalGroup(
			otherLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(otherLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(otherLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(otherLayout.createSequentialGroup()
						.addComponent(legendL)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(legendPositionCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addComponent(verticalXAxisLabelsCB))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		otherLayout.setVerticalGroup(
			otherLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(otherLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(otherLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(legendL)
					.addComponent(legendPositionCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(verticalXAxisLabelsCB)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		tabbedPane.addTab("Other", otherPanel);

		infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTA.setEditable(false);
		infoTA.setLineWrap(true);
		infoTA.setWrapStyleWord(true);
		infoTA.setRows(5);
		infoTA.setText("Lines: each line plots a number variable over time; Add, Edit (or double-click) and Remove them. "
				+ "Each line is scaled against one of the Y Axes; Min and Max apply when Auto Range is off and Min is below Max.\n"
				+ "History: the chart keeps the values of the last minutes, or the last number of values; they are saved in the "
				+ "memdb server's historical table of the chart, so the runtime view shows them after a restart (if under 30 days old).\n"
				+ "Date Format: how the time axis shows times, as in Java's SimpleDateFormat (H:mm:ss, dd/MM HH:mm).\n"
				+ "Update only on thread: the chart records a value when that thread's cycle ends; otherwise after every cycle.");
		infoTA.setCaretPosition(0);
		infoSP.setViewportView(infoTA);
		GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
		infoPanel.setLayout(infoPanelLayout);
		infoPanelLayout.setHorizontalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 480, Short.MAX_VALUE)
		);
		infoPanelLayout.setVerticalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(titleL)
							.addComponent(dateFormatL)
							.addComponent(backgroundL)
							.addComponent(historyL))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(titleTF, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
							.addComponent(dateFormatTF, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
							.addComponent(backgroundColorLabel, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
							.addGroup(layout.createSequentialGroup()
								.addComponent(timePeriodRB)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(historyMinsTF, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(minutesL))
							.addGroup(layout.createSequentialGroup()
								.addComponent(numValuesRB)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(maxValuesTF, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(valuesL))))
					.addGroup(layout.createSequentialGroup()
						.addComponent(disableViewCB)
						.addGap(20)
						.addComponent(updateOnThreadCB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(updateThreadNameCB, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
					.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 520, Short.MAX_VALUE)
					.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(titleL)
					.addComponent(titleTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(dateFormatL)
					.addComponent(dateFormatTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
					.addComponent(backgroundL)
					.addComponent(backgroundColorLabel, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(historyL)
					.addComponent(timePeriodRB)
					.addComponent(historyMinsTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(minutesL))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(numValuesRB)
					.addComponent(maxValuesTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(valuesL))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(disableViewCB)
					.addComponent(updateOnThreadCB)
					.addComponent(updateThreadNameCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);
	}

	/**
	 * Enables only the field that matches the chosen history mode; the other field keeps its text.
	 */
	private void updateHistoryFields() {
		historyMinsTF.setEnabled(timePeriodRB.isSelected());
		maxValuesTF.setEnabled(numValuesRB.isSelected());
	}

	/**
	 * Rebuilds the list model from lines, so it must run after every change to lines; the current
	 * selection is dropped.
	 */
	private void updateLineList() {
		DefaultListModel<SeriesInfo> listModel = new DefaultListModel<>();
		lines.forEach(listModel::addElement);
		linesJList.setModel(listModel);
	}

	private void addLineButtonActionPerformed() {
		// Does nothing before a bean is loaded.
		if (bean == null) return;
		SeriesInfo newSeries = new SeriesInfo();
		Color[] currentColors = new Color[lines.size()];
		for (int i = 0; i < currentColors.length; i++)
			currentColors[i] = lines.get(i).getColor();
		// The palette returns one more colour than there are lines: the last colour goes to the
		// new line and the others replace the existing lines' colours, e.g. two lines give three
		// colours.
		Color[] newColors = ChartColorPalette.addNewColorAndNormalize(currentColors);
		newSeries.setColor(newColors[newColors.length - 1]);
		// The dialog gets the current axes so its Y Axis choice lists them.
		EditSeriesDialog dialog = new EditSeriesDialog(SwingUtilities.getWindowAncestor(this), bean.getDesign(), axesModel.getAxes(), newSeries);
		// Returning here, before the recolouring loop, leaves the existing lines' colours
		// unchanged on cancel.
		if (dialog.showDialog() == EditSeriesDialog.RET_CANCEL) return;
		for (int i = 0; i < newColors.length - 1; i++)
			lines.get(i).setColor(newColors[i]);
		// getSeries returns newSeries itself, now filled in by OK.
		lines.add(dialog.getSeries());
		updateLineList();
	}

	private void editLineButtonActionPerformed() {
		int idx = linesJList.getSelectedIndex();
		// Needs a selected row inside lines; when several rows are selected, JList reports the
		// lowest index, and that line is edited.
		if (bean == null || idx < 0 || idx >= lines.size()) return;
		// The dialog edits the customizer's copy; the chart gets it on OK of the customizer.
		new EditSeriesDialog(SwingUtilities.getWindowAncestor(this), bean.getDesign(), axesModel.getAxes(), lines.get(idx)).showDialog();
		// Refreshes the list so a changed label shows; this also runs after Cancel.
		updateLineList();
	}

	private void removeLineButtonActionPerformed() {
		int[] selected = linesJList.getSelectedIndices();
		// Removes from the highest index down so earlier removals do not shift the indices still
		// to be removed; e.g. a selection of {1, 3} removes 3 and then 1.
		for (int i = selected.length - 1; i >= 0; i--)
			lines.remove(selected[i]);
		updateLineList();
	}

	private void removeAxisButtonActionPerformed() {
		int[] rows = axesJTable.getSelectedRows();
		// Does nothing when no row is selected.
		if (rows.length == 0)
			return;
		// Keeps at least one axis, the same rule commitChanges enforces.
		if (rows.length == axesJTable.getRowCount()) {
			JOptionPane.showMessageDialog(this, "Cannot delete all axes.\nAt least one axis should be defined.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Removal of the selected rows is left to AxesTableModel.
		axesModel.removeAxes(rows);
	}

	@Override
	protected void initializeCustomizer() {
		// Without a bean, lines and axesModel stay unset.
		if (bean == null) return;
		LineChart chart = (LineChart) bean;

		titleTF.setText(chart.getTitle());
		// A null or empty format shows as H:mm:ss, which commitChanges then writes back.
		dateFormatTF.setText(chart.getDateFormat() != null && !chart.getDateFormat().isEmpty() ? chart.getDateFormat() : "H:mm:ss");
		chartBackgroundColor = chart.getChartBackgroundColor();
		// Only the swatch gets the grey fallback; chartBackgroundColor keeps the chart's null.
		backgroundColorLabel.setBackground(chartBackgroundColor != null ? chartBackgroundColor : new Color(192, 192, 192));
		disableViewCB.setSelected(chart.isDisableView());

		DefaultComboBoxModel<String> threadNames = new DefaultComboBoxModel<>();
		// The thread list is rebuilt from the design on each load, so it lists the design's
		// threads at that moment.
		for (GAppThread thread : chart.getDesign().getGAppThreads())
			threadNames.addElement(thread.getName());
		updateThreadNameCB.setModel(threadNames);
		// A stored thread name means the chart updates only on that thread; null means it updates
		// after every cycle.
		updateOnThreadCB.setSelected(chart.getUpdateThreadName() != null);
		if (chart.getUpdateThreadName() != null)
			updateThreadNameCB.setSelectedItem(chart.getUpdateThreadName());
		updateThreadNameCB.setEnabled(updateOnThreadCB.isSelected());

		// Both counts are loaded whichever mode is chosen, so switching modes shows the stored
		// value of the other mode.
		timePeriodRB.setSelected(chart.isUseTimePeriodForHistory());
		numValuesRB.setSelected(!chart.isUseTimePeriodForHistory());
		historyMinsTF.setText(Integer.toString(chart.getHistoryTimePeriodMins()));
		maxValuesTF.setText(Integer.toString(chart.getMaxNumberOfValues()));
		// Needed because setSelected does not fire the radio buttons' action listeners, so the two
		// fields would otherwise not follow the selection.
		updateHistoryFields();

		// The table edits through this model, whose getAxes result commitChanges stores.
		axesModel = new AxesTableModel(chart.getAxes());
		axesJTable.setModel(axesModel);
		// A new list built with new SeriesInfo(si) for each chart line, so adding or removing
		// lines here leaves the chart's array alone until commit.
		lines = new ArrayList<>();
		if (chart.getLineSeries() != null) {
			for (SeriesInfo si : chart.getLineSeries())
				lines.add(new SeriesInfo(si));
		}
		updateLineList();

		// Clamps to the four combo entries, e.g. 7 selects Left and -1 selects Bottom.
		legendPositionCB.setSelectedIndex(Math.max(0, Math.min(3, chart.getLegendPosition())));
		verticalXAxisLabelsCB.setSelected(chart.isVerticalXAxisTickLabels());
	}

	/**
	 * Shows the error and returns false, so each check can end commitChanges with return
	 * refuse(...).
	 */
	private boolean refuse(String message, String title) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/**
	 * @return the whole number in the text if it is at least 1, else null
	 */
	private static Integer positiveInteger(String text) {
		// Trims the text first, so " 15 " gives 15, while "0", "-2", "1.5" and an empty field all
		// give null.
		try {
			int value = Integer.parseInt(text.trim());
			return value >= 1 ? value : null;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	@Override
	public boolean commitChanges() {
		// With no bean there is nothing to write, and the commit counts as accepted.
		if (bean == null) return true;
		LineChart chart = (LineChart) bean;
		Design design = chart.getDesign();

		// The checks run in a fixed order, and only the first failure is reported.
		if (lines.isEmpty())
			return refuse("Configure at least one line", "No line is configured");
		AxisInfo[] axes = axesModel.getAxes();
		if (axes.length < 1)
			return refuse("Configure at least one axis", "No axis is configured");
		// Every line is checked again here, including lines loaded from the chart that were never
		// opened in the dialog.
		for (SeriesInfo si : lines) {
			if (!design.isValidNumberVariable(si.getVariable()))
				return refuse(si.getVariable() + " is not a valid number variable", "Invalid variable");
		}
		// Both history numbers are parsed, but only the one for the chosen mode must be valid;
		// e.g. with minutes chosen, a blank values field passes and the chart keeps its old count
		// of values.
		Integer historyMins = positiveInteger(historyMinsTF.getText());
		if (timePeriodRB.isSelected() && historyMins == null)
			return refuse("The history period must be a whole number of minutes, at least 1", "Invalid history period");
		Integer maxValues = positiveInteger(maxValuesTF.getText());
		if (numValuesRB.isSelected() && maxValues == null)
			return refuse("The number of values must be a whole number, at least 1", "Invalid number of values");
		String dateFormat = dateFormatTF.getText().trim();
		// Constructing a SimpleDateFormat throws IllegalArgumentException for an invalid pattern,
		// such as one with an unknown pattern letter.
		try {
			new SimpleDateFormat(dateFormat);
		} catch (IllegalArgumentException ex) {
			return refuse("Invalid date format: " + ex.getMessage(), "Invalid date format");
		}
		// A design with no threads gives an empty list, so ticking the box then blocks the commit.
		if (updateOnThreadCB.isSelected() && updateThreadNameCB.getSelectedItem() == null)
			return refuse("Choose the thread that updates the chart", "No thread");

		// A line left on a removed axis goes to the first one.
		for (SeriesInfo si : lines) {
			// Only indices past the end are reset; e.g. a line on index 2 moves to 0 after the
			// axes shrink to two, and the change lands in the working list before the writes
			// below.
			if (si.getAxisIndex() >= axes.length)
				si.setAxisIndex(0);
		}
		// All checks have passed, so from here every value goes to the chart.
		chart.setTitle(titleTF.getText().trim());
		chart.setDateFormat(dateFormat);
		chart.setChartBackgroundColor(chartBackgroundColor);
		chart.setDisableView(disableViewCB.isSelected());
		// getSelectedItem cannot be null here because of the thread check above.
		chart.setUpdateThreadName(updateOnThreadCB.isSelected() ? updateThreadNameCB.getSelectedItem().toString() : null);
		chart.setUseTimePeriodForHistory(timePeriodRB.isSelected());
		// An invalid number for the mode not chosen is skipped, so the chart keeps its existing
		// value for that mode.
		if (historyMins != null)
			chart.setHistoryTimePeriodMins(historyMins);
		if (maxValues != null)
			chart.setMaxNumberOfValues(maxValues);
		// The chart receives the working SeriesInfo objects themselves, as an array.
		chart.setLineSeries(lines.toArray(new SeriesInfo[0]));
		// axes is the array read from axesModel at the start of the checks.
		chart.setAxes(axes);
		// Stores the combo index, from 0 for Bottom to 3 for Left.
		chart.setLegendPosition(legendPositionCB.getSelectedIndex());
		chart.setVerticalXAxisTickLabels(verticalXAxisLabelsCB.isSelected());
		return true;
	}
}
