/*
 * Edits an XYHistChart in a Swing panel with four tabs, for historical CSV data, axes, axis lines
 * and points, above a fixed information text. initializeCustomizer loads the bean's values into
 * the controls, rebuilds the thread list from the design and wraps clones of the axis lines in an
 * AxisLinesTableModel. The user then edits the controls and the table. commitChanges runs every
 * check in order and writes all values to the bean only when none refuses. The table model is the
 * only state carried between the two calls, so initializeCustomizer must have run before the Add
 * and Remove buttons or the colour double-click are used.
 */
package com.norsavia.components.xyhistchart;

import com.norsavia.design.Design;
import com.norsavia.design.GAppThread;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.utils.ui.ExtFileChooser;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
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
 * XYHistChart customizer: the live X and Y variables, the CSV file whose two columns give the
 * historical points, the axis ranges, the axis lines, and how points are drawn. Everything is
 * written back only from commitChanges, after the checks.
 */
public class XYHistChartCustomizer extends GAppBeanCustomizer {
	private static final long serialVersionUID = 1L;

	/**
	 * The choices for the Axis column's editor. setValueAt maps "Y" to Y_AXIS and every other
	 * value to X_AXIS.
	 */
	private static final String[] AXES = { "X", "Y" };

	/**
	 * Replaced on each initializeCustomizer. The Add and Remove buttons and the colour
	 * double-click read this field when they fire, so they act on the model currently shown, and
	 * commitChanges takes its rows from it.
	 */
	AxisLinesTableModel axisLinesModel;

	private JLabel titleL;
	private JTextField titleTF;
	private JLabel xLiveL;
	/**
	 * commitChanges reads the chosen variable name back through getSelectedVariable and checks it
	 * against the design.
	 */
	private DesignVariableTextField xLiveTF;
	private JLabel yLiveL;
	private DesignVariableTextField yLiveTF;
	private JCheckBox disableViewCB;
	private JCheckBox updateOnThreadCB;
	/**
	 * Holds the names of the design's threads and is refilled on every initializeCustomizer. It is
	 * enabled only while updateOnThreadCB is ticked.
	 */
	private JComboBox<String> updateThreadNameCB;
	private JTabbedPane tabbedPane;
	private JPanel histPanel;
	private JLabel fileL;
	private JTextField fileTF;
	private JButton browseButton;
	private JLabel xColumnL;
	private JTextField xColumnTF;
	private JLabel yColumnL;
	private JTextField yColumnTF;
	private JPanel axesPanel;
	private JCheckBox autoXCB;
	private JLabel xMinL;
	private JTextField xMinTF;
	private JLabel xMaxL;
	private JTextField xMaxTF;
	private JCheckBox autoYCB;
	private JLabel yMinL;
	private JTextField yMinTF;
	private JLabel yMaxL;
	private JTextField yMaxTF;
	private JLabel legendL;
	private JComboBox<String> legendPositionCB;
	private JCheckBox verticalXAxisLabelsCB;
	private JPanel linesPanel;
	private JScrollPane linesSP;
	private JTable linesTable;
	private JButton addLineButton;
	private JButton removeLineButton;
	private JPanel pointsPanel;
	private JLabel livePointsL;
	private JSpinner livePointsSpinner;
	private JLabel livePointSizeL;
	private JSpinner livePointSizeSpinner;
	private JLabel histPointSizeL;
	private JSpinner histPointSizeSpinner;
	private JCheckBox dynamicScaleCB;
	private JPanel infoPanel;
	private JScrollPane infoSP;
	private JTextArea infoTA;

	public XYHistChartCustomizer() {
		initComponents();
		// A value typed into the table reaches its model when the table loses focus.
		linesTable.putClientProperty("terminateEditOnFocusLost", true);
	}

	/**
	 * Creates every control and lays out the form from top to bottom: the title and live variable
	 * rows, the view and thread options, the tabbed pane and the Information panel. The listeners
	 * attached here only change enabled states, open a chooser or edit the table model. No bean
	 * value is touched until commitChanges.
	 */
	private void initComponents() {
		titleL = new JLabel();
		titleTF = new JTextField();
		xLiveL = new JLabel();
		xLiveTF = new DesignVariableTextField();
		yLiveL = new JLabel();
		yLiveTF = new DesignVariableTextField();
		disableViewCB = new JCheckBox();
		updateOnThreadCB = new JCheckBox();
		updateThreadNameCB = new JComboBox<>();
		tabbedPane = new JTabbedPane();
		histPanel = new JPanel();
		fileL = new JLabel();
		fileTF = new JTextField();
		browseButton = new JButton();
		xColumnL = new JLabel();
		xColumnTF = new JTextField();
		yColumnL = new JLabel();
		yColumnTF = new JTextField();
		axesPanel = new JPanel();
		autoXCB = new JCheckBox();
		xMinL = new JLabel();
		xMinTF = new JTextField();
		xMaxL = new JLabel();
		xMaxTF = new JTextField();
		autoYCB = new JCheckBox();
		yMinL = new JLabel();
		yMinTF = new JTextField();
		yMaxL = new JLabel();
		yMaxTF = new JTextField();
		legendL = new JLabel();
		// commitChanges stores the selected index, not the text, so this order is the stored
		// encoding of the legend position. initializeCustomizer clamps the stored value into 0..3
		// before selecting it.
		legendPositionCB = new JComboBox<>(new String[] { "Bottom", "Top", "Right", "Left" });
		verticalXAxisLabelsCB = new JCheckBox();
		linesPanel = new JPanel();
		linesSP = new JScrollPane();
		linesTable = new JTable();
		addLineButton = new JButton();
		removeLineButton = new JButton();
		pointsPanel = new JPanel();
		livePointsL = new JLabel();
		// Each model takes a start value, minimum, maximum and step: 10 live points within
		// 1..5000, and point sizes of 2 within 1..50. initializeCustomizer clamps the bean's
		// values into the same bounds.
		livePointsSpinner = new JSpinner(new SpinnerNumberModel(10, 1, 5000, 1));
		livePointSizeL = new JLabel();
		livePointSizeSpinner = new JSpinner(new SpinnerNumberModel(2, 1, 50, 1));
		histPointSizeL = new JLabel();
		histPointSizeSpinner = new JSpinner(new SpinnerNumberModel(2, 1, 50, 1));
		dynamicScaleCB = new JCheckBox();
		infoPanel = new JPanel();
		infoSP = new JScrollPane();
		infoTA = new JTextArea();

		titleL.setText("Chart Title :");
		xLiveL.setText("Live X Variable :");
		yLiveL.setText("Live Y Variable :");
		disableViewCB.setText("Disable View");
		updateOnThreadCB.setText("Update only on thread");
		// Enables the thread choice only while the box is ticked. When it is unticked,
		// commitChanges ignores the chosen thread and stores null.
		updateOnThreadCB.addActionListener(e -> updateThreadNameCB.setEnabled(updateOnThreadCB.isSelected()));

		// Historical data
		fileL.setText("CSV File :");
		browseButton.setText("...");
		browseButton.addActionListener(e -> browseButtonActionPerformed());
		xColumnL.setText("X Column :");
		yColumnL.setText("Y Column :");
		GroupLayout histLayout = new GroupLayout(histPanel);
		histPanel.setLayout(histLayout);
		// The file field stretches from 320 pixels with the browse button beside it. The two
		// column fields stay 180 pixels wide.
		histLayout.setHorizontalGroup(
			histLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(histLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(histLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(fileL)
					.addComponent(xColumnL)
					.addComponent(yColumnL))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(histLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(histLayout.createSequentialGroup()
						.addComponent(fileTF, GroupLayout.DEFAULT_SIZE, 320, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(browseButton))
					.addComponent(xColumnTF, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE)
					.addComponent(yColumnTF, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE))
				.addContainerGap())
		);
		histLayout.setVerticalGroup(
			histLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(histLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(histLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(fileL)
					.addComponent(fileTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(browseButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(histLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(xColumnL)
					.addComponent(xColumnTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(histLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(yColumnL)
					.addComponent(yColumnTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		tabbedPane.addTab("Historical Data", histPanel);

		// Axes
		autoXCB.setText("Auto Range X Axis");
		// Both range checkboxes call updateAxisFields, which recomputes all four Min and Max
		// fields from both boxes at once.
		autoXCB.addActionListener(e -> updateAxisFields());
		xMinL.setText("Min :");
		xMaxL.setText("Max :");
		autoYCB.setText("Auto Range Y Axis");
		autoYCB.addActionListener(e -> updateAxisFields());
		yMinL.setText("Min :");
		yMaxL.setText("Max :");
		legendL.setText("Legend Position :");
		verticalXAxisLabelsCB.setText("Vertical X-Axis tick labels");
		GroupLayout axesLayout = new GroupLayout(axesPanel);
		axesPanel.setLayout(axesLayout);
		// Lays out two rows of checkbox, Min and Max, with 90-pixel fields and 20-pixel gaps. The
		// legend row and the tick-label checkbox follow below.
		axesLayout.setHorizontalGroup(
			axesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(axesLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(axesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(axesLayout.createSequentialGroup()
						.addGroup(axesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(autoXCB)
							.addComponent(autoYCB))
						.addGap(20)
						.addGroup(axesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(xMinL)
							.addComponent(yMinL))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(axesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(xMinTF, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
							.addComponent(yMinTF, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE))
						.addGap(20)
						.addGroup(axesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(xMaxL)
							.addComponent(yMaxL))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(axesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(xMaxTF, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)
							.addComponent(yMaxTF, GroupLayout.PREFERRED_SIZE, 90, GroupLayout.PREFERRED_SIZE)))
					.addGroup(axesLayout.createSequentialGroup()
						.addComponent(legendL)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(legendPositionCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addComponent(verticalXAxisLabelsCB))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		axesLayout.setVerticalGroup(
			axesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(axesLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(axesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(autoXCB)
					.addComponent(xMinL)
					.addComponent(xMinTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(xMaxL)
					.addComponent(xMaxTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(axesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(autoYCB)
					.addComponent(yMinL)
					.addComponent(yMinTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(yMaxL)
					.addComponent(yMaxTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(axesLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(legendL)
					.addComponent(legendPositionCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(verticalXAxisLabelsCB)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		tabbedPane.addTab("Axes", axesPanel);

		// Axis lines
		linesSP.setViewportView(linesTable);
		addLineButton.setText("Add");
		// axisLinesModel is null until initializeCustomizer has set it, so these buttons depend on
		// a bean having been loaded first.
		addLineButton.addActionListener(e -> axisLinesModel.addRow());
		removeLineButton.setText("Remove");
		// Passes every selected row; removeRows sorts them and deletes from the highest index
		// down.
		removeLineButton.addActionListener(e -> axisLinesModel.removeRows(linesTable.getSelectedRows()));
		GroupLayout linesLayout = new GroupLayout(linesPanel);
		linesPanel.setLayout(linesLayout);
		linesLayout.setHorizontalGroup(
			linesLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(linesLayout.createSequentialGroup()
				.addComponent(addLineButton)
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
					.addComponent(removeLineButton))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(linesSP, GroupLayout.DEFAULT_SIZE, 130, Short.MAX_VALUE))
		);
		tabbedPane.addTab("Axis Lines", linesPanel);

		// Points
		livePointsL.setText("Live Points Kept :");
		livePointSizeL.setText("Live Point Size :");
		histPointSizeL.setText("Historical Point Size :");
		dynamicScaleCB.setText("Scale point sizes with the number of points");
		GroupLayout pointsLayout = new GroupLayout(pointsPanel);
		pointsPanel.setLayout(pointsLayout);
		pointsLayout.setHorizontalGroup(
			pointsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(pointsLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(pointsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(pointsLayout.createSequentialGroup()
						.addGroup(pointsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(livePointsL)
							.addComponent(livePointSizeL)
							.addComponent(histPointSizeL))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(pointsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(livePointsSpinner, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
							.addComponent(livePointSizeSpinner, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
							.addComponent(histPointSizeSpinner, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
					.addComponent(dynamicScaleCB))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		pointsLayout.setVerticalGroup(
			pointsLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(pointsLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(pointsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(livePointsL)
					.addComponent(livePointsSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(pointsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(livePointSizeL)
					.addComponent(livePointSizeSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(pointsLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(histPointSizeL)
					.addComponent(histPointSizeSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(dynamicScaleCB)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		tabbedPane.addTab("Points", pointsPanel);

		infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTA.setEditable(false);
		infoTA.setLineWrap(true);
		infoTA.setWrapStyleWord(true);
		infoTA.setRows(5);
		infoTA.setText("Live X / Y Variable: number variables; each update adds the point (X, Y) to the live points, of which the last "
				+ "'Live Points Kept' are shown and saved in the memdb server's historical table of the chart (shown again after a restart).\n"
				+ "Historical Data: a CSV file with a header line; its X and Y columns are drawn as dots behind the live points and "
				+ "reloaded when the file changes. The column names also label the axes.\n"
				+ "Axes: Min and Max apply when Auto Range is off; Min must be below Max.\n"
				+ "Axis Lines: a vertical (X) or horizontal (Y) line at the value of a number variable or of a number. "
				+ "Double-click a variable cell to choose it, a colour cell to change it.");
		// setText leaves the caret at the end of the text, which would scroll the area to its last
		// line. Moving the caret to 0 shows the first line instead.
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
		// The top rows align labels and fields in two columns, with fields stretching from 360
		// pixels. The thread combo stays 150 pixels wide next to the two checkboxes.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(titleL)
							.addComponent(xLiveL)
							.addComponent(yLiveL))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(titleTF, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
							.addComponent(xLiveTF, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
							.addComponent(yLiveTF, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)))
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
		// The tabbed pane takes all extra height, starting from 190 pixels. The Information panel
		// keeps its preferred height.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(titleL)
					.addComponent(titleTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(xLiveL)
					.addComponent(xLiveTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(yLiveL)
					.addComponent(yLiveTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(disableViewCB)
					.addComponent(updateOnThreadCB)
					.addComponent(updateThreadNameCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 190, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);
	}

	private void browseButtonActionPerformed() {
		// Only an approved choice replaces the field, with the file's absolute path. Cancelling
		// keeps whatever was typed, and the file itself is not read here.
		ExtFileChooser chooser = new ExtFileChooser("csv", "CSV File");
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
			fileTF.setText(chooser.getSelectedFile().getAbsolutePath());
	}

	private void updateAxisFields() {
		// Min and Max are editable only while their axis is not auto-ranged. This runs from both
		// checkbox listeners and again at the end of loading, because setSelected fires no action
		// event.
		xMinTF.setEnabled(!autoXCB.isSelected());
		xMaxTF.setEnabled(!autoXCB.isSelected());
		yMinTF.setEnabled(!autoYCB.isSelected());
		yMaxTF.setEnabled(!autoYCB.isSelected());
	}

	@Override
	protected void initializeCustomizer() {
		// Without a bean nothing is loaded, and the controls keep their defaults.
		if (bean == null) return;
		XYHistChart chart = (XYHistChart) bean;
		Design design = chart.getDesign();

		titleTF.setText(chart.getTitle());
		xLiveTF.setDesign(design);
		xLiveTF.setVariableType(1);
		xLiveTF.setSelectedVariable(chart.getXLiveVariable());
		yLiveTF.setDesign(design);
		yLiveTF.setVariableType(1);
		yLiveTF.setSelectedVariable(chart.getYLiveVariable());
		disableViewCB.setSelected(chart.isDisableView());

		// The thread list is rebuilt from the design on every load, so threads added since the
		// last load appear. If the stored thread name is not in the list, setSelectedItem on this
		// non-editable combo keeps the first name selected, and commitChanges would then store
		// that name.
		DefaultComboBoxModel<String> threadNames = new DefaultComboBoxModel<>();
		for (GAppThread thread : design.getGAppThreads())
			threadNames.addElement(thread.getName());
		updateThreadNameCB.setModel(threadNames);
		updateOnThreadCB.setSelected(chart.getChartUpdateThread() != null);
		if (chart.getChartUpdateThread() != null)
			updateThreadNameCB.setSelectedItem(chart.getChartUpdateThread());
		// Set here because setSelected above does not run the checkbox's action listener.
		updateThreadNameCB.setEnabled(updateOnThreadCB.isSelected());

		fileTF.setText(chart.getHistoricalFileName());
		xColumnTF.setText(chart.getXColumnName());
		yColumnTF.setText(chart.getYColumnName());

		autoXCB.setSelected(chart.isAutoRangeXAxis());
		// All four bounds are shown even when auto range is on, so unticking a box reveals the
		// stored values; a stored 100 shows as "100.0".
		xMinTF.setText(Double.toString(chart.getXAxisMin()));
		xMaxTF.setText(Double.toString(chart.getXAxisMax()));
		autoYCB.setSelected(chart.isAutoRangeYAxis());
		yMinTF.setText(Double.toString(chart.getYAxisMin()));
		yMaxTF.setText(Double.toString(chart.getYAxisMax()));
		updateAxisFields();
		// Clamped to the four listed positions: a stored 7 shows "Left" and -1 shows "Bottom".
		// commitChanges then writes back the shown index.
		legendPositionCB.setSelectedIndex(Math.max(0, Math.min(3, chart.getLegendPosition())));
		verticalXAxisLabelsCB.setSelected(chart.isVerticalXAxisTickLabels());

		// The model holds clones of the chart's lines, so table edits reach the chart only through
		// setAxisLines in commitChanges.
		axisLinesModel = new AxisLinesTableModel(chart.getAxisLines());
		linesTable.setModel(axisLinesModel);
		// These must follow setModel, because setting a model rebuilds the table's columns and
		// drops any editors set earlier. Column 1 gets the variable picker and column 2 a combo of
		// "X" and "Y".
		linesTable.getColumnModel().getColumn(1).setCellEditor(new VariableTableCellEditor(design, 1, bean));
		linesTable.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox<>(AXES)));
		// Colour cells show no text and use the line's colour as their background. super is called
		// first, with an empty value, so the default renderer applies selection and focus before
		// the background is overridden; the colour therefore still shows on a selected row.
		linesTable.getColumnModel().getColumn(3).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int col) {
				super.getTableCellRendererComponent(t, "", isSelected, hasFocus, row, col);
				setBackground((Color) value);
				return this;
			}
		});
		// Colour cells are not editable, so this double-click is the only way to change a colour.
		// It opens a chooser seeded with the current colour, and a chosen colour goes through
		// setValueAt, which refreshes the cell. rowAtPoint gives -1 below the last row, hence the
		// row >= 0 test, and cancelling the chooser returns null, which changes nothing.
		linesTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				int row = linesTable.rowAtPoint(evt.getPoint());
				if (evt.getClickCount() == 2 && row >= 0 && linesTable.columnAtPoint(evt.getPoint()) == 3) {
					Color newColor = JColorChooser.showDialog(XYHistChartCustomizer.this, "Line Color", (Color) axisLinesModel.getValueAt(row, 3));
					if (newColor != null)
						axisLinesModel.setValueAt(newColor, row, 3);
				}
			}
		});

		// Clamped into each spinner's bounds: a stored 8000 live points shows 5000 and is written
		// back as 5000 on commit, and a point size of 0 shows 1.
		livePointsSpinner.setValue(Math.max(1, Math.min(5000, chart.getNumberOfLivePoints())));
		livePointSizeSpinner.setValue(Math.max(1, Math.min(50, chart.getLivePointSize())));
		histPointSizeSpinner.setValue(Math.max(1, Math.min(50, chart.getHistPointSize())));
		dynamicScaleCB.setSelected(chart.isDynamicScalePointSize());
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
	 * @return the bounds typed, or null (after saying why) when they are not numbers with min below
	 *         max
	 */
	private double[] range(String axis, JTextField minTF, JTextField maxTF) {
		// Min must be strictly below Max. Equal bounds such as 5 and 5, and NaN (which every
		// comparison rejects), fall through to the same refusal as unparsable text. By contrast,
		// "0" and "10" give {0.0, 10.0}.
		try {
			double min = Double.parseDouble(minTF.getText().trim());
			double max = Double.parseDouble(maxTF.getText().trim());
			if (min < max)
				return new double[] { min, max };
		} catch (NumberFormatException ex) {
			// refused below
		}
		refuse("The " + axis + " axis Min and Max must be numbers, Min below Max", "Invalid " + axis + " axis range");
		return null;
	}

	@Override
	public boolean commitChanges() {
		// With no bean there is nothing to write, so the commit counts as done.
		if (bean == null) return true;
		XYHistChart chart = (XYHistChart) bean;
		Design design = chart.getDesign();

		// Checks run in form order, and the first failure returns false before any setter. A
		// refused commit therefore leaves the chart unchanged.
		String title = titleTF.getText().trim();
		if (title.isEmpty())
			return refuse("Enter the chart title", "Invalid title");
		String xLive = xLiveTF.getSelectedVariable().trim();
		String yLive = yLiveTF.getSelectedVariable().trim();
		// Both live variables must pass the design's number-variable check; their names are
		// trimmed before checking and storing.
		if (!design.isValidNumberVariable(xLive))
			return refuse("Configure a valid live X number variable", "Invalid X variable");
		if (!design.isValidNumberVariable(yLive))
			return refuse("Configure a valid live Y number variable", "Invalid Y variable");
		String file = fileTF.getText().trim();
		String xColumn = xColumnTF.getText().trim();
		String yColumn = yColumnTF.getText().trim();
		// A blank file name is allowed and needs no columns. Once a file is named, both column
		// names must be given.
		if (!file.isEmpty() && (xColumn.isEmpty() || yColumn.isEmpty()))
			return refuse("Name the X and Y columns of the CSV file", "Invalid columns");
		// A range is parsed only when its auto box is off. When range returns null it has already
		// shown its message, so this only returns false.
		double[] xRange = autoXCB.isSelected() ? null : range("X", xMinTF, xMaxTF);
		if (!autoXCB.isSelected() && xRange == null)
			return false;
		double[] yRange = autoYCB.isSelected() ? null : range("Y", yMinTF, yMaxTF);
		if (!autoYCB.isSelected() && yRange == null)
			return false;
		// getRows hands back the model's own AxisLine objects, which are the clones made on load;
		// after the checks they become the chart's lines.
		AxisLine[] axisLines = axisLinesModel.getRows();
		for (AxisLine line : axisLines) {
			// Each line's variable gets the same design check as the live variables; the first
			// line that fails names itself in the message.
			if (!design.isValidNumberVariable(line.getVariable()))
				return refuse("Axis line " + line.getDisplayName() + ": " + line.getVariable() + " is not a number variable or a number",
						"Invalid axis line");
		}
		// A ticked box with no thread selected, as happens when the design has no threads, is
		// refused.
		if (updateOnThreadCB.isSelected() && updateThreadNameCB.getSelectedItem() == null)
			return refuse("Choose the thread that updates the chart", "No thread");

		chart.setTitle(title);
		chart.setXLiveVariable(xLive);
		chart.setYLiveVariable(yLive);
		chart.setDisableView(disableViewCB.isSelected());
		// Stores the chosen thread's name, or null when unticked; initializeCustomizer reads null
		// back as an unticked box.
		chart.setChartUpdateThread(updateOnThreadCB.isSelected() ? updateThreadNameCB.getSelectedItem().toString() : null);
		chart.setHistoricalFileName(file);
		chart.setXColumnName(xColumn);
		chart.setYColumnName(yColumn);
		chart.setAutoRangeXAxis(autoXCB.isSelected());
		// With auto range on, the stored Min and Max are left as they were.
		if (xRange != null) {
			chart.setXAxisMin(xRange[0]);
			chart.setXAxisMax(xRange[1]);
		}
		chart.setAutoRangeYAxis(autoYCB.isSelected());
		if (yRange != null) {
			chart.setYAxisMin(yRange[0]);
			chart.setYAxisMax(yRange[1]);
		}
		chart.setLegendPosition(legendPositionCB.getSelectedIndex());
		chart.setVerticalXAxisTickLabels(verticalXAxisLabelsCB.isSelected());
		// An empty table stores null rather than an empty array.
		chart.setAxisLines(axisLines.length == 0 ? null : axisLines);
		// A SpinnerNumberModel built from int arguments yields Integer values, so these casts
		// hold.
		chart.setNumberOfLivePoints((Integer) livePointsSpinner.getValue());
		chart.setLivePointSize((Integer) livePointSizeSpinner.getValue());
		chart.setHistPointSize((Integer) histPointSizeSpinner.getValue());
		chart.setDynamicScalePointSize(dynamicScaleCB.isSelected());
		return true;
	}

	/**
	 * The axis lines being edited (clones): Name, Variable, Axis (X or Y), Color.
	 */
	class AxisLinesTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * One AxisLine per table row, in display order. The table edits these objects in place.
		 */
		final ArrayList<AxisLine> rows = new ArrayList<>();

		/**
		 * Copies each line with getClone and clears the copy's listener, so edits made here notify
		 * no one. A line that cannot be cloned is added itself, and edits then apply to the
		 * chart's own line directly. A null array gives an empty table.
		 */
		AxisLinesTableModel(AxisLine[] lines) {
			if (lines != null) {
				for (AxisLine line : lines) {
					try {
						AxisLine copy = line.getClone();
						copy.setListener(null);
						rows.add(copy);
					} catch (CloneNotSupportedException ex) {
						rows.add(line);
					}
				}
			}
		}

		void addRow() {
			AxisLine line = new AxisLine();
			line.setDisplayName("Line " + (rows.size() + 1));
			rows.add(line);
			fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
		}

		void removeRows(int[] selected) {
			// Sorting a copy and removing from the highest index keeps the lower indices valid: a
			// selection of {3, 1} removes row 3, then row 1. An empty selection removes nothing
			// but still refreshes the table.
			int[] sorted = selected.clone();
			Arrays.sort(sorted);
			for (int i = sorted.length - 1; i >= 0; i--)
				rows.remove(sorted[i]);
			fireTableDataChanged();
		}

		AxisLine[] getRows() {
			// A new array over the same AxisLine objects, not copies of them.
			return rows.toArray(new AxisLine[0]);
		}

		public int getRowCount() { return rows.size(); }
		public int getColumnCount() { return 4; }
		public String getColumnName(int column) { return new String[] { "Name", "Variable", "Axis", "Color" }[column]; }
		public Class<?> getColumnClass(int column) { return column == 3 ? Color.class : String.class; }
		/**
		 * The colour column is changed only through the double-click chooser, never by in-cell
		 * editing.
		 */
		public boolean isCellEditable(int row, int column) { return column != 3; }

		public Object getValueAt(int row, int column) {
			AxisLine line = rows.get(row);
			switch (column) {
				case 0: return line.getDisplayName();
				case 1: return line.getVariable();
				// Any axis value other than Y_AXIS shows as "X".
				case 2: return line.getAxis() == AxisLine.Y_AXIS ? "Y" : "X";
				default: return line.getColor();
			}
		}

		public void setValueAt(Object value, int row, int column) {
			AxisLine line = rows.get(row);
			switch (column) {
				// Null becomes an empty name or variable, and text is trimmed before it is stored.
				case 0: line.setDisplayName(value == null ? "" : value.toString().trim()); break;
				case 1: line.setVariable(value == null ? "" : value.toString().trim()); break;
				case 2: line.setAxis("Y".equals(value) ? AxisLine.Y_AXIS : AxisLine.X_AXIS); break;
				default: line.setColor((Color) value); break;
			}
			// Tells the table that this one cell changed, so it repaints with the new value.
			fireTableCellUpdated(row, column);
		}
	}
}
