/*
 * Builds a tabbed form (Bars, Markers, Y Axes, Labels) under the chart-wide fields, with a fixed
 * help text below. initializeCustomizer reads the bean, a BarChart, into the fields and into three
 * table models that hold copies of its bars, markers and axes. The Add and Remove buttons and
 * commitChanges use those models, so initializeCustomizer must run first. commitChanges checks the
 * axes, bars, markers, labels variable, date format and update thread in that order and stops at
 * the first error dialog. Only when every check passes does it write every field to the chart.
 */
package com.norsavia.components.barchart;

import com.norsavia.design.Design;
import com.norsavia.design.GAppThread;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.ui.ChartColorPalette;
import com.norsavia.utils.ui.LineType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * BarChart customizer: the bars (each a number or number array variable), the marker lines, the
 * Y axes, how the columns are labelled, and the chart's look. It works on copies of the bars,
 * markers and axes and writes everything back only from commitChanges, after the checks.
 */
public class BarChartCustomizer extends GAppBeanCustomizer {
	private static final long serialVersionUID = 1L;

	/**
	 * The selected index of these entries is stored as the chart's label type, so their order must
	 * follow BarChart's label type constants.
	 */
	private static final String[] LABEL_TYPES = { "Current Time", "Numbers 1, 2, 3...", "Timestamp Array Variable", "String Array Variable" };

	/**
	 * Null until the chart has a colour or one is chosen. The swatch then shows grey, but the null
	 * itself is what commitChanges writes back.
	 */
	private Color chartBackgroundColor;
	/**
	 * Rebuilt by each initializeCustomizer; the Add and Remove buttons act on whichever model is
	 * current.
	 */
	BarsTableModel barsModel;
	MarkersTableModel markersModel;
	AxesTableModel axesModel;

	private JLabel titleL;
	private JTextField titleTF;
	private JLabel xAxisLabelL;
	private JTextField xAxisLabelTF;
	private JLabel backgroundL;
	private JLabel backgroundColorLabel;
	private JCheckBox disableViewCB;
	private JCheckBox updateOnThreadCB;
	private JComboBox<String> updateThreadNameCB;
	private JTabbedPane tabbedPane;
	private JPanel barsPanel;
	private JScrollPane barsSP;
	private JTable barsTable;
	private JButton addBarButton;
	private JButton removeBarButton;
	private JPanel markersPanel;
	private JScrollPane markersSP;
	private JTable markersTable;
	private JButton addMarkerButton;
	private JButton removeMarkerButton;
	private JPanel axesPanel;
	private JScrollPane axesSP;
	private JTable axesTable;
	private JButton addAxisButton;
	private JButton removeAxisButton;
	private JPanel labelsPanel;
	private JLabel labelTypeL;
	private JComboBox<String> labelTypeCB;
	private JLabel labelVariableL;
	private DesignVariableTextField labelVariableTF;
	private JLabel dateFormatL;
	private JTextField dateFormatTF;
	private JCheckBox rotateCB;
	private JLabel angleL;
	private JSpinner angleSpinner;
	private JCheckBox rotateDownCB;
	private JLabel legendL;
	private JComboBox<String> legendPositionCB;
	private JPanel infoPanel;
	private JScrollPane infoSP;
	private JTextArea infoTA;

	public BarChartCustomizer() {
		initComponents();
		// A value typed into a table reaches its model when the table loses focus, so OK takes it.
		barsTable.putClientProperty("terminateEditOnFocusLost", true);
		markersTable.putClientProperty("terminateEditOnFocusLost", true);
		axesTable.putClientProperty("terminateEditOnFocusLost", true);
	}

	private void initComponents() {
		titleL = new JLabel();
		titleTF = new JTextField();
		xAxisLabelL = new JLabel();
		xAxisLabelTF = new JTextField();
		backgroundL = new JLabel();
		backgroundColorLabel = new JLabel();
		disableViewCB = new JCheckBox();
		updateOnThreadCB = new JCheckBox();
		updateThreadNameCB = new JComboBox<>();
		tabbedPane = new JTabbedPane();
		barsPanel = new JPanel();
		barsSP = new JScrollPane();
		barsTable = new JTable();
		addBarButton = new JButton();
		removeBarButton = new JButton();
		markersPanel = new JPanel();
		markersSP = new JScrollPane();
		markersTable = new JTable();
		addMarkerButton = new JButton();
		removeMarkerButton = new JButton();
		axesPanel = new JPanel();
		axesSP = new JScrollPane();
		axesTable = new JTable();
		addAxisButton = new JButton();
		removeAxisButton = new JButton();
		labelsPanel = new JPanel();
		labelTypeL = new JLabel();
		labelTypeCB = new JComboBox<>(LABEL_TYPES);
		labelVariableL = new JLabel();
		labelVariableTF = new DesignVariableTextField();
		dateFormatL = new JLabel();
		dateFormatTF = new JTextField();
		rotateCB = new JCheckBox();
		angleL = new JLabel();
		angleSpinner = new JSpinner(new SpinnerNumberModel(45, 0, 90, 5));
		rotateDownCB = new JCheckBox();
		legendL = new JLabel();
		legendPositionCB = new JComboBox<>(new String[] { "Bottom", "Top", "Right", "Left" });
		infoPanel = new JPanel();
		infoSP = new JScrollPane();
		infoTA = new JTextArea();

		titleL.setText("Chart Title :");
		xAxisLabelL.setText("X Axis Label :");
		backgroundL.setText("Background Color :");
		backgroundColorLabel.setBorder(BorderFactory.createBevelBorder(0));
		backgroundColorLabel.setOpaque(true);
		backgroundColorLabel.setPreferredSize(new Dimension(50, 22));
		backgroundColorLabel.setToolTipText("Click to choose the colour");
		backgroundColorLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// Cancelling returns null, which leaves both the swatch and the colour to commit
				// unchanged.
				Color newColor = JColorChooser.showDialog(BarChartCustomizer.this, "Chart Background Color", backgroundColorLabel.getBackground());
				if (newColor != null) {
					chartBackgroundColor = newColor;
					backgroundColorLabel.setBackground(newColor);
				}
			}
		});
		disableViewCB.setText("Disable View");
		updateOnThreadCB.setText("Update only on thread");
		// The thread combo is usable only while this box is ticked; initializeCustomizer sets the
		// same state when it loads.
		updateOnThreadCB.addActionListener(e -> updateThreadNameCB.setEnabled(updateOnThreadCB.isSelected()));

		// Bars
		barsSP.setViewportView(barsTable);
		addBarButton.setText("Add");
		addBarButton.addActionListener(e -> barsModel.addRow());
		removeBarButton.setText("Remove");
		// removeRows works on a sorted copy of the selection, and an empty selection removes
		// nothing.
		removeBarButton.addActionListener(e -> barsModel.removeRows(barsTable.getSelectedRows()));
		layoutTablePanel(barsPanel, barsSP, addBarButton, removeBarButton);
		tabbedPane.addTab("Bars", barsPanel);

		// Markers
		markersSP.setViewportView(markersTable);
		addMarkerButton.setText("Add");
		addMarkerButton.addActionListener(e -> markersModel.addRow());
		removeMarkerButton.setText("Remove");
		removeMarkerButton.addActionListener(e -> markersModel.removeRows(markersTable.getSelectedRows()));
		layoutTablePanel(markersPanel, markersSP, addMarkerButton, removeMarkerButton);
		tabbedPane.addTab("Markers", markersPanel);

		// Axes
		axesSP.setViewportView(axesTable);
		addAxisButton.setText("Add");
		addAxisButton.addActionListener(e -> axesModel.addAxis());
		removeAxisButton.setText("Remove");
		// Axis removal goes through a check first, because at least one axis must remain.
		removeAxisButton.addActionListener(e -> removeAxisButtonActionPerformed());
		layoutTablePanel(axesPanel, axesSP, addAxisButton, removeAxisButton);
		tabbedPane.addTab("Y Axes", axesPanel);

		// Labels and legend
		labelTypeL.setText("Column Labels :");
		// The label type and the rotate box both refresh which label fields are enabled.
		labelTypeCB.addActionListener(e -> updateLabelFields());
		labelVariableL.setText("Labels Array Variable :");
		dateFormatL.setText("Date Format :");
		rotateCB.setText("Rotate X-Axis tick labels");
		rotateCB.addActionListener(e -> updateLabelFields());
		angleL.setText("Angle (degrees) :");
		rotateDownCB.setText("Rotate down");
		legendL.setText("Legend Position :");

		GroupLayout labelsLayout = new GroupLayout(labelsPanel);
		labelsPanel.setLayout(labelsLayout);
		labelsLayout.setHorizontalGroup(
			labelsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(labelsLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(labelsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(labelsLayout.createSequentialGroup()
						.addGroup(labelsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(labelTypeL)
							.addComponent(labelVariableL)
							.addComponent(dateFormatL)
							.addComponent(legendL))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(labelsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(labelTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
							.addComponent(labelVariableTF, GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
							.addComponent(dateFormatTF, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
							.addComponent(legendPositionCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
					.addGroup(labelsLayout.createSequentialGroup()
						.addComponent(rotateCB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(angleL)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(angleSpinner, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(rotateDownCB)))
				.addContainerGap())
		);
		labelsLayout.setVerticalGroup(
			labelsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(labelsLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(labelsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(labelTypeL)
					.addComponent(labelTypeCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(labelsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(labelVariableL)
					.addComponent(labelVariableTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(labelsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(dateFormatL)
					.addComponent(dateFormatTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(labelsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(rotateCB)
					.addComponent(angleL)
					.addComponent(angleSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(rotateDownCB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(labelsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(legendL)
					.addComponent(legendPositionCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		tabbedPane.addTab("Labels", labelsPanel);

		infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTA.setEditable(false);
		infoTA.setLineWrap(true);
		infoTA.setWrapStyleWord(true);
		infoTA.setRows(5);
		infoTA.setText("Bars: each bar shows a number variable, or a number array variable whose elements fill the columns 1, 2, 3...; "
				+ "a number shows in every column. Bar names must be set and differ. Y Axis is the number of the axis (in Y Axes) the bar is scaled against.\n"
				+ "Markers: horizontal lines at the value of a number variable, drawn against their Y axis when bars use that axis.\n"
				+ "Y Axes: Min and Max apply when Auto Range is off and Min is below Max.\n"
				+ "Column Labels: the update time (in the Date Format, e.g. H:mm:ss), numbers, or the elements of a timestamp (ms) "
				+ "or string array variable. Double-click a variable cell to choose it, a colour cell to change it.\n"
				+ "Update only on thread: the chart updates when that thread's cycle ends; otherwise after every cycle.");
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
							.addComponent(xAxisLabelL)
							.addComponent(backgroundL))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(titleTF, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
							.addComponent(xAxisLabelTF, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
							.addComponent(backgroundColorLabel, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)))
					.addGroup(layout.createSequentialGroup()
						.addComponent(disableViewCB)
						.addGap(20)
						.addComponent(updateOnThreadCB)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(updateThreadNameCB, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
					.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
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
					.addComponent(xAxisLabelL)
					.addComponent(xAxisLabelTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
					.addComponent(backgroundL)
					.addComponent(backgroundColorLabel, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(disableViewCB)
					.addComponent(updateOnThreadCB)
					.addComponent(updateThreadNameCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 230, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);
	}

	/**
	 * Lays out a tab holding a table with Add and Remove buttons above it.
	 */
	private static void layoutTablePanel(JPanel panel, JScrollPane tableSP, JButton addButton, JButton removeButton) {
		GroupLayout panelLayout = new GroupLayout(panel);
		panel.setLayout(panelLayout);
		panelLayout.setHorizontalGroup(
			panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelLayout.createSequentialGroup()
				.addComponent(addButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(removeButton)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addComponent(tableSP, GroupLayout.DEFAULT_SIZE, 500, Short.MAX_VALUE)
		);
		panelLayout.setVerticalGroup(
			panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(panelLayout.createSequentialGroup()
				.addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addButton)
					.addComponent(removeButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tableSP, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE))
		);
	}

	/**
	 * Colour cells show their colour; a double click on one opens the colour chooser.
	 */
	private void setupColorColumn(JTable table, AbstractTableModel model, int column) {
		table.getColumnModel().getColumn(column).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
				// The cell's text is blanked and its background set to the colour, so the cell
				// shows only a swatch.
				super.getTableCellRendererComponent(t, "", isSelected, hasFocus, row, col);
				setBackground((Color) value);
				return this;
			}
		});
		// The listener covers the whole table, so the clicked row and column are worked out from
		// the point.
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				int row = table.rowAtPoint(evt.getPoint());
				// Colour cells are not editable through isCellEditable, so this double-click is
				// the only way to change them; clicks in other columns are ignored.
				if (evt.getClickCount() == 2 && row >= 0 && table.columnAtPoint(evt.getPoint()) == column) {
					Color newColor = JColorChooser.showDialog(BarChartCustomizer.this, "Color", (Color) model.getValueAt(row, column));
					// Cancelling the chooser returns null and leaves the cell unchanged.
					if (newColor != null)
						model.setValueAt(newColor, row, column);
				}
			}
		});
	}

	private void removeAxisButtonActionPerformed() {
		// An empty selection returns quietly.
		int[] rows = axesTable.getSelectedRows();
		if (rows.length == 0)
			return;
		// Removing every row is refused, matching the one-axis check in commitChanges. With 2
		// axes, removing both is refused, while removing 1 is allowed.
		if (rows.length == axesTable.getRowCount()) {
			JOptionPane.showMessageDialog(this, "Cannot delete all axes.\nAt least one axis should be defined.", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		axesModel.removeAxes(rows);
	}

	private void updateLabelFields() {
		int type = labelTypeCB.getSelectedIndex();
		// Only the two array label types, from TIMESTAMP_ARRAY_LABEL_TYPE on, take a variable.
		labelVariableL.setEnabled(type >= BarChart.TIMESTAMP_ARRAY_LABEL_TYPE);
		labelVariableTF.setEnabled(type >= BarChart.TIMESTAMP_ARRAY_LABEL_TYPE);
		// The variable chooser offers number arrays for timestamps, string arrays for names
		labelVariableTF.setVariableType(type == BarChart.STRING_ARRAY_LABEL_TYPE ? 4 : 3);
		// The date format applies to the current time and to timestamp arrays, but not to numbers
		// or string arrays.
		dateFormatL.setEnabled(type == BarChart.CURRENT_TIMESTAMP_LABEL_TYPE || type == BarChart.TIMESTAMP_ARRAY_LABEL_TYPE);
		dateFormatTF.setEnabled(dateFormatL.isEnabled());
		// The angle and direction apply only while rotation is on.
		angleL.setEnabled(rotateCB.isSelected());
		angleSpinner.setEnabled(rotateCB.isSelected());
		rotateDownCB.setEnabled(rotateCB.isSelected());
	}

	@Override
	protected void initializeCustomizer() {
		// Without a bean, the fields keep their defaults and no model is built.
		if (bean == null) return;
		BarChart chart = (BarChart) bean;
		Design design = chart.getDesign();

		titleTF.setText(chart.getTitle());
		xAxisLabelTF.setText(chart.getxAxisLabel());
		chartBackgroundColor = chart.getChartBackgroundColor();
		// Grey is only for display; chartBackgroundColor stays null until a colour is picked.
		backgroundColorLabel.setBackground(chartBackgroundColor != null ? chartBackgroundColor : new Color(192, 192, 192));
		disableViewCB.setSelected(chart.isDisableView());

		// Thread names are read from the design each time, so the list shows the threads as they
		// are now.
		DefaultComboBoxModel<String> threadNames = new DefaultComboBoxModel<>();
		for (GAppThread thread : design.getGAppThreads())
			threadNames.addElement(thread.getName());
		updateThreadNameCB.setModel(threadNames);
		updateOnThreadCB.setSelected(chart.getUpdateThreadName() != null);
		if (chart.getUpdateThreadName() != null)
			updateThreadNameCB.setSelectedItem(chart.getUpdateThreadName());
		updateThreadNameCB.setEnabled(updateOnThreadCB.isSelected());

		// Each table gets a new model of copies, so leaving without commitChanges leaves the
		// chart's bars, markers and axes as they were.
		barsModel = new BarsTableModel(chart.getBars());
		barsTable.setModel(barsModel);
		// Column 1 is the Variable column and column 2 the Color column in both the bars and
		// markers models.
		barsTable.getColumnModel().getColumn(1).setCellEditor(new VariableTableCellEditor(design, 1, bean, true));
		setupColorColumn(barsTable, barsModel, 2);

		markersModel = new MarkersTableModel(chart.getMarkers());
		markersTable.setModel(markersModel);
		markersTable.getColumnModel().getColumn(1).setCellEditor(new VariableTableCellEditor(design, 1, bean));
		setupColorColumn(markersTable, markersModel, 2);
		// Line Type is edited with a combo of all LineType values, which matches that column's
		// class.
		markersTable.getColumnModel().getColumn(3).setCellEditor(new DefaultCellEditor(new JComboBox<>(LineType.values())));

		axesModel = new AxesTableModel(chart.getAxes());
		axesTable.setModel(axesModel);

		labelVariableTF.setDesign(design);
		// The stored label type is clamped to the four entries, so -1 gives 0 and 5 gives 3.
		labelTypeCB.setSelectedIndex(Math.max(0, Math.min(3, chart.getSeriesLabelType())));
		labelVariableTF.setSelectedVariable(chart.getSeriesLabelsArrayVariable() == null ? "" : chart.getSeriesLabelsArrayVariable());
		// An empty or missing format shows H:mm:ss, and that text is what commitChanges then
		// saves.
		dateFormatTF.setText(chart.getDateFormat() != null && !chart.getDateFormat().isEmpty() ? chart.getDateFormat() : "H:mm:ss");
		rotateCB.setSelected(chart.isRotateXAxisTickLabels());
		// The angle is clamped to the spinner's 0 to 90 range, so 120 shows as 90.
		angleSpinner.setValue(Math.max(0, Math.min(90, chart.getRotateXAxisTickLabelsAngle())));
		rotateDownCB.setSelected(chart.isRotateXAxisRickLabelsDown());
		legendPositionCB.setSelectedIndex(Math.max(0, Math.min(3, chart.getLegendPosition())));
		// Runs last, after the label combo and rotate box hold their loaded values.
		updateLabelFields();
	}

	/**
	 * Returns false so that each failing check can end with return refuse(...).
	 */
	private boolean refuse(String message, String title) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
		return false;
	}

	@Override
	public boolean commitChanges() {
		// With no bean there is nothing to write, so closing is not blocked.
		if (bean == null) return true;
		BarChart chart = (BarChart) bean;
		Design design = chart.getDesign();

		// Axes are checked first, because bars and markers are checked against their count.
		AxisInfo[] axes = axesModel.getAxes();
		if (axes.length < 1)
			return refuse("Configure at least one axis", "No axis is configured");

		BarInfo[] bars = barsModel.getRows();
		if (bars.length < 1)
			return refuse("Configure at least one bar", "No bar is configured");
		HashSet<String> names = new HashSet<>();
		for (BarInfo bar : bars) {
			// Names are trimmed when typed; HashSet.add returns false for a repeat, so the names
			// "A", "B", "A" fail on the second "A". An empty name fails with ('') in the message.
			if (bar.getName().isEmpty() || !names.add(bar.getName()))
				return refuse("Each bar needs a name of its own ('" + bar.getName() + "')", "Invalid bar name");
			// Bars accept a number or a number array variable; markers, below, accept only a
			// number variable.
			if (!design.isValidNumberVariable(bar.getVariable()) && !design.isValidNumberArrayVariable(bar.getVariable()))
				return refuse(bar.getVariable() + " is not a valid number or number array variable", "Invalid bar variable");
			// Indices are 0-based, and the message adds 1 to show the number typed in the Y Axis
			// column. With 2 axes, index 2 (typed as 3) is refused as "no Y axis 3".
			if (bar.getAxisIndex() < 0 || bar.getAxisIndex() >= axes.length)
				return refuse("Bar " + bar.getName() + ": there is no Y axis " + (bar.getAxisIndex() + 1), "Invalid axis");
		}
		MarkerInfo[] markers = markersModel.getRows();
		// An empty marker list passes.
		for (MarkerInfo marker : markers) {
			if (!design.isValidNumberVariable(marker.getVariable()))
				return refuse(marker.getVariable() + " is not a valid number variable", "Invalid marker variable");
			if (marker.getAxisIndex() < 0 || marker.getAxisIndex() >= axes.length)
				return refuse("Marker " + marker.getName() + ": there is no Y axis " + (marker.getAxisIndex() + 1), "Invalid axis");
		}

		int labelType = labelTypeCB.getSelectedIndex();
		String labelVariable = labelVariableTF.getSelectedVariable().trim();
		// The labels variable is checked only for the two array types; for the others, the field's
		// text is ignored and "" is stored.
		if (labelType == BarChart.TIMESTAMP_ARRAY_LABEL_TYPE && !design.isValidNumberArrayVariable(labelVariable))
			return refuse("Configure a valid timestamp (number) array variable for the labels", "Invalid labels variable");
		if (labelType == BarChart.STRING_ARRAY_LABEL_TYPE && !design.isValidStringArrayVariable(labelVariable))
			return refuse("Configure a valid string array variable for the labels", "Invalid labels variable");
		String dateFormat = dateFormatTF.getText().trim();
		// SimpleDateFormat's constructor throws IllegalArgumentException on a bad pattern. The
		// format is checked whatever the label type is.
		try {
			new SimpleDateFormat(dateFormat);
		} catch (IllegalArgumentException ex) {
			return refuse("Invalid date format: " + ex.getMessage(), "Invalid date format");
		}
		// Ticking the box is refused when the design has no thread to select.
		if (updateOnThreadCB.isSelected() && updateThreadNameCB.getSelectedItem() == null)
			return refuse("Choose the thread that updates the chart", "No thread");

		chart.setTitle(titleTF.getText().trim());
		chart.setxAxisLabel(xAxisLabelTF.getText().trim());
		chart.setChartBackgroundColor(chartBackgroundColor);
		chart.setDisableView(disableViewCB.isSelected());
		// null is stored when the box is off.
		chart.setUpdateThreadName(updateOnThreadCB.isSelected() ? updateThreadNameCB.getSelectedItem().toString() : null);
		chart.setBarCategories(bars);
		// An empty marker list is stored as null rather than as an empty array.
		chart.setMarkers(markers.length == 0 ? null : markers);
		chart.setAxes(axes);
		// The label type is the combo index, which is why LABEL_TYPES must follow BarChart's
		// constants.
		chart.setSeriesLabelType(labelType);
		chart.setSeriesLabelsArrayVariable(labelType >= BarChart.TIMESTAMP_ARRAY_LABEL_TYPE ? labelVariable : "");
		chart.setDateFormat(dateFormat);
		chart.setRotateXAxisTickLabels(rotateCB.isSelected());
		// The spinner's model was built with int values, so its value is an Integer.
		chart.setRotateXAxisTickLabelsAngle((Integer) angleSpinner.getValue());
		chart.setRotateXAxisRickLabelsDown(rotateDownCB.isSelected());
		// The legend position is the combo index, in the order Bottom, Top, Right, Left.
		chart.setLegendPosition(legendPositionCB.getSelectedIndex());
		return true;
	}

	/**
	 * The bars being edited (copies): Name, Variable, Color, Y Axis (numbered from 1).
	 */
	class BarsTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * Rows in table order; getRows returns them in this order.
		 */
		final ArrayList<BarInfo> rows = new ArrayList<>();

		BarsTableModel(BarInfo[] bars) {
			if (bars != null) {
				for (BarInfo bar : bars)
					rows.add(new BarInfo(bar));
			}
		}

		void addRow() {
			// A new bar is named after the row count and coloured by its palette position. With 2
			// rows, the new one is "Bar 3" with palette colour 2. After a removal, a generated
			// name can repeat an existing one, and commitChanges refuses that.
			BarInfo bar = new BarInfo("Bar " + (rows.size() + 1), "");
			bar.setColor(ChartColorPalette.getColor(rows.size()));
			rows.add(bar);
			fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		}

		void removeRows(int[] selected) {
			// The selection is sorted on a copy and removed from the highest index down, so the
			// lower indices stay valid; a single data-changed event covers all the removals.
			int[] sorted = selected.clone();
			Arrays.sort(sorted);
			for (int i = sorted.length - 1; i >= 0; i--)
				rows.remove(sorted[i]);
			fireTableDataChanged();
		}

		BarInfo[] getRows() {
			return rows.toArray(new BarInfo[0]);
		}

		public int getRowCount() { return rows.size(); }
		public int getColumnCount() { return 4; }
		public String getColumnName(int column) { return new String[] { "Name", "Variable", "Color", "Y Axis" }[column]; }
		/**
		 * Declaring Integer for Y Axis makes the JTable edit it as a number, so setValueAt
		 * receives an Integer or null.
		 */
		public Class<?> getColumnClass(int column) { return column == 2 ? Color.class : column == 3 ? Integer.class : String.class; }
		/**
		 * Colour cells change only through the double-click chooser set up by setupColorColumn.
		 */
		public boolean isCellEditable(int row, int column) { return column != 2; }

		public Object getValueAt(int row, int column) {
			BarInfo bar = rows.get(row);
			switch (column) {
				case 0: return bar.getName();
				case 1: return bar.getVariable();
				case 2: return bar.getColor();
				// Axis numbers are shown from 1, so index 0 shows as 1.
				default: return bar.getAxisIndex() + 1;
			}
		}

		public void setValueAt(Object value, int row, int column) {
			BarInfo bar = rows.get(row);
			switch (column) {
				case 0: bar.setName(value == null ? "" : value.toString().trim()); break;
				case 1: bar.setVariable(value == null ? "" : value.toString().trim()); break;
				case 2: bar.setColor((Color) value); break;
				// A typed number is turned back into a 0-based index, so 2 stores index 1. The
				// range is checked only in commitChanges, so 0 or 9 are stored here as -1 or 8.
				default: if (value != null) bar.setAxisIndex(((Integer) value) - 1); break;
			}
			fireTableCellUpdated(row, column);
		}
	}

	/**
	 * The markers being edited (copies): Name, Variable, Color, Line Type, Line Width, Y Axis
	 * (numbered from 1).
	 */
	class MarkersTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		final ArrayList<MarkerInfo> rows = new ArrayList<>();

		MarkersTableModel(MarkerInfo[] markers) {
			if (markers != null) {
				for (MarkerInfo marker : markers)
					rows.add(new MarkerInfo(marker));
			}
		}

		void addRow() {
			// New markers are named after the row count, so with 3 rows the new one is "Marker 4".
			rows.add(new MarkerInfo("Marker " + (rows.size() + 1), ""));
			fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		}

		void removeRows(int[] selected) {
			int[] sorted = selected.clone();
			Arrays.sort(sorted);
			for (int i = sorted.length - 1; i >= 0; i--)
				rows.remove(sorted[i]);
			fireTableDataChanged();
		}

		MarkerInfo[] getRows() {
			return rows.toArray(new MarkerInfo[0]);
		}

		public int getRowCount() { return rows.size(); }
		public int getColumnCount() { return 6; }
		public String getColumnName(int column) { return new String[] { "Name", "Variable", "Color", "Line Type", "Line Width", "Y Axis" }[column]; }
		public Class<?> getColumnClass(int column) {
			switch (column) {
				case 2: return Color.class;
				case 3: return LineType.class;
				// Declaring Integer for Line Width and Y Axis makes the JTable edit them as whole
				// numbers.
				case 4: case 5: return Integer.class;
				default: return String.class;
			}
		}
		public boolean isCellEditable(int row, int column) { return column != 2; }

		public Object getValueAt(int row, int column) {
			MarkerInfo marker = rows.get(row);
			switch (column) {
				case 0: return marker.getName();
				case 1: return marker.getVariable();
				case 2: return marker.getLineColor();
				case 3: return marker.getLineType();
				case 4: return marker.getLineWidth();
				default: return marker.getAxisIndex() + 1;
			}
		}

		public void setValueAt(Object value, int row, int column) {
			MarkerInfo marker = rows.get(row);
			switch (column) {
				case 0: marker.setName(value == null ? "" : value.toString().trim()); break;
				case 1: marker.setVariable(value == null ? "" : value.toString().trim()); break;
				case 2: marker.setLineColor((Color) value); break;
				case 3: marker.setLineType((LineType) value); break;
				// Widths below 1 are raised to 1, so 0 or -3 are stored as 1.
				case 4: if (value != null) marker.setLineWidth(Math.max(1, (Integer) value)); break;
				// As for bars, the typed axis number is stored 0-based and its range is checked
				// only in commitChanges.
				default: if (value != null) marker.setAxisIndex(((Integer) value) - 1); break;
			}
			fireTableCellUpdated(row, column);
		}
	}
}
