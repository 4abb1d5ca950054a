/*
 * Carries the immutable creation settings of one memdb tag; AbstractDataLink builds one per read
 * tag before the first write into its group.
 */
package com.norsavia.common;

import java.io.Serializable;

/**
 * A memdb tag as created by a client: group, name, value type (0 number, 1 number array, 2 string,
 * 3 string array), the period in seconds after which a value not written again reads as bad (0 =
 * never) and an optional description.
 */
public class TagInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String groupName;
	private final String tagName;
	/**
	 * Uses the same codes as the value types of Data.
	 */
	private final byte type;
	/**
	 * AbstractDataLink passes three read intervals here, for example 15 for a 5 s interval.
	 */
	private final int validPeriodSecs;
	private final String description;

	public TagInfo(String groupName, String tagName, byte type, int validPeriodSecs) {
		this(groupName, tagName, type, validPeriodSecs, null);
	}

	public TagInfo(String groupName, String tagName, byte type, int validPeriodSecs, String description) {
		this.groupName = groupName;
		this.tagName = tagName;
		this.type = type;
		this.validPeriodSecs = validPeriodSecs;
		this.description = description;
	}

	public String getGroupName() {
		return groupName;
	}

	public String getTagName() {
		return tagName;
	}

	public byte getType() {
		return type;
	}

	public int getValidPeriodSecs() {
		return validPeriodSecs;
	}

	/** May be null. */
	public String getDescription() {
		return description;
	}
}
