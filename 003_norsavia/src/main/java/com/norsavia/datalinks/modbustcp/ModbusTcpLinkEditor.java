/*
 * A Swing panel that edits the Modbus TCP part of a link. The constructor builds the components,
 * fills them from the configuration and copies the mappings into MappingsTableModel.
 * validateConfig checks the fields in order and then every row, and shows the first problem in a
 * dialog. commit writes the fields and rows back to the configuration. commit re-parses the fields
 * with the same ranges that validateConfig uses, so it expects validateConfig to have passed
 * first.
 */
package com.norsavia.datalinks.modbustcp;

import com.norsavia.datalinks.modbustcp.ModbusMapInfo.AddressType;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.DataType;
import com.norsavia.datalinks.modbustcp.ModbusTcpLinkConfig.WordOrder;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.utils.ui.ComboBoxCellEditor;
import com.norsavia.utils.ui.EnumComboBoxModel;
import com.norsavia.utils.ui.ExcelAdapter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.table.AbstractTableModel;

/**
 * Edits the Modbus TCP settings of a link: the slave (host, port, unit id, timeout), the word
 * order of multi-register values, whether addresses are zero based, the valid update period and
 * the register mappings. The mappings are edited as copies until commit.
 */
public class ModbusTcpLinkEditor extends JPanel implements IDataLinkEditor {

	private static final long serialVersionUID = 1L;

	private final ModbusTcpLinkConfig config;
	private final MappingsTableModel tableModel;

	public ModbusTcpLinkEditor(ModbusTcpLinkConfig config) {
		this.config = config;
		// The components must exist before the lines below fill them.
		initComponents();
		hostTF.setText(config.getSlaveHostName());
		portTF.setText(Integer.toString(config.getSlavePort()));
		slaveIdTF.setText(Integer.toString(config.getSlaveId()));
		timeoutTF.setText(Integer.toString(config.getConnectionTimeout()));
		// A configuration with no word order shows AB_CD_EF_GH.
		wordOrderCB.setSelectedItem(config.getWordOrder() == null ? WordOrder.AB_CD_EF_GH : config.getWordOrder());
		zeroBasedCB.setSelected(config.isAddressIsZeroBased());
		validPeriodTF.setText(Integer.toString(config.getValidUpdateTimePeriodSecs()));
		// The model holds copies of the mappings, so table edits leave the configuration unchanged
		// until commit.
		tableModel = new MappingsTableModel(config.getMappings());
		mappingsTable.setModel(tableModel);
		// A cell still being edited when the table loses focus is committed, so a click elsewhere
		// does not drop the typed text.
		mappingsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// Columns 1 and 3 offer the enum constant names; setValueAt maps the chosen name back to
		// its constant.
		mappingsTable.getColumnModel().getColumn(1).setCellEditor(new ComboBoxCellEditor(names(AddressType.values())));
		mappingsTable.getColumnModel().getColumn(3).setCellEditor(new ComboBoxCellEditor(names(DataType.values())));
		new ExcelAdapter(mappingsTable);
	}

	/**
	 * Returns the constant names in declaration order, for use as combo items.
	 */
	private static String[] names(Enum<?>[] values) {
		String[] names = new String[values.length];
		for (int i = 0; i < values.length; i++)
			names[i] = values[i].name();
		return names;
	}

	@Override
	public JComponent getComponent() {
		return this;
	}

	@Override
	public boolean validateConfig() {
		// Ends an edit in progress so its text reaches the model before the rows are checked.
		if (mappingsTable.isEditing())
			mappingsTable.getCellEditor().stopCellEditing();
		if (hostTF.getText().trim().isEmpty())
			return error("Enter the host name or address of the Modbus slave");
		// The checks run in screen order, and the first one that fails returns at once, so only
		// one error is shown at a time.
		if (number(portTF, 1, 65535) == null)
			return error("Enter a port from 1 to 65535");
		if (number(slaveIdTF, 0, 255) == null)
			return error("Enter a slave (unit) id from 0 to 255");
		if (number(timeoutTF, 1, Integer.MAX_VALUE) == null)
			return error("Enter a timeout of at least 1 ms");
		if (number(validPeriodTF, 0, Integer.MAX_VALUE) == null)
			return error("Enter a valid update period of 0 or more seconds");
		// The lowest valid address is 0 when zero based, else 1, and errorInRows derives its upper
		// bound from it.
		String mappingError = tableModel.errorInRows(zeroBasedCB.isSelected() ? 0 : 1);
		if (mappingError != null)
			return error(mappingError);
		return true;
	}

	/**
	 * Returns false so that callers can return its result directly.
	 */
	private boolean error(String message) {
		JOptionPane.showMessageDialog(this, message, "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	/** The field's whole number within min and max, or null. */
	private static Integer number(JTextField field, int min, int max) {
		try {
			int value = Integer.parseInt(field.getText().trim());
			return value < min || value > max ? null : value;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	@Override
	public void commit() {
		config.setSlaveHostName(hostTF.getText().trim());
		config.setSlavePort(number(portTF, 1, 65535));
		config.setSlaveId(number(slaveIdTF, 0, 255));
		config.setConnectionTimeout(number(timeoutTF, 1, Integer.MAX_VALUE));
		// The combo model holds only WordOrder constants, so the cast holds.
		config.setWordOrder((WordOrder) wordOrderCB.getSelectedItem());
		config.setAddressIsZeroBased(zeroBasedCB.isSelected());
		config.setValidUpdateTimePeriodSecs(number(validPeriodTF, 0, Integer.MAX_VALUE));
		// Hands over the row objects themselves in a new array, not copies of them.
		config.setMappings(tableModel.getMappings());
	}

	/**
	 * A non-static inner class, so that addRow can read zeroBasedCB to choose the first address.
	 */
	class MappingsTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		final String[] columnNames = { "Tag Name", "Address Type", "Address", "Data Type" };
		final ArrayList<ModbusMapInfo> rows = new ArrayList<ModbusMapInfo>();

		/**
		 * Each mapping is copied field by field, giving the table rows of its own.
		 */
		MappingsTableModel(ModbusMapInfo[] mappings) {
			for (ModbusMapInfo map : mappings)
				rows.add(new ModbusMapInfo(map.getName(), map.getAddressType(), map.getAddress(), map.getDataType()));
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
			// Every cell is editable, including the name.
			return true;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			ModbusMapInfo row = rows.get(rowIndex);
			switch (columnIndex) {
			case 0:
				return row.getName();
			case 1:
				// A null type is shown as "", so an unmapped row shows a blank cell.
				return row.getAddressType() == null ? "" : row.getAddressType().name();
			case 2:
				return Integer.toString(row.getAddress());
			case 3:
				return row.getDataType() == null ? "" : row.getDataType().name();
			}
			return "";
		}

		/**
		 * Text that names no constant leaves the type unchanged; an address that is not a whole
		 * number leaves the address unchanged.
		 */
		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			ModbusMapInfo row = rows.get(rowIndex);
			// A null value is treated as "", which names no constant and is not a number, so only
			// the name column changes on null.
			String text = aValue == null ? "" : aValue.toString().trim();
			switch (columnIndex) {
			case 0:
				row.setName(text);
				break;
			case 1:
				// Case is ignored, so "coil" selects Coil.
				for (AddressType type : AddressType.values())
					if (type.name().equalsIgnoreCase(text))
						row.setAddressType(type);
				break;
			case 2:
				try {
					row.setAddress(Integer.parseInt(text));
				} catch (NumberFormatException ex) {
					// keeps the old address
				}
				break;
			case 3:
				for (DataType type : DataType.values())
					if (type.name().equalsIgnoreCase(text))
						row.setDataType(type);
				break;
			}
			// The whole row is repainted after any single cell changes.
			fireTableRowsUpdated(rowIndex, rowIndex);
		}

		/**
		 * The first problem in row order, or null. Names are compared ignoring case, as the link
		 * looks them up. Registers need a data type; coils and discrete inputs do not.
		 */
		String errorInRows(int lowestAddress) {
			// Names are stored in lower case with Locale.ROOT, so "Pump1" and "PUMP1" count as
			// duplicates.
			HashSet<String> names = new HashSet<String>();
			for (int i = 0; i < rows.size(); i++) {
				ModbusMapInfo row = rows.get(i);
				if (row.getName() == null || row.getName().isEmpty())
					return "Enter a tag name in row " + (i + 1);
				if (!names.add(row.getName().toLowerCase(Locale.ROOT)))
					return "Duplicate tag name " + row.getName();
				if (row.getAddressType() == null)
					return "Select an address type for " + row.getName();
				// When zero based the range is 0 to 65535; when one based it is 1 to 65536, so an
				// address of 0 is rejected there.
				if (row.getAddress() < lowestAddress || row.getAddress() > 65535 + lowestAddress)
					return "The address of " + row.getName() + " must be from " + lowestAddress + " to " + (65535 + lowestAddress);
				boolean register = row.getAddressType() == AddressType.Holding_Register
						|| row.getAddressType() == AddressType.Input_Register;
				if (register && row.getDataType() == null)
					return "Select a data type for " + row.getName();
			}
			return null;
		}

		ModbusMapInfo[] getMappings() {
			return rows.toArray(new ModbusMapInfo[0]);
		}

		/**
		 * A new row below the selected one (or at the end), with the same types at the address after
		 * it (a Float_32 at 10 gives 12).
		 */
		void addRow(int reference) {
			// The reference row is the selected row when it is valid, else the last row, else null
			// for an empty table; getSelectedRow gives -1 when nothing is selected.
			ModbusMapInfo ref = reference >= 0 && reference < rows.size() ? rows.get(reference)
					: rows.isEmpty() ? null : rows.get(rows.size() - 1);
			// An empty table starts with a Float_32 holding register at the lowest address, 0 or
			// 1.
			ModbusMapInfo row = ref == null ? new ModbusMapInfo("", AddressType.Holding_Register, zeroBasedCB.isSelected() ? 0 : 1, DataType.Float_32)
					: new ModbusMapInfo("", ref.getAddressType(), ref.getAddress() + registerCount(ref), ref.getDataType());
			// The new row goes right after a valid selection; without one it is appended.
			int index = reference >= 0 && reference < rows.size() ? reference + 1 : rows.size();
			rows.add(index, row);
			fireTableRowsInserted(index, index);
		}

		/**
		 * Coils, discrete inputs and registers with no data type take up one address.
		 */
		private int registerCount(ModbusMapInfo map) {
			if (map.getAddressType() == AddressType.Coil || map.getAddressType() == AddressType.Discrete_Input
					|| map.getDataType() == null)
				return 1;
			switch (map.getDataType()) {
			case Int_32:
			case Float_32:
			case U_Int_32:
				return 2;
			case Int_64:
			case Float_64:
				return 4;
			// Binary, U_Int_16 and Int_16 each take one register.
			default:
				return 1;
			}
		}

		void removeRows(int[] rowIdxs) {
			// Sorts the caller's array in place, then removes from the highest index down so that
			// earlier removals do not shift later indexes: [3, 1] removes row 3, then row 1. The
			// elements are ints, so ArrayList.remove(int) removes by index.
			Arrays.sort(rowIdxs);
			for (int i = rowIdxs.length - 1; i >= 0; i--)
				rows.remove(rowIdxs[i]);
			// The removed rows need not be next to each other, so the whole table is refreshed.
			fireTableDataChanged();
		}
	}

	/**
	 * Creates all the components and lays them out; it runs before any field is filled, since the
	 * constructor calls it first.
	 */
	private void initComponents() {
		hostLabel = new JLabel("Slave Host:");
		hostTF = new JTextField();
		portLabel = new JLabel("Port:");
		portTF = new JTextField(6);
		slaveIdLabel = new JLabel("Slave Id:");
		slaveIdTF = new JTextField(4);
		timeoutLabel = new JLabel("Timeout (ms):");
		timeoutTF = new JTextField(6);
		wordOrderLabel = new JLabel("Word Order:");
		// The model holds the WordOrder constants themselves, not their names.
		wordOrderCB = new JComboBox<WordOrder>(new EnumComboBoxModel<WordOrder>(WordOrder.class));
		zeroBasedCB = new JCheckBox("Addresses are zero based");
		validPeriodLabel = new JLabel("Valid Update Period (s, 0 = off):");
		validPeriodTF = new JTextField(6);
		mappingsPanel = new JPanel();
		mappingsScrollPane = new JScrollPane();
		mappingsTable = new JTable();
		buttonsPanel = new JPanel();
		addB = new JButton("Add");
		removeB = new JButton("Remove");

		validPeriodTF.setToolTipText("Only for a slave on this machine (the memdb Modbus server): values not updated within this period read bad");

		mappingsPanel.setBorder(BorderFactory.createTitledBorder("Modbus Mappings"));
		mappingsPanel.setLayout(new BorderLayout());
		mappingsScrollPane.setViewportView(mappingsTable);
		mappingsPanel.add(mappingsScrollPane, BorderLayout.CENTER);
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		addB.addActionListener(this::addBActionPerformed);
		buttonsPanel.add(addB);
		removeB.addActionListener(this::removeBActionPerformed);
		buttonsPanel.add(removeB);
		mappingsPanel.add(buttonsPanel, BorderLayout.SOUTH);

		// The labels form one column and the field rows sit beside it; the mappings panel spans
		// the full width below them and stretches.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(hostLabel)
					.addComponent(timeoutLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(layout.createSequentialGroup()
						.addComponent(hostTF, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(portLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(portTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(slaveIdLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(slaveIdTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGroup(layout.createSequentialGroup()
						.addComponent(timeoutTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(wordOrderLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(wordOrderCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(zeroBasedCB))
					.addGroup(layout.createSequentialGroup()
						.addComponent(validPeriodLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(validPeriodTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap())
			.addComponent(mappingsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		// Three baseline-aligned rows of fields, then the mappings panel, which prefers 300 pixels
		// and takes any extra height.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(hostLabel)
					.addComponent(hostTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(portLabel)
					.addComponent(portTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(slaveIdLabel)
					.addComponent(slaveIdTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(timeoutLabel)
					.addComponent(timeoutTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(wordOrderLabel)
					.addComponent(wordOrderCB, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(zeroBasedCB))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(validPeriodLabel)
					.addComponent(validPeriodTF, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addComponent(mappingsPanel, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE))
		);
	}

	/**
	 * With no selection the index is -1, so addRow appends to the end.
	 */
	private void addBActionPerformed(ActionEvent evt) {
		tableModel.addRow(mappingsTable.getSelectedRow());
	}

	/**
	 * An empty selection removes nothing, but the table is still refreshed.
	 */
	private void removeBActionPerformed(ActionEvent evt) {
		tableModel.removeRows(mappingsTable.getSelectedRows());
	}

	/**
	 * Every component field is assigned in initComponents.
	 */
	private JButton addB;
	private JPanel buttonsPanel;
	private JLabel hostLabel;
	private JTextField hostTF;
	private JPanel mappingsPanel;
	private JScrollPane mappingsScrollPane;
	private JTable mappingsTable;
	private JLabel portLabel;
	private JTextField portTF;
	private JButton removeB;
	private JLabel slaveIdLabel;
	private JTextField slaveIdTF;
	private JLabel timeoutLabel;
	private JTextField timeoutTF;
	private JLabel validPeriodLabel;
	private JTextField validPeriodTF;
	private JLabel wordOrderLabel;
	private JComboBox<WordOrder> wordOrderCB;
	private JCheckBox zeroBasedCB;
}
