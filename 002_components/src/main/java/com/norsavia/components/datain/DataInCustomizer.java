/*
 * Edits a DataIn bean in one of two modes chosen by a check box. One mode is a table of group, tag
 * and variable rows read from the live tag database. The other is a history read, set by a
 * retention, a relative or fixed time range, a sample period with an aggregate, and its own tag
 * table. initializeCustomizer must run before any button is used, since it creates the two table
 * models that the button listeners use and loads every control from the bean. The add and browse
 * dialogs only append rows to those models. commitChanges validates the chosen mode, using
 * checkTags, and writes to the bean only when every check passes, so a refused commit leaves the
 * bean as it was.
 */
package com.norsavia.components.datain;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.design.Design;
import com.norsavia.design.gui.DesignVariableTextField;
import com.norsavia.design.gui.GAppBeanCustomizer;
import com.norsavia.histdb.client.InfluxDbInfo;
import com.norsavia.memdb.client.gui.TagBrowserDialog;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;
import com.norsavia.utils.ui.GuiUtilities;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.util.HashSet;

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
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * DataIn customizer: either the Griffin DB tags to read, each into a variable of its own, or the
 * time-series (InfluxDB) history to read: the tags, the time range and the sampling. commitChanges
 * checks and writes only the settings of the chosen mode.
 */
public class DataInCustomizer extends GAppBeanCustomizer {
	private static final long serialVersionUID = 1L;

	/**
	 * Offered by both the relative-time and the sample-period unit combos; the chosen string
	 * itself is stored, so a stored unit that is not in this list leaves the combo on its previous
	 * choice when loaded.
	 */
	private static final String[] TIME_UNITS = { "Seconds", "Minutes", "Hours", "Days", "Weeks" };
	/**
	 * Stored as the chosen string rather than its index, so reordering this list does not change
	 * what a saved configuration means.
	 */
	private static final String[] AGGREGATE_FUNCTIONS = { "mean", "min", "max", "sum", "count", "first", "last" };

	ExcelAdapter liveExcelAdapter;
	ExcelAdapter tsExcelAdapter;
	/**
	 * Null until initializeCustomizer runs; the Add, Remove, Browse and Find listeners all
	 * dereference it.
	 */
	TagTableModel model;
	/**
	 * Also null until initializeCustomizer runs; holds the history tag rows that commitChanges
	 * reads back through getPairs.
	 */
	TimeSeriesTagsTableModel tsModel;

	/**
	 * Its state picks the mode: updateMode enables only the matching tab, and commitChanges
	 * validates and writes only that mode's settings before storing this flag.
	 */
	private JCheckBox timeSeriesCB;
	/**
	 * Applies only to the live mode: updateMode disables it for history reads, and commitChanges
	 * writes it only in the live branch.
	 */
	private JCheckBox logFailedCB;
	private JTabbedPane tabbedPane;
	private JPanel livePanel;
	private JScrollPane liveSP;
	private JTable liveTable;
	private JButton addButton;
	private JButton removeButton;
	private JButton browseButton;
	private JTextField findTF;
	private JButton findButton;
	private JPanel tsPanel;
	private JLabel retentionL;
	private JComboBox<String> retentionCB;
	private JRadioButton relativeRB;
	private DesignVariableTextField relativeValueTF;
	private JComboBox<String> relativeUnitCB;
	private JRadioButton fixedRB;
	private DesignVariableTextField startTimeTF;
	private JLabel endTimeL;
	private DesignVariableTextField endTimeTF;
	private JLabel sampleL;
	private DesignVariableTextField sampleValueTF;
	private JComboBox<String> sampleUnitCB;
	private JLabel aggregateL;
	private JComboBox<String> aggregateCB;
	private JCheckBox fillGapsCB;
	private JScrollPane tsSP;
	private JTable tsTable;
	private JButton tsAddButton;
	private JButton tsRemoveButton;
	private JPanel infoPanel;
	private JScrollPane infoSP;
	private JTextArea infoTA;

	public DataInCustomizer() {
		initComponents();
		// Made after initComponents, on the tables (not the models initializeCustomizer puts in).
		liveExcelAdapter = new ExcelAdapter(liveTable);
		tsExcelAdapter = new ExcelAdapter(tsTable);
	}

	private void initComponents() {
		timeSeriesCB = new JCheckBox();
		logFailedCB = new JCheckBox();
		tabbedPane = new JTabbedPane();
		livePanel = new JPanel();
		liveSP = new JScrollPane();
		liveTable = new JTable();
		addButton = new JButton();
		removeButton = new JButton();
		browseButton = new JButton();
		findTF = new JTextField();
		findButton = new JButton();
		tsPanel = new JPanel();
		retentionL = new JLabel();
		retentionCB = new JComboBox<>();
		relativeRB = new JRadioButton();
		relativeValueTF = new DesignVariableTextField();
		relativeUnitCB = new JComboBox<>();
		fixedRB = new JRadioButton();
		startTimeTF = new DesignVariableTextField();
		endTimeL = new JLabel();
		endTimeTF = new DesignVariableTextField();
		sampleL = new JLabel();
		sampleValueTF = new DesignVariableTextField();
		sampleUnitCB = new JComboBox<>();
		aggregateL = new JLabel();
		aggregateCB = new JComboBox<>();
		fillGapsCB = new JCheckBox();
		tsSP = new JScrollPane();
		tsTable = new JTable();
		tsAddButton = new JButton();
		tsRemoveButton = new JButton();
		infoPanel = new JPanel();
		infoSP = new JScrollPane();
		infoTA = new JTextArea();

		timeSeriesCB.setText("Read History From Time Series DB");
		// Only user clicks reach this listener; initializeCustomizer calls updateMode itself
		// because setSelected fires no ActionEvent.
		timeSeriesCB.addActionListener(e -> updateMode());
		logFailedCB.setText("Log Failed Reads");

		// Griffin DB (live) tags
		liveTable.setModel(new DefaultTableModel(new Object[0][], new String[0]));
		liveSP.setViewportView(liveTable);
		addButton.setText("Add");
		addButton.addActionListener(e -> addButtonActionPerformed());
		removeButton.setText("Remove");
		// Passes the view's selected row indices straight to the model; they equal model rows
		// because no row sorter is installed, and with no selection the array is empty.
		removeButton.addActionListener(e -> model.removeRow(liveTable.getSelectedRows()));
		browseButton.setText("Browse");
		browseButton.addActionListener(e -> browseButtonActionPerformed());
		findButton.setText("Find");
		findButton.addActionListener(e -> findButtonActionPerformed());

		GroupLayout livePanelLayout = new GroupLayout(livePanel);
		livePanel.setLayout(livePanelLayout);
		livePanelLayout.setHorizontalGroup(
			livePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(liveSP, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
			.addGroup(livePanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(addButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(removeButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(browseButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(findTF, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(findButton)
				.addContainerGap())
		);
		livePanelLayout.setVerticalGroup(
			livePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(livePanelLayout.createSequentialGroup()
				.addComponent(liveSP, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(livePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addButton)
					.addComponent(removeButton)
					.addComponent(browseButton)
					.addComponent(findTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(findButton))
				.addContainerGap())
		);
		// Tab index 0; updateMode enables and selects tabs by index, so this tab must be added
		// before the history tab.
		tabbedPane.addTab("Griffin DB Tags", livePanel);

		// Time-series history
		retentionL.setText("History Retention Period :");
		// The entries come from InfluxDbInfo.HIST_BUCKET_RETENTIONS, and the default index 3 set
		// in initializeCustomizer depends on their order.
		retentionCB.setModel(new DefaultComboBoxModel<>(InfluxDbInfo.HIST_BUCKET_RETENTIONS));
		relativeRB.setText("Last");
		relativeRB.addActionListener(e -> updateTimeFields());
		relativeUnitCB.setModel(new DefaultComboBoxModel<>(TIME_UNITS));
		fixedRB.setText("From (ms) :");
		fixedRB.addActionListener(e -> updateTimeFields());
		// The group keeps at most one of Last and From selected, and each button's listener
		// re-runs updateTimeFields so that only the active range's fields can be edited.
		ButtonGroup timeGroup = new ButtonGroup();
		timeGroup.add(relativeRB);
		timeGroup.add(fixedRB);
		endTimeL.setText("To (ms) :");
		sampleL.setText("Sample Period :");
		sampleUnitCB.setModel(new DefaultComboBoxModel<>(TIME_UNITS));
		aggregateL.setText("Aggregate :");
		aggregateCB.setModel(new DefaultComboBoxModel<>(AGGREGATE_FUNCTIONS));
		fillGapsCB.setText("Fill Data Gaps With Bad Values");
		tsTable.setModel(new DefaultTableModel(new Object[0][], new String[0]));
		tsSP.setViewportView(tsTable);
		tsAddButton.setText("Add");
		tsAddButton.addActionListener(e -> tsAddButtonActionPerformed());
		tsRemoveButton.setText("Remove");
		tsRemoveButton.addActionListener(e -> tsModel.removeRow(tsTable.getSelectedRows()));

		GroupLayout tsPanelLayout = new GroupLayout(tsPanel);
		tsPanel.setLayout(tsPanelLayout);
		tsPanelLayout.setHorizontalGroup(
			tsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(tsPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(tsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(retentionL)
					.addComponent(relativeRB)
					.addComponent(fixedRB)
					.addComponent(sampleL)
					.addComponent(aggregateL))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(retentionCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGroup(tsPanelLayout.createSequentialGroup()
						.addComponent(relativeValueTF, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(relativeUnitCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(tsPanelLayout.createSequentialGroup()
						.addComponent(startTimeTF, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(endTimeL)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(endTimeTF, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE))
					.addGroup(tsPanelLayout.createSequentialGroup()
						.addComponent(sampleValueTF, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(sampleUnitCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(tsPanelLayout.createSequentialGroup()
						.addComponent(aggregateCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18)
						.addComponent(fillGapsCB)))
				.addContainerGap())
			.addComponent(tsSP, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
			.addGroup(tsPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(tsAddButton)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tsRemoveButton)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		tsPanelLayout.setVerticalGroup(
			tsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(tsPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(tsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(retentionL)
					.addComponent(retentionCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(relativeRB)
					.addComponent(relativeValueTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(relativeUnitCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(fixedRB)
					.addComponent(startTimeTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(endTimeL)
					.addComponent(endTimeTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(sampleL)
					.addComponent(sampleValueTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(sampleUnitCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(aggregateL)
					.addComponent(aggregateCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(fillGapsCB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(tsSP, GroupLayout.DEFAULT_SIZE, 150, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(tsPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(tsAddButton)
					.addComponent(tsRemoveButton))
				.addContainerGap())
		);
		// Tab index 1, the one updateMode selects for history reads.
		tabbedPane.addTab("Time Series DB History", tsPanel);

		infoPanel.setBorder(BorderFactory.createTitledBorder("Information"));
		infoTA.setEditable(false);
		infoTA.setColumns(20);
		infoTA.setLineWrap(true);
		infoTA.setRows(6);
		infoTA.setWrapStyleWord(true);
		infoTA.setText("Griffin DB Tags: each tag is read from its group into the variable named beside it (0 = GOOD, 1 = WARNING, 2 = BAD; "
				+ "an unknown tag reads BAD). Values holds the Number tags, NumVariables the number of tags. When a Critical tag reads BAD, "
				+ "the \"Critical Input(s) bad\" output fires instead of Continue. Group and tag names may hold {{Component.Variable}}.\n"
				+ "Time Series DB History: each tag's history is read into a number array of its variable name, sampled every Sample Period "
				+ "with the Aggregate function, over the Last period up to now or From/To times in milliseconds since 1970 (numbers or variables). "
				+ "Values holds all arrays, HistorySize their length, HistoryTimestamps the sample times. Any failure fires \"Critical Input(s) bad\".");
		infoTA.setCaretPosition(0);
		infoSP.setViewportView(infoTA);

		GroupLayout infoPanelLayout = new GroupLayout(infoPanel);
		infoPanel.setLayout(infoPanelLayout);
		infoPanelLayout.setHorizontalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
		);
		infoPanelLayout.setVerticalGroup(
			infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(infoSP, GroupLayout.DEFAULT_SIZE, 140, Short.MAX_VALUE)
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(timeSeriesCB)
				.addGap(18, 18, 18)
				.addComponent(logFailedCB)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addComponent(tabbedPane)
			.addComponent(infoPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(timeSeriesCB)
					.addComponent(logFailedCB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(tabbedPane, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(infoPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);
	}

	/**
	 * Opens the add dialog with its group field; on OK every entered name becomes a new row paired
	 * with that one group, so tags from two groups take two passes. The customizer must sit inside
	 * a Dialog window, or the cast throws ClassCastException.
	 */
	private void addButtonActionPerformed() {
		TagAddDialog addDialog = new TagAddDialog((Dialog) SwingUtilities.getWindowAncestor(this));
		GuiUtilities.placeItAtTheCenterOfTheWindow(addDialog);
		addDialog.setVisible(true);
		if (addDialog.getReturnStatus() == TagAddDialog.RET_CANCEL) {
			return;
		}
		for (String tag : addDialog.getTags()) {
			model.addRow(new TagVariablePair(addDialog.getGroupName(), tag));
		}
	}

	/**
	 * Opens the tag browser and adds a row for each selected tag, with the browser's group and the
	 * tag's value type. A return status of 0 or no chosen group adds nothing. Any exception, from
	 * building the dialog onward, is shown as a connection error, and rows already added stay.
	 */
	private void browseButtonActionPerformed() {
		try {
			TagBrowserDialog dialog = new TagBrowserDialog((Dialog) SwingUtilities.getWindowAncestor(this));
			GuiUtilities.placeItAtTheCenterOfTheWindow(dialog);
			dialog.setVisible(true);
			if (dialog.getReturnStatus() == 0 || dialog.getSelectedGroup() == null) {
				return;
			}
			for (TagInfo tag : dialog.getSelectedTags()) {
				TagVariablePair pair = new TagVariablePair(dialog.getSelectedGroup(), tag.getTagName());
				pair.setValueType(tag.getType());
				model.addRow(pair);
			}
		} catch (Exception ex) {
			JOptionPane.showMessageDialog(this, "Error opening connection to database : " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Passes the Find text, trimmed and lower-cased, to the model; with no row selected
	 * getSelectedRow gives -1, so the search starts at index 0. A negative result shows a warning;
	 * any other result is selected and scrolled into view.
	 */
	private void findButtonActionPerformed() {
		// Searching starts after the selected row and wraps around.
		int found = model.findMatch(findTF.getText().trim().toLowerCase(), liveTable.getSelectedRow() + 1);
		if (found < 0) {
			JOptionPane.showMessageDialog(this, "No match found", "No Match", JOptionPane.WARNING_MESSAGE);
		} else {
			liveTable.getSelectionModel().setSelectionInterval(found, found);
			// The rectangle of the row's first cell, spacing included, is enough to bring that row
			// into view vertically.
			liveTable.scrollRectToVisible(new Rectangle(liveTable.getCellRect(found, 0, true)));
		}
	}

	/**
	 * Uses the dialog without a group field because history tags carry no group; only the tag
	 * names go to the model.
	 */
	private void tsAddButtonActionPerformed() {
		TagAddDialog addDialog = new TagAddDialog((Dialog) SwingUtilities.getWindowAncestor(this), false);
		GuiUtilities.placeItAtTheCenterOfTheWindow(addDialog);
		addDialog.setVisible(true);
		if (addDialog.getReturnStatus() == TagAddDialog.RET_OK) {
			tsModel.addTags(addDialog.getTags());
		}
	}

	/** Shows the tab of the chosen mode; the other one cannot be chosen. */
	private void updateMode() {
		boolean timeSeries = timeSeriesCB.isSelected();
		// Disabling the other tab keeps the user on the settings that commitChanges will actually
		// write for this mode.
		tabbedPane.setEnabledAt(0, !timeSeries);
		tabbedPane.setEnabledAt(1, timeSeries);
		tabbedPane.setSelectedIndex(timeSeries ? 1 : 0);
		logFailedCB.setEnabled(!timeSeries);
	}

	/**
	 * Enables only the fields of the selected range kind. Both sets keep their text, and
	 * commitChanges saves all four values but checks only the active ones.
	 */
	private void updateTimeFields() {
		relativeValueTF.setEnabled(relativeRB.isSelected());
		relativeUnitCB.setEnabled(relativeRB.isSelected());
		startTimeTF.setEnabled(fixedRB.isSelected());
		endTimeTF.setEnabled(fixedRB.isSelected());
	}

	/**
	 * Reads the bean's mode flags, builds both table models from its tag lists, and fills the
	 * history controls from its TimeSeriesReadConfig, or from a new default config when the bean
	 * has none. The two update calls at the end are needed because setSelected on the check box
	 * and radio buttons fires no ActionEvent, so their listeners have not yet set the enabled
	 * states.
	 */
	@Override
	protected void initializeCustomizer() {
		DataIn dataIn = (DataIn) bean;
		Design design = dataIn.getDesign();
		timeSeriesCB.setSelected(dataIn.isTimeSeriesRead());
		logFailedCB.setSelected(dataIn.isLogFailedReads());

		model = new TagTableModel(dataIn.getTagVariables());
		liveTable.setModel(model);
		// Pushes an unfinished cell edit into the model when the table loses focus, so pressing OK
		// still commits what was typed.
		liveTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// Column 2 is edited with a combo of Data.VALUE_TYPE_NAMES. This must follow setModel,
		// which rebuilds the column model and would drop an editor set earlier.
		liveTable.getColumnModel().getColumn(2).setCellEditor(new ComboBoxCellEditor(Data.VALUE_TYPE_NAMES));

		TimeSeriesReadConfig config = dataIn.getTimeSeriesReadConfig() != null ? dataIn.getTimeSeriesReadConfig() : new TimeSeriesReadConfig();
		// The four number fields get the same design, variable type and bean, and commitChanges
		// later checks each of their texts with isValidNumberVariable.
		for (DesignVariableTextField field : new DesignVariableTextField[] { relativeValueTF, startTimeTF, endTimeTF, sampleValueTF }) {
			field.setDesign(design);
			field.setVariableType(1);
			field.setExcludeBean(bean);
		}
		// An unknown retention keeps the combo's choice; the default is the 1 Year bucket.
		retentionCB.setSelectedIndex(3);
		if (config.getRetentionName() != null) {
			retentionCB.setSelectedItem(config.getRetentionName());
		}
		// Inside a ButtonGroup, setSelected(false) on the selected button is ignored, so for a
		// fixed range it is fixedRB.setSelected(true) that actually moves the choice.
		relativeRB.setSelected(config.isRelativeTime());
		fixedRB.setSelected(!config.isRelativeTime());
		relativeValueTF.setSelectedVariable(config.getRelativeTimeValue());
		relativeUnitCB.setSelectedItem(config.getRelativeTimeUnit());
		startTimeTF.setSelectedVariable(config.getStartTime());
		endTimeTF.setSelectedVariable(config.getEndTime());
		sampleValueTF.setSelectedVariable(config.getSamplePeriodValue());
		sampleUnitCB.setSelectedItem(config.getSamplePeriodUnit());
		aggregateCB.setSelectedItem(config.getSampleAggregateFunc());
		fillGapsCB.setSelected(config.isFillDataGapsWithBadValue());
		// Built from config.getTags(); commitChanges reads the rows back with getPairs and stores
		// them in a fresh config.
		tsModel = new TimeSeriesTagsTableModel(config.getTags());
		tsTable.setModel(tsModel);
		tsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		updateTimeFields();
		updateMode();
	}

	/**
	 * Checks the settings of the chosen mode and writes only those; the other mode's settings stay
	 * as they were.
	 */
	@Override
	public boolean commitChanges() {
		DataIn dataIn = (DataIn) bean;
		Design design = dataIn.getDesign();
		// Every check returns false before the bean is touched, so a refused commit leaves it as
		// loaded; the mode flag is stored last, once the chosen branch has passed.
		if (timeSeriesCB.isSelected()) {
			// The relative amount, and below it the fixed start and end, are checked only when
			// their range kind is selected, yet all four texts are saved whether checked or not.
			if (relativeRB.isSelected() && !design.isValidNumberVariable(relativeValueTF.getSelectedVariable().trim())) {
				JOptionPane.showMessageDialog(this, "Invalid relative time '" + relativeValueTF.getSelectedVariable() + "'", "Invalid time", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (fixedRB.isSelected() && (!design.isValidNumberVariable(startTimeTF.getSelectedVariable().trim())
					|| !design.isValidNumberVariable(endTimeTF.getSelectedVariable().trim()))) {
				JOptionPane.showMessageDialog(this, "Invalid start or end time", "Invalid time", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			// The sample period is checked for either range kind.
			if (!design.isValidNumberVariable(sampleValueTF.getSelectedVariable().trim())) {
				JOptionPane.showMessageDialog(this, "Invalid sample period '" + sampleValueTF.getSelectedVariable() + "'", "Invalid sample period", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			TagVariablePair[] tags = tsModel.getPairs();
			// Besides Values and NumVariables, HistorySize and HistoryTimestamps are reserved
			// here, the extra output names that the information text lists for history reads.
			if (!checkTags(tags, "Values", "NumVariables", "HistorySize", "HistoryTimestamps")) {
				return false;
			}
			// A fresh config replaces the bean's, so nothing from the earlier config carries over
			// unless a control shows it.
			TimeSeriesReadConfig config = new TimeSeriesReadConfig();
			config.setRetentionName((String) retentionCB.getSelectedItem());
			config.setRelativeTime(relativeRB.isSelected());
			config.setRelativeTimeValue(relativeValueTF.getSelectedVariable().trim());
			config.setRelativeTimeUnit((String) relativeUnitCB.getSelectedItem());
			config.setStartTime(startTimeTF.getSelectedVariable().trim());
			config.setEndTime(endTimeTF.getSelectedVariable().trim());
			config.setSamplePeriodValue(sampleValueTF.getSelectedVariable().trim());
			config.setSamplePeriodUnit((String) sampleUnitCB.getSelectedItem());
			config.setSampleAggregateFunc((String) aggregateCB.getSelectedItem());
			config.setFillDataGapsWithBadValue(fillGapsCB.isSelected());
			config.setTags(tags);
			dataIn.setTimeSeriesReadConfig(config);
		} else {
			// Group names are checked before checkTags, with {{...}} references allowed through
			// TagAddDialog.isValidGroupEntry; the first bad row stops the commit.
			TagVariablePair[] pairs = model.getPairs();
			for (TagVariablePair pair : pairs) {
				if (!TagAddDialog.isValidGroupEntry(pair.getGroupName())) {
					JOptionPane.showMessageDialog(this, "Invalid tag group '" + pair.getGroupName() + "' for tag " + pair.getTagName(), "Invalid tag group", JOptionPane.ERROR_MESSAGE);
					return false;
				}
			}
			if (!checkTags(pairs, "Values", "NumVariables")) {
				return false;
			}
			dataIn.setTagVariables(pairs);
			// Written only in live mode, matching updateMode, which disables this box for history
			// reads.
			dataIn.setLogFailedReads(logFailedCB.isSelected());
		}
		dataIn.setTimeSeriesRead(timeSeriesCB.isSelected());
		return true;
	}

	/**
	 * At least one tag, each with a name and a variable name of its own (case ignored) that is not
	 * one of the reserved names.
	 */
	private boolean checkTags(TagVariablePair[] pairs, String... reservedNames) {
		// An empty table is refused before any row is checked.
		if (pairs.length < 1) {
			JOptionPane.showMessageDialog(this, "Enter at least one tag", "No tags defined", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// Reserved names go into the set first, lower-cased, so a variable named values collides
		// with Values just as a repeated name does; for example, TEMP after Temp makes add return
		// false.
		HashSet<String> names = new HashSet<>();
		for (String reserved : reservedNames) {
			names.add(reserved.toLowerCase());
		}
		for (TagVariablePair pair : pairs) {
			// The tag name is tested first, so a row missing both names reports the missing tag
			// name.
			if (pair.getTagName() == null || pair.getTagName().isEmpty()) {
				JOptionPane.showMessageDialog(this, "Enter a tag name for variable " + pair.getVariableName(), "No tag name", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (pair.getVariableName() == null || pair.getVariableName().isEmpty()) {
				JOptionPane.showMessageDialog(this, "Enter a variable name for tag " + pair.getTagName(), "No variable name", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (!names.add(pair.getVariableName().toLowerCase())) {
				JOptionPane.showMessageDialog(this, "Variable name '" + pair.getVariableName() + "' is reserved or used twice", "Duplicate variable name", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		return true;
	}
}
