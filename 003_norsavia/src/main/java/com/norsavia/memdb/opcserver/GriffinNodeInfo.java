/*
 * Describes one OPC UA variable node tied to a memdb tag, as an immutable, serializable value. It
 * also maps the numeric type codes listed above to Milo's standard data type node ids. equals and
 * hashCode cover all five fields, so the class can serve as a set or map key, and two nodes that
 * differ only in folder are distinct.
 */
package com.norsavia.memdb.opcserver;

import java.io.Serializable;
import java.util.Objects;

import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;

/**
 * One OPC UA variable node of the server: the folder it is shown in, the memdb group and tag it
 * reads and writes, its OPC UA type code and whether it is an array.
 * <p>
 * Type codes: 1 Boolean, 2 SByte, 3 Byte, 4 Int16, 5 UInt16, 6 Int32, 7 UInt32, 8 Int64, 9 UInt64,
 * 10 Float, 11 Double, 12 String, 13 DateTime, 14 Guid, 15 ByteString.
 */
public class GriffinNodeInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Indexed by type code, so slot 0 is null and code 6 gives Identifiers.Int32.
	 */
	private static final NodeId[] TYPE_NODE_IDS = { null, Identifiers.Boolean, Identifiers.SByte, Identifiers.Byte,
			Identifiers.Int16, Identifiers.UInt16, Identifiers.Int32, Identifiers.UInt32, Identifiers.Int64,
			Identifiers.UInt64, Identifiers.Float, Identifiers.Double, Identifiers.String, Identifiers.DateTime,
			Identifiers.Guid, Identifiers.ByteString };

	private final String folderName;
	private final String tagGroup;
	private final String tag;
	private final int opcType;
	private final boolean arrayType;

	public GriffinNodeInfo(String folderName, String tagGroup, String tag, int opcType, boolean arrayType) {
		this.folderName = folderName;
		this.tagGroup = tagGroup;
		this.tag = tag;
		this.opcType = opcType;
		this.arrayType = arrayType;
	}

	public String getFolderName() {
		return folderName;
	}

	public String getTagGroup() {
		return tagGroup;
	}

	public String getTag() {
		return tag;
	}

	public int getOpcType() {
		return opcType;
	}

	public boolean isArrayType() {
		return arrayType;
	}

	/**
	 * The OPC UA data type of a type code; BaseDataType for an unknown code.
	 */
	public static NodeId getTypeNodeId(int opcType) {
		// Codes below 1 or above 15 return BaseDataType, so the null in slot 0 is never returned.
		if (opcType < 1 || opcType >= TYPE_NODE_IDS.length)
			return Identifiers.BaseDataType;
		return TYPE_NODE_IDS[opcType];
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof GriffinNodeInfo))
			return false;
		GriffinNodeInfo other = (GriffinNodeInfo) obj;
		// The primitive fields are compared first; Objects.equals treats two null strings as
		// equal.
		return opcType == other.opcType && arrayType == other.arrayType && Objects.equals(folderName, other.folderName)
				&& Objects.equals(tagGroup, other.tagGroup) && Objects.equals(tag, other.tag);
	}

	@Override
	public int hashCode() {
		return Objects.hash(folderName, tagGroup, tag, opcType, arrayType);
	}
}
