/*
 * Holds the Modbus TCP link settings (slave host, port, unit id, timeout, word order, address base
 * and status-check period) together with the list of named register mappings, and builds the link
 * and its editor from them. validate requires every read and write tag to name a mapping,
 * comparing names case-insensitively. The browse dialogs list only mappings not already chosen,
 * comparing names with exact case. The write browser and browseTags treat discrete inputs and
 * input registers as read only.
 */
package com.norsavia.datalinks.modbustcp;

import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkBrowseNode;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.AddressType;
import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;
import com.norsavia.datalinks.ui.TagListBrowserDialog;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.JFrame;

/**
 * Configuration for the Modbus TCP link.
 */
public class ModbusTcpLinkConfig extends AbstractDataLinkConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum WordOrder {
		/**
		 * The letters name the byte layout that ModbusTcpLink.changeByteOrder converts from and
		 * to; each index equals the constant's position in the declaration.
		 */
		AB_CD_EF_GH(0), HG_FE_DC_BA(1), BA_DC_FE_HG(2), GH_EF_CD_AB(3);

		private final int index;

		WordOrder(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}

	}

	public IDataLink getLink() {
		return new ModbusTcpLink(this);
	}

	public IDataLinkEditor getLinkSpecificEditor() {
		return new ModbusTcpLinkEditor(this);
	}

	private String slaveHostName = "";

	public String getSlaveHostName() {
		return slaveHostName;
	}

	public void setSlaveHostName(String slaveHostName) {
		this.slaveHostName = slaveHostName;
	}

	/**
	 * 502 is the standard Modbus TCP port.
	 */
	private int slavePort = 502;

	public int getSlavePort() {
		return slavePort;
	}

	public void setSlavePort(int slavePort) {
		this.slavePort = slavePort;
	}

	/**
	 * The link casts this to a byte, so a value above 255 wraps around.
	 */
	private int slaveId = 1;

	public int getSlaveId() {
		return slaveId;
	}

	public void setSlaveId(int slaveId) {
		this.slaveId = slaveId;
	}

	private WordOrder wordOrder = WordOrder.AB_CD_EF_GH;

	public WordOrder getWordOrder() {
		return wordOrder;
	}

	public void setWordOrder(WordOrder wordOrder) {
		this.wordOrder = wordOrder;
	}

	private int connectionTimeout = 5000;

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * When false, the link subtracts one from every mapped address before sending it.
	 */
	private boolean addressIsZeroBased = true;

	public boolean isAddressIsZeroBased() {
		return addressIsZeroBased;
	}

	public void setAddressIsZeroBased(boolean addressIsZeroBased) {
		this.addressIsZeroBased = addressIsZeroBased;
	}

	private ModbusMapInfo[] mappings = new ModbusMapInfo[0];

	/**
	 * Replaces a null array with an empty one so that callers can iterate without a null check.
	 */
	public ModbusMapInfo[] getMappings() {
		if (mappings == null)
			mappings = new ModbusMapInfo[0];
		return mappings;
	}

	public void setMappings(ModbusMapInfo[] mappings) {
		this.mappings = mappings;
	}

	/**
	 * 0 turns off status reads. A positive period enables them only when the link reports that the
	 * slave is local.
	 */
	private int validUpdateTimePeriodSecs = 0;

	public int getValidUpdateTimePeriodSecs() {
		return validUpdateTimePeriodSecs;
	}

	public void setValidUpdateTimePeriodSecs(int validUpdateTimePeriodSecs) {
		this.validUpdateTimePeriodSecs = validUpdateTimePeriodSecs;
	}

	@Override
	public void validate() throws Exception {
		// Fails on the first read or write tag that has no mapping, so a link is never built with
		// tags it cannot resolve.
		super.validate();
		if (readTags != null && readTags.length > 0) {
			for (LinkTagInfo tag : readTags)
				validateTag(tag.getLinkTagName());
		}
		if (writeTags != null && writeTags.length > 0) {
			for (LinkTagInfo tag : writeTags)
				validateTag(tag.getLinkTagName());
		}
	}

	private void validateTag(String tag) throws Exception {
		// Uses the same case-insensitive match as ModbusTcpLink.getMap, so validation agrees with
		// lookup at run time.
		boolean notfound = true;
		for (ModbusMapInfo mapping : getMappings()) {
			if (mapping.getName().equalsIgnoreCase(tag)) {
				notfound = false;
				break;
			}
		}
		if (notfound)
			throw new Exception("DCS tag \"" + tag + "\" not mapped in Modbus Mappings");
	}

	/**
	 * Offers every mapping name that is not already a read tag; a null current list counts as
	 * empty.
	 */
	public ITagBrowser getReadTagBrowserDialog(javax.swing.JFrame parent, LinkTagInfo[] currentTags) {
		ArrayList<String> selectionList = new ArrayList<String>();
		if (currentTags == null)
			currentTags = new LinkTagInfo[0];
		for (ModbusMapInfo mapping : getMappings()) {
			boolean found = false;
			for (LinkTagInfo currentTag : currentTags) {
				if (currentTag.getLinkTagName().equals(mapping.getName())) {
					found = true;
					break;
				}
			}
			if (!found)
				selectionList.add(mapping.getName());
		}

		return new TagListBrowserDialog(parent, selectionList.toArray(new String[selectionList.size()]));
	}

	public ITagBrowser getWriteTagBrowserDialog(javax.swing.JFrame parent, LinkTagInfo[] currentTags) {
		ArrayList<String> selectionList = new ArrayList<String>();
		if (currentTags == null)
			currentTags = new LinkTagInfo[0];
		for (ModbusMapInfo mapping : getMappings()) {
			// The write browser drops input registers and discrete inputs because the link cannot
			// write them.
			if (mapping.getAddressType() == AddressType.Discrete_Input || mapping.getAddressType() == AddressType.Input_Register)
				continue; // These are read only.
			boolean found = false;
			for (LinkTagInfo currentTag : currentTags) {
				if (currentTag.getLinkTagName().equals(mapping.getName())) {
					found = true;
					break;
				}
			}
			if (!found)
				selectionList.add(mapping.getName());
		}

		return new TagListBrowserDialog(parent, selectionList.toArray(new String[selectionList.size()]));
	}

	public int getTagBrowseMode() {
		return 3;
	}

	public String getTagBrowseHelp() {
		return "Tags are the names of the Modbus register mappings defined in this configuration (mappings: name, addressType Coil/Discrete_Input/Input_Register/Holding_Register, address, dataType). Browsing lists those mappings; add a mapping before using it as a read or write tag. Discrete inputs and input registers are read only.";
	}

	public LinkBrowseNode[] browseTags(String parentPath, String filter, int limit) throws Exception {
		// Only the configured mappings are listed.
		ArrayList<LinkBrowseNode> nodes = new ArrayList<LinkBrowseNode>();
		for (ModbusMapInfo mapping : getMappings()) {
			// The limit is checked before the filter, so the scan stops once enough matching nodes
			// have been collected.
			if (LinkBrowseNode.reachedLimit(nodes.size(), limit))
				break;
			if (!LinkBrowseNode.matches(mapping.getName(), filter))
				continue;
			boolean readOnly = mapping.getAddressType() == AddressType.Discrete_Input
					|| mapping.getAddressType() == AddressType.Input_Register;
			// The description combines address type, address and data type; only read-only entries
			// get a note.
			nodes.add(new LinkBrowseNode(mapping.getName(), mapping.getName(), false, true, (byte) 0,
					mapping.getAddressType() + " " + mapping.getAddress() + " " + mapping.getDataType(),
					readOnly ? "read only" : null));
		}
		return nodes.toArray(new LinkBrowseNode[0]);
	}
}
