/*
 * Lets the user edit a SparkPlugConfig as one flat table with three option check boxes. initialize
 * flattens the config's devices into rows of text, and edits go only to these rows. validateConfig
 * checks the rows against a design. commit rebuilds the devices through getDeviceMetrics, grouping
 * rows that share their three IDs. commit checks nothing itself, and the Add and Remove buttons
 * work on the table's selection.
 */
package com.norsavia.components.mqttpublish;

import com.norsavia.design.Design;
import com.norsavia.design.GAppBean;
import com.norsavia.design.gui.VariableTableCellEditor;
import com.norsavia.mqtt.client.DeviceMetric;
import com.norsavia.mqtt.client.DeviceMetrics;
import com.norsavia.mqtt.client.MetricDataTypeUtil;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;

/**
 * Editor of a SparkPlugConfig: one row per metric (group, edge node and device IDs, metric name,
 * Sparkplug data type, and the design variable whose value it takes), and the publishing options.
 * The rows are copies until commit; the metrics of a device keep the order of their rows.
 */
public class SparkPlugConfigEditorPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private SparkPlugConfig config;
	/**
	 * Built empty so that the JTable created in initComponents has a model, since field
	 * initializers run before the constructor body; initialize replaces it.
	 */
	DeviceMetricsTableModel tableModel = new DeviceMetricsTableModel(null);

	public SparkPlugConfigEditorPanel() {
		initComponents();
		// Ends a cell edit when the table loses focus, so typed text reaches the model when the
		// user moves elsewhere.
		devicesTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		new ExcelAdapter(devicesTable);
	}

	public void initialize(SparkPlugConfig config, Design design, GAppBean bean) {
		this.config = config;
		publishOnlyIfAllGoodCB.setSelected(config.isPublishOnlyIfAllGood());
		retainedCB.setSelected(config.isRetainedMessage());
		sendQualityCB.setSelected(config.isSendQualityProperty());
		tableModel = new DeviceMetricsTableModel(config.getDeviceMetrics());
		devicesTable.setModel(tableModel);
		// Editors are set after setModel because a JTable that creates its columns from the model
		// rebuilds them on setModel, which would drop editors set earlier.
		devicesTable.getColumnModel().getColumn(4).setCellEditor(new ComboBoxCellEditor(MetricDataTypeUtil.validMetricTypeStrings));
		devicesTable.getColumnModel().getColumn(5).setCellEditor(new VariableTableCellEditor(design, 0, bean, true));
	}

	/**
	 * At least one metric; IDs and metric names given, metric names unique per device, and each
	 * variable a design variable of the metric's type.
	 */
	public boolean validateConfig(Design design) {
		// Stopping an open edit first passes its text through setValueAt, so the check sees that
		// text.
		if (devicesTable.isEditing())
			devicesTable.getCellEditor().stopCellEditing();
		if (tableModel.rows.isEmpty())
			return error("Enter at least one device metric to publish");
		HashSet<String> metrics = new HashSet<>();
		for (int i = 0; i < tableModel.rows.size(); i++) {
			String[] row = tableModel.rows.get(i);
			// Only the three IDs and the metric name are checked for empty; an empty variable is
			// left to isValidVariable.
			for (int col = 0; col < 4; col++)
				if (row[col].isEmpty())
					return error("Enter the " + tableModel.columnNames[col] + " of row " + (i + 1));
			// Upper-casing makes the duplicate test ignore case: rows G/N/D/temp and g/n/d/TEMP
			// give the same key G/N/D/TEMP, so the second is refused. getDeviceMetrics, by
			// contrast, groups devices case-sensitively.
			if (!metrics.add((row[0] + "/" + row[1] + "/" + row[2] + "/" + row[3]).toUpperCase()))
				return error("Duplicate metric " + row[3] + " of device " + row[0] + "/" + row[1] + "/" + row[2]);
			try {
				// A throwaway DeviceMetric is built so SparkPlugConfig.isValidVariable can check
				// it the same way as stored metrics.
				if (!SparkPlugConfig.isValidVariable(design, new DeviceMetric(row[3], null,
						MetricDataTypeUtil.getMetricDataType(row[4]), row[5])))
					return error("Row " + (i + 1) + ": " + row[5] + " is not a design variable for a " + row[4] + " metric");
			} catch (Exception ex) {
				// Any exception from the type conversion or the build is shown with its message
				// and stops the check at that row.
				return error("Row " + (i + 1) + ": " + ex.getMessage());
			}
		}
		return true;
	}

	private boolean error(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	public void commit() {
		// getDeviceMetrics makes new DeviceMetrics and DeviceMetric objects from the row text, so
		// the config gets fresh objects built from these rows.
		config.setDeviceMetrics(tableModel.getDeviceMetrics());
		config.setPublishOnlyIfAllGood(publishOnlyIfAllGoodCB.isSelected());
		config.setRetainedMessage(retainedCB.isSelected());
		config.setSendQualityProperty(sendQualityCB.isSelected());
	}

	class DeviceMetricsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		final String[] columnNames = { "Group ID", "Edge Node ID", "Device ID", "Metric Name", "Metric Data Type",
				"Griffin Variable" };
		/** Each row: the cells of the columns, as text. */
		final ArrayList<String[]> rows = new ArrayList<>();

		/**
		 * Every metric becomes its own row carrying its device's three IDs, in device then metric
		 * order. A null variable name becomes empty so that every cell is a string.
		 */
		DeviceMetricsTableModel(DeviceMetrics[] devices) {
			if (devices != null)
				for (DeviceMetrics dev : devices)
					for (Iterator<DeviceMetric> it = dev.getMetrics().iterator(); it.hasNext();) {
						DeviceMetric m = it.next();
						rows.add(new String[] { dev.getGroupId(), dev.getEdgeNodeId(), dev.getDeviceId(), m.getName(),
								MetricDataTypeUtil.getMetricDataTypeString(m.getDeclaredDataType()),
								m.getVariableName() == null ? "" : m.getVariableName() });
					}
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public String getColumnName(int column) {
			return columnNames[column];
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return true;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Rows are as long as columnNames, so every column index maps to one cell.
			return rows.get(rowIndex)[columnIndex];
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			// Null becomes empty and text is trimmed, so a cell of only spaces fails the empty
			// check in validateConfig.
			rows.get(rowIndex)[columnIndex] = aValue == null ? "" : aValue.toString().trim();
			fireTableRowsUpdated(rowIndex, rowIndex);
		}

		/**
		 * One DeviceMetrics per group/edge node/device, in the order of their first rows.
		 */
		DeviceMetrics[] getDeviceMetrics() {
			// The LinkedHashMap gives that order, and the metrics of a device keep row order even
			// when its rows are not adjacent.
			LinkedHashMap<String, ArrayList<DeviceMetric>> devices = new LinkedHashMap<>();
			for (String[] row : rows) {
				// A row whose metric cannot be built is skipped and adds nothing to its device.
				try {
					// Rows with IDs G, N, D and G, N, D2 give two keys and so two devices; the
					// comparison is case sensitive.
					devices.computeIfAbsent(row[0] + "\n" + row[1] + "\n" + row[2], key -> new ArrayList<>())
							.add(new DeviceMetric(row[3], null, MetricDataTypeUtil.getMetricDataType(row[4]), row[5]));
				} catch (Exception ex) {
					// refused by validateConfig
				}
			}
			ArrayList<DeviceMetrics> result = new ArrayList<>();
			devices.forEach((key, metrics) -> {
				// The limit -1 keeps empty trailing parts, so a key with an empty device ID still
				// splits into three strings.
				String[] ids = key.split("\n", -1);
				result.add(new DeviceMetrics(ids[0], ids[1], ids[2], metrics.toArray(new DeviceMetric[0])));
			});
			return result.toArray(new DeviceMetrics[0]);
		}

		/**
		 * A new row below the selected one, with its IDs and type; with none selected a blank
		 * Float row at the end.
		 */
		void addRow(int reference) {
			// With rows 0 and 1 and row 0 selected, the new row goes to index 1. It copies row 0's
			// three IDs and data type, with an empty metric name and variable, ready for another
			// metric of the same device.
			boolean below = reference >= 0 && reference < rows.size();
			int index = below ? reference + 1 : rows.size();
			String[] ref = below ? rows.get(reference) : new String[] { "", "", "", "", "Float", "" };
			rows.add(index, new String[] { ref[0], ref[1], ref[2], "", ref[4], "" });
			fireTableRowsInserted(index, index);
		}

		void removeRows(int[] rowIdxs) {
			// Sorting and removing from the highest index keeps the lower indexes valid: a
			// selection of 3 and 0 removes row 3, then row 0. The passed array is sorted in place.
			Arrays.sort(rowIdxs);
			for (int i = rowIdxs.length - 1; i >= 0; i--)
				rows.remove(rowIdxs[i]);
			fireTableDataChanged();
		}
	}

	private void initComponents() {
		publishOnlyIfAllGoodCB = new JCheckBox();
		retainedCB = new JCheckBox();
		sendQualityCB = new JCheckBox();
		devicesPanel = new JPanel();
		devicesScrollPane = new JScrollPane();
		devicesTable = new JTable(tableModel);
		addB = new JButton();
		removeB = new JButton();

		publishOnlyIfAllGoodCB.setText("Publish only when all values are good");
		retainedCB.setText("Retained message");
		sendQualityCB.setText("Send the Quality metric property");

		devicesPanel.setBorder(BorderFactory.createTitledBorder("Sparkplug B Device Metrics (Case sensitive)"));
		devicesScrollPane.setViewportView(devicesTable);
		addB.setText("Add");
		addB.addActionListener(this::addBActionPerformed);
		removeB.setText("Remove");
		removeB.addActionListener(this::removeBActionPerformed);

		GroupLayout devicesPanelLayout = new GroupLayout(devicesPanel);
		devicesPanel.setLayout(devicesPanelLayout);
		devicesPanelLayout.setHorizontalGroup(
			devicesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addComponent(devicesScrollPane, GroupLayout.DEFAULT_SIZE, 600, Short.MAX_VALUE)
			.addGroup(devicesPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addComponent(addB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(removeB)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		devicesPanelLayout.setVerticalGroup(
			devicesPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(devicesPanelLayout.createSequentialGroup()
				.addComponent(devicesScrollPane, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(devicesPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(addB)
					.addComponent(removeB)))
		);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addComponent(sendQualityCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(publishOnlyIfAllGoodCB)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(retainedCB)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addComponent(devicesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(sendQualityCB)
					.addComponent(publishOnlyIfAllGoodCB)
					.addComponent(retainedCB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(devicesPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
	}

	private void addBActionPerformed(ActionEvent evt) {
		// getSelectedRow gives -1 when nothing is selected, which addRow treats as an append.
		tableModel.addRow(devicesTable.getSelectedRow());
	}

	private void removeBActionPerformed(ActionEvent evt) {
		tableModel.removeRows(devicesTable.getSelectedRows());
	}

	private JButton addB;
	private JPanel devicesPanel;
	private JScrollPane devicesScrollPane;
	private JTable devicesTable;
	private JCheckBox publishOnlyIfAllGoodCB;
	private JButton removeB;
	private JCheckBox retainedCB;
	private JCheckBox sendQualityCB;
}
