/*
 * Every field is volatile and nothing is locked; each read or write touches single fields. A type
 * of -1 means untyped, and an updateTime of 0 means never written. Values arrive through setValue
 * and type settings through update, and getValue applies the valid period on every read.
 */
package com.norsavia.memdb.server;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.utils.InvalidArgumentException;

/**
 * The live value of one memdb tag. A tag created with a value type takes only values of that type
 * (bad values of any type are taken); a tag created by a write takes any type. A value not written
 * again within the valid period reads as bad.
 */
public class TagValue {
	private final String name;
	private volatile byte type = -1;
	private volatile int validPeriodSecs = 0;
	private volatile String description;
	private volatile Data value = new Data();
	private volatile long updateTime = 0;

	TagValue(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The value; when the valid period has passed since the last write, a copy with bad status.
	 */
	public Data getValue() {
		Data val = value;
		if (!isFresh(validPeriodSecs) && !val.isBad()) {
			// The stored value stays untouched: with a 10 s period and the last write 15 s ago,
			// every read returns a bad copy until the next write.
			val = new Data(val);
			val.setStatus(2);
		}
		return val;
	}

	/**
	 * Stores a copy of value.
	 * @throws InvalidArgumentException if a good value does not have the tag's value type
	 */
	public void setValue(Data value) throws InvalidArgumentException {
		// Read once, so the check and the message use the same type even if update changes it
		// meanwhile.
		byte tagType = type;
		if (tagType >= 0 && !value.isBad() && value.getValueType() != tagType)
			throw new InvalidArgumentException("Tag " + name + " holds " + typeName(tagType) + " values, not "
					+ typeName(value.getValueType()));
		this.value = new Data(value);
		updateTime = System.currentTimeMillis();
	}

	/**
	 * True when the value is good and was written within periodSecs (0 = any age).
	 */
	public boolean isFresh(int periodSecs) {
		if (periodSecs <= 0)
			return true;
		// periodSecs * 1000L is computed in long, so a large period cannot overflow int.
		return updateTime > 0 && System.currentTimeMillis() - updateTime <= periodSecs * 1000L;
	}

	/**
	 * The value type the tag was created with, or that of its value.
	 */
	public byte getType() {
		// An untyped tag reports the type of whatever value it holds now.
		return type >= 0 ? type : value.getValueType();
	}

	/** Sets type, valid period and description; the value is kept. */
	void update(TagInfo info) {
		type = info.getType();
		validPeriodSecs = info.getValidPeriodSecs();
		description = info.getDescription();
	}

	TagInfo getTagInfo(String group) {
		return new TagInfo(group, name, getType(), validPeriodSecs, description);
	}

	private static String typeName(byte type) {
		// A type outside the names table prints as "type n".
		return type >= 0 && type < Data.VALUE_TYPE_NAMES.length ? Data.VALUE_TYPE_NAMES[type] : "type " + type;
	}
}
