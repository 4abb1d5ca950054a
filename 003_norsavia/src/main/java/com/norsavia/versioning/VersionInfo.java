/*
 * Serializable record of a save time, description and user. compareTo orders versions by save time
 * alone, so two versions saved at the same instant compare equal, and a null save time on either
 * side throws a NullPointerException.
 */
package com.norsavia.versioning;

import java.io.Serializable;
import java.util.Date;

/**
 * One saved version of an application, as kept in the history index; sorted by save time.
 */
public class VersionInfo implements Serializable, Comparable<VersionInfo>
{
	private static final long serialVersionUID = 1L;

	private Date saveTime;
	private String description;
	private String userName;

	/**
	 * Set while the index is checked against the history folder. Not saved, so a version whose
	 * files are gone is dropped the next time the index is loaded.
	 */
	transient boolean fileExists;

	public Date getSaveTime()
	{
		return saveTime;
	}

	public void setSaveTime(Date saveTime)
	{
		this.saveTime = saveTime;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	@Override
	public int compareTo(VersionInfo other)
	{
		return saveTime.compareTo(other.saveTime);
	}
}
