/*
 * Provides a Swing panel for editing a SparkPlug subscription configuration: three option
 * checkboxes and a table with one row per device metric. initialize copies a SparkPlugConfig into
 * the checkboxes and a DeviceMetricsTableModel, which flattens each device's metrics into rows.
 * The Add, Remove and Import buttons edit the row list directly. validateConfig regroups the rows
 * into DeviceMetrics by group, edge node and device before checking them, and commit writes that
 * grouping and the checkbox states back into the same config object. configureForDataLink must run
 * before initialize, because the model reads the flag only when it is built.
 */
package com.norsavia.components.mqttsubscribe;

import com.norsavia.mqtt.client.DeviceMetric;
import com.norsavia.mqtt.client.DeviceMetrics;
import com.norsavia.mqtt.client.MetricDataTypeUtil;
import com.norsavia.utils.InvalidArgumentException;
import com.norsavia.utils.text.TextUtils;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

import org.eclipse.tahu.message.model.MetricDataType;

/**
 * SparkPlugConfigEditorPanel - editor for the SparkPlug configuration
 *
 */
public class SparkPlugConfigEditorPanel extends JPanel {

    /**
     * Rebuilt on every initialize call; it holds the only copy of the rows being edited until
     * commit regroups them.
     */
    SparkPlugConfigEditorPanel.DeviceMetricsTableModel tableModel;
    ExcelAdapter tableAdapter;
    /**
     * The config passed to initialize; commit writes into this same object, so commit requires a
     * prior initialize.
     */
    SparkPlugConfig config;

    public SparkPlugConfigEditorPanel() {
        initComponents();
        // Stops and saves an active cell edit when the table loses focus, so a value still being
        // typed is kept when the user moves to another control.
        devicesTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        tableAdapter = new ExcelAdapter(devicesTable);
    }

    public void initialize(SparkPlugConfig config) {
        this.config = config;

        triggerOnChangeCB.setSelected(config.isTriggerOnlyOnChange());
        triggerOnGoodCB.setSelected(config.isTriggerOnlyOnAllGood());

        checkQualityCB.setSelected(config.isCheckQualityProperty());

        // The model is built from the config's current metrics, so calling initialize again throws
        // away unsaved row edits.
        tableModel = new SparkPlugConfigEditorPanel.DeviceMetricsTableModel(config.getDeviceMetrics());
        devicesTable.setModel(tableModel);
        // Set after setModel because installing a new model rebuilds the table's columns and would
        // drop an earlier editor; column 4 is "Metric Data Type".
        devicesTable.getColumnModel().getColumn(4).setCellEditor(new ComboBoxCellEditor(MetricDataTypeUtil.validMetricTypeStrings));
    }

    public void configureForDataLink() {
        // Read only in the DeviceMetricsTableModel constructor to rename the last column, so it
        // has no effect once initialize has built the model.
        isDataLinkEditor = true;
    }

    /**
     * Only the two trigger checkboxes are hidden; commit still saves their current state, and the
     * quality checkbox stays visible.
     */
    public void setTriggerConfigurationVisible(boolean value) {
        triggerOnChangeCB.setVisible(value);
        triggerOnGoodCB.setVisible(value);
    }

    public boolean validateConfig() {
        // Validates the grouped form that commit would save, not the raw rows.
        DeviceMetrics[] devices = tableModel.getDeviceMetrics();
        if (devices.length == 0) {
            JOptionPane.showMessageDialog(this, "Enter atleast one device metric to subscribe", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        HashSet<String> varNames = new HashSet<>();
        int metricCount = 0;

        for (DeviceMetrics d : devices) {
            // Only the three device key fields must be non-blank; metric name and variable name
            // are not checked for content here.
            if (d.getGroupId().trim().isEmpty() || d.getEdgeNodeId().trim().isEmpty()
                    || d.getDeviceId().trim().isEmpty()) {
                JOptionPane.showMessageDialog(this, "Enter valid values for all device metric fields", "Error", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            for (Iterator<DeviceMetric> it = d.getMetrics().iterator(); it.hasNext();) {
                DeviceMetric devMet = it.next();
                metricCount++;
                String varName = devMet.getVariableName();
                // Names must be unique across all devices, not just within one device, and the
                // comparison is case-sensitive, so "Temp" and "temp" both pass.
                if (varNames.contains(varName)) {
                    JOptionPane.showMessageDialog(this, "Duplicate Griffin variable name " + varName, "Error", JOptionPane.ERROR_MESSAGE);
                    return false;
                } else {
                    varNames.add(varName);
                }
            }
        }
        // Each row should become exactly one metric in getDeviceMetrics. A lower count means some
        // rows produced no metric, for example when addMetric threw and the row was skipped. With
        // 5 rows but 4 metrics, this check fails.
        if (metricCount != tableModel.getRowCount()) {
            JOptionPane.showMessageDialog(this, "A metric is listed more than once for the same device (names ignore case)", "Error", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Does not validate; it saves whatever the table holds, including rows that getDeviceMetrics
     * skips.
     */
    public void commit() {
        DeviceMetrics[] devices = tableModel.getDeviceMetrics();
        config.setDeviceMetrics(devices);
        config.setTriggerOnlyOnChange(triggerOnChangeCB.isSelected());
        config.setTriggerOnlyOnAllGood(triggerOnGoodCB.isSelected());
        config.setCheckQualityProperty(checkQualityCB.isSelected());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        jScrollPane2 = new JScrollPane();
        devicesTable = new JTable();
        jPanel2 = new JPanel();
        addB = new JButton();
        removeB = new JButton();
        importB = new JButton();
        jPanel3 = new JPanel();
        checkQualityCB = new JCheckBox();
        triggerOnChangeCB = new JCheckBox();
        triggerOnGoodCB = new JCheckBox();

        // Options checkboxes go to NORTH, the metrics table to CENTER, and the button row to the
        // bottom of that table's titled panel.
        setLayout(new BorderLayout());

        jPanel1.setBorder(BorderFactory.createTitledBorder("Sparkplug B Device Metrics (Case sensitive)"));
        jPanel1.setLayout(new BorderLayout());

        // initialize replaces this model with a DeviceMetricsTableModel, so these four columns
        // never reach the user once the panel is initialized.
        devicesTable.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jScrollPane2.setViewportView(devicesTable);

        jPanel1.add(jScrollPane2, BorderLayout.CENTER);

        jPanel2.setLayout(new FlowLayout(FlowLayout.LEFT));

        addB.setText("Add");
        addB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addBActionPerformed(evt);
            }
        });
        jPanel2.add(addB);

        removeB.setText("Remove");
        removeB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeBActionPerformed(evt);
            }
        });
        jPanel2.add(removeB);

        importB.setText("Import");
        importB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                importBActionPerformed(evt);
            }
        });
        jPanel2.add(importB);

        jPanel1.add(jPanel2, BorderLayout.SOUTH);

        add(jPanel1, BorderLayout.CENTER);

        jPanel3.setLayout(new FlowLayout(FlowLayout.LEFT));

        checkQualityCB.setText("Check for Quality metric property");
        jPanel3.add(checkQualityCB);

        triggerOnChangeCB.setText(" Trigger only when values change");
        jPanel3.add(triggerOnChangeCB);

        triggerOnGoodCB.setText("Trigger only when all metric values are good");
        jPanel3.add(triggerOnGoodCB);

        add(jPanel3, BorderLayout.NORTH);
    }// </editor-fold>//GEN-END:initComponents

    private void addBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_addBActionPerformed
        // getSelectedRow returns -1 when nothing is selected, which makes addRow append a blank
        // row instead of copying a neighbour.
        tableModel.addRow(devicesTable.getSelectedRow());
    }//GEN-LAST:event_addBActionPerformed

    private void removeBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_removeBActionPerformed
        int delRows[] = devicesTable.getSelectedRows();
        // The selected indices are sorted in place by removeRows.
        tableModel.removeRows(delRows);
    }//GEN-LAST:event_removeBActionPerformed

    private void importBActionPerformed(ActionEvent evt) {//GEN-FIRST:event_importBActionPerformed
        JTextArea textArea = new JTextArea();
        textArea.setColumns(50);
        textArea.setRows(15);
        textArea.setLineWrap(false);
        textArea.setSize(textArea.getPreferredSize().width, textArea.getPreferredSize().height);
        if (JOptionPane.showConfirmDialog(this, new JScrollPane(textArea),
                "Enter device metrics in CSV format", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            String csv = textArea.getText();
            // Accepts both Windows and Unix line endings. Each line is split on commas, and spaces
            // around each comma are dropped.
            String lines[] = csv.split("\\r?\\n");
            for (String line : lines) {
                String[] fields = line.split("\\s*,\\s*");
                // Lines with fewer than six fields, including blank lines, are skipped without
                // warning, and any fields after the sixth are ignored. For example, `"G1", N1
                // ,D1,temp,Float,t1` becomes G1, N1, D1, temp, Float, t1.
                if (fields.length >= 6) {
                    // Strips one double quote at the start and one at the end of each field. These
                    // values bypass setValueAt, so the variable name is only cleaned later, in
                    // getDeviceMetrics.
                    tableModel.addRow(fields[0].replaceAll("^\"|\"$", ""),
                            fields[1].replaceAll("^\"|\"$", ""),
                            fields[2].replaceAll("^\"|\"$", ""),
                            fields[3].replaceAll("^\"|\"$", ""),
                            fields[4].replaceAll("^\"|\"$", ""),
                            fields[5].replaceAll("^\"|\"$", ""));
                }
            }
        }
    }//GEN-LAST:event_importBActionPerformed
    // Variables declaration//GEN-BEGIN:variables
    private JButton addB;
    private JCheckBox checkQualityCB;
    private JTable devicesTable;
    private JButton importB;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane2;
    private JButton removeB;
    private JCheckBox triggerOnChangeCB;
    private JCheckBox triggerOnGoodCB;
    // End of variables declaration//GEN-END:variables

    boolean isDataLinkEditor = false;

    /**
     * Holds one table row as plain strings, with the data type kept as its display string so the
     * combo box editor can edit it directly.
     */
    class DeviceMetricRow {

        String groupId;
        String edgeNodeId;
        String deviceId;
        String metric;
        String type;
        String variableName;

        public DeviceMetricRow(String grp, String edge, String dev, String m, MetricDataType t, String var) {
            // Converts the enum type to its display string so both constructors store the same
            // form.
            this(grp, edge, dev, m, MetricDataTypeUtil.getMetricDataTypeString(t), var);

        }

        public DeviceMetricRow(String grp, String edge, String dev, String m, String t, String var) {
            groupId = grp;
            edgeNodeId = edge;
            deviceId = dev;
            metric = m;
            type = t;
            variableName = var;
        }

        /**
         * Joins the three IDs with "/" to form the grouping key. Rows with the same key are merged
         * into one DeviceMetrics in getDeviceMetrics.
         */
        public String getDeviceKey() {
            return groupId + "/" + edgeNodeId + "/" + deviceId;
        }
    }

    class DeviceMetricsTableModel extends AbstractTableModel {

        /**
         * This array belongs to each model instance, so renaming the last column affects only that
         * model.
         */
        String columnNames[] = {"Group ID", "Edge Node ID", "Device ID",
            "Metric Name", "Metric Data Type", "Griffin Variable Name"};

        ArrayList<DeviceMetricRow> rows = new ArrayList<>();

        public DeviceMetricsTableModel(DeviceMetrics devices[]) {
            // A null array produces an empty table.
            if (devices != null) {
                for (DeviceMetrics dev : devices) {
                    for (Iterator<DeviceMetric> it = dev.getMetrics().iterator(); it.hasNext();) {
                        DeviceMetric m = it.next();
                        rows.add(new DeviceMetricRow(dev.getGroupId(), dev.getEdgeNodeId(),
                                dev.getDeviceId(), m.getName(), m.getDeclaredDataType(), m.getVariableName()));
                    }
                }
            }
            if (isDataLinkEditor) {
                // Relabels column 5 "Tag Name"; the value is still stored as variableName.
                columnNames[columnNames.length - 1] = "Tag Name";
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
        public Object getValueAt(int rowIndex, int columnIndex) {
            DeviceMetricRow row = rows.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    return row.groupId;
                case 1:
                    return row.edgeNodeId;
                case 2:
                    return row.deviceId;
                case 3:
                    return row.metric;
                case 4:
                    return row.type;
                case 5:
                    return row.variableName;
            }
            // Reached only for a column index outside 0–5.
            return "";
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            DeviceMetricRow row = rows.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    row.groupId = aValue.toString().trim();
                    break;
                case 1:
                    row.edgeNodeId = aValue.toString().trim();
                    break;
                case 2:
                    row.deviceId = aValue.toString().trim();
                    break;
                case 3:
                    row.metric = aValue.toString().trim();
                    break;
                case 4:
                    row.type = aValue.toString().trim();
                    break;
                case 5:
                    // The variable name is cleaned as it is typed in, so the cell shows the
                    // cleaned name rather than the raw input.
                    row.variableName = TextUtils.ToAlphaNumericAndUnderscore(aValue.toString().trim());
                    break;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        public DeviceMetrics[] getDeviceMetrics() {
            // Uses a HashMap, so the order of devices in the result does not follow the row order.
            // Metrics within one device keep their row order.
            HashMap<String, DeviceMetrics> devices = new HashMap<>();
            rows.forEach(row -> {
                String key = row.getDeviceKey();
                DeviceMetrics dev = devices.get(key);
                if (dev == null) {
                    dev = new DeviceMetrics(row.groupId, row.edgeNodeId, row.deviceId, null);
                    devices.put(key, dev);
                }
                try {
                    // The variable name is cleaned again here, which also covers rows added by
                    // import that never passed through setValueAt.
                    dev.addMetric(row.metric, MetricDataTypeUtil.getMetricDataType(row.type),
                            TextUtils.ToAlphaNumericAndUnderscore(row.variableName));
                } catch (InvalidArgumentException ex) {
                    // A row that addMetric rejects is only logged and left out of the result. Its
                    // device entry has already been created, though, so that device can still
                    // appear with fewer metrics.
                    ex.printStackTrace(System.err);
                }
            });

            return devices.values().toArray(new DeviceMetrics[devices.size()]);
        }

        /**
         * reference is a view row index, or -1 when nothing is selected.
         */
        public void addRow(int reference) {
            int insertedRow = reference + 1;
            if (reference >= 0 && reference < rows.size()) {
                DeviceMetricRow ref = rows.get(reference);
                // Copies the group, edge node, device and type from the selected row and leaves
                // the metric and variable names blank. For example, selecting row 2 inserts the
                // new row at index 3.
                DeviceMetricRow row = new DeviceMetricRow(ref.groupId, ref.edgeNodeId, ref.deviceId, "", ref.type, "");
                rows.add(reference + 1, row);
            } else {
                // When there is no valid reference, a blank row with type "Float" is appended and
                // the index notified is the last row.
                DeviceMetricRow row = new DeviceMetricRow("", "", "", "", "Float", "");
                rows.add(row);
                insertedRow = rows.size() - 1;
            }
            fireTableRowsInserted(insertedRow, insertedRow);
        }

        /**
         * Always appends the row, whatever is selected, and stores the values exactly as given
         * without trimming.
         */
        public void addRow(String grp, String node, String dev, String metric, String type, String var) {
            DeviceMetricRow row = new DeviceMetricRow(grp, node, dev, metric, type, var);
            rows.add(row);
            int insertedRow = rows.size() - 1;
            fireTableRowsInserted(insertedRow, insertedRow);
        }

        public void removeRows(int rowIdxs[]) {
            // Sorts ascending, then removes from the highest index down, so earlier removals don't
            // shift the later indices. For example, {3,1} becomes {1,3}, and row 3 is removed
            // first and then row 1.
            Arrays.sort(rowIdxs);
            for (int i = rowIdxs.length - 1; i >= 0; i--) {
                rows.remove(rowIdxs[i]);
            }
            // Signals a full data change instead of per-row deletions; this also happens when the
            // selection was empty and nothing was removed.
            fireTableDataChanged();
        }
    }

}
