/*
 * Pairs a device tag name with its memdb tag name and value type, and is serialized together with
 * the link configuration that holds it.
 */
package com.norsavia.datalinks;

import com.norsavia.utils.text.TextUtils;

import java.io.Serializable;

/**
 * A tag of a link: its name on the device or server (linkTagName), the name of its memdb tag
 * (variableName) and its value type (0 number, 1 number array, 2 string, 3 string array).
 */
public class LinkTagInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String linkTagName;
	private String variableName;
	/**
	 * Defaults to 0, a number.
	 */
	private byte valueType = 0;

	/**
	 * The memdb tag is named after the link tag, with every character other than a letter, digit
	 * or underscore turned into '_' ("a.b" gives "a_b").
	 */
	public LinkTagInfo(String linkTagName)
	{
		this(linkTagName, TextUtils.ToAlphaNumericAndUnderscore(linkTagName));
	}

	public LinkTagInfo(String linkTagName, String variableName)
	{
		this.linkTagName = linkTagName;
		this.variableName = variableName;
	}

	public String getLinkTagName()
	{
		return linkTagName;
	}

	public void setLinkTagName(String linkTagName)
	{
		this.linkTagName = linkTagName;
	}

	/**
	 * The memdb tag name; the link tag name when none is set.
	 */
	public String getVariableName()
	{
		// The fallback means a tag built with a null or empty variable name still has a memdb
		// name: new LinkTagInfo("x", "").getVariableName() gives "x".
		return variableName == null || variableName.isEmpty() ? linkTagName : variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	public byte getValueType()
	{
		return valueType;
	}

	public void setValueType(byte valueType)
	{
		this.valueType = valueType;
	}

	@Override
	public String toString()
	{
		return linkTagName;
	}
}
