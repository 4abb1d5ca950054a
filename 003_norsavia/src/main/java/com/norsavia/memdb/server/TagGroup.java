/*
 * Maps tag names to TagValue in a concurrent map that only grows: tags are added through
 * getOrCreateTagValue and never removed.
 */
package com.norsavia.memdb.server;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A named group of memdb tags.
 */
public class TagGroup {
	private final String name;
	private final ConcurrentHashMap<String, TagValue> tags = new ConcurrentHashMap<>();

	TagGroup(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Null if the group has no such tag. */
	public TagValue getTagValue(String tag) {
		return tags.get(tag);
	}

	TagValue getOrCreateTagValue(String tag) {
		// Atomic, so concurrent first writes to one tag share one TagValue.
		return tags.computeIfAbsent(tag, TagValue::new);
	}

	/** The tag names, sorted. */
	public String[] getTagNames() {
		return tags.keySet().stream().sorted().toArray(String[]::new);
	}
}
