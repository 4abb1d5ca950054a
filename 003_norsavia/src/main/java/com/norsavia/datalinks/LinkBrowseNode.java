/*
 * Holds one immutable result of a tag browse, the name shown, the path to pass back and what kind
 * of node it is. It also has static helpers that browse code can use to cap the result count and
 * to match names against a user filter.
 */
package com.norsavia.datalinks;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A node found by IDataLinkConfig.browseTags: a tag, or a branch with children under its path.
 */
public class LinkBrowseNode implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String name;
	private final String path;
	private final boolean hasChildren;
	private final boolean isTag;
	private final byte valueType;
	private final String description;
	private final String note;

	/**
	 * @param path the link tag name of a tag, or the parentPath to browse the children of a branch
	 * @param note a remark such as "read only", or null
	 */
	public LinkBrowseNode(String name, String path, boolean hasChildren, boolean isTag, byte valueType, String description,
			String note)
	{
		this.name = name;
		this.path = path;
		this.hasChildren = hasChildren;
		this.isTag = isTag;
		this.valueType = valueType;
		this.description = description;
		this.note = note;
	}

	/** A tag without children. */
	public static LinkBrowseNode tag(String name, String path, byte valueType, String description)
	{
		return new LinkBrowseNode(name, path, false, true, valueType, description, null);
	}

	/** True when count nodes already reach the limit; a limit of 0 or less means none. */
	public static boolean reachedLimit(int count, int limit)
	{
		// With limit 50, a count of 49 gives false and 50 gives true; with limit 0, every count
		// gives false.
		return limit > 0 && count >= limit;
	}

	/**
	 * A null or empty filter matches every name. A filter with '*' or '?' is a wildcard pattern
	 * for the whole name; any other is a substring. Case is ignored.
	 */
	public static boolean matches(String name, String filter)
	{
		if (filter == null || filter.isEmpty())
			return true;
		if (name == null)
			return false;
		// Without wildcards the test is a case-insensitive substring test, so "mp" matches
		// "Pump1".
		if (filter.indexOf('*') < 0 && filter.indexOf('?') < 0)
			return name.toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
		StringBuilder regex = new StringBuilder();
		// The zero-width lookbehind and lookahead split off each '*' and '?' as a part of its own
		// and keep the text between them whole: "ab*c?" gives "ab", "*", "c", "?", which builds
		// the quoted literal ab, then .*, then the quoted literal c, then a dot.
		for (String part : filter.split("((?<=[*?])|(?=[*?]))"))
			regex.append(part.equals("*") ? ".*" : part.equals("?") ? "." : Pattern.quote(part));
		// Pattern.quote keeps other regex characters literal, DOTALL lets the wildcards match line
		// breaks too, and matches() requires the whole name to fit.
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isHasChildren()
	{
		return hasChildren;
	}

	public boolean isTag()
	{
		return isTag;
	}

	public byte getValueType()
	{
		return valueType;
	}

	public String getDescription()
	{
		return description;
	}

	public String getNote()
	{
		return note;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
