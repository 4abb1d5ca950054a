/*
 * Describes a link's settings as a serializable bean: read and write tag lists with their memdb
 * groups, cycle intervals, historian options, and the frozen-tag and failed-link checks with their
 * restart options. It also provides what an editor needs: a link-specific editor panel, tag
 * browser dialogs and browseTags. DataLinkRunner loads a configuration, calls validate and then
 * getLink to get the runnable IDataLink. The default methods declare support for reading, writing,
 * synchronous read and write, and numeric values only, unless an implementation overrides them.
 */
package com.norsavia.datalinks;

import com.norsavia.datalinks.ui.IDataLinkEditor;
import com.norsavia.datalinks.ui.ITagBrowser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;

import javax.swing.JFrame;

/**
 * The configuration of a data link, saved as a .link (Java serialization) or .linkj (JSON) file.
 * Intervals are in seconds. Read tags are read from the link's device or server into the memdb
 * group getReadTagsGroupName(); write tags are read from the memdb group getWriteTagsGroupName()
 * and written to the device. A tag's memdb name is its LinkTagInfo variable name.
 */
public interface IDataLinkConfig extends Serializable
{
	String getDescription();

	boolean hasReadConfig();

	boolean hasWriteConfig();

	int getReadInterval();

	void setReadInterval(int readInterval);

	int getWriteInterval();

	void setWriteInterval(int writeInterval);

	boolean isSaveToHistoricalDb();

	void setSaveToHistoricalDb(boolean saveToHistoricalDb);

	String getHistoricalDbBucket();

	void setHistoricalDbBucket(String historicalDbBucket);

	/**
	 * With a sync tag set, the write tags are written only when the sync tag of the write tags group
	 * has changed since the last write (an app sets it once its outputs are ready).
	 */
	boolean isUseSynchronousWrite();

	void setUseSynchronousWrite(boolean useSynchronousWrite);

	LinkTagInfo[] getReadTags();

	void setReadTags(LinkTagInfo[] readTags);

	LinkTagInfo[] getWriteTags();

	void setWriteTags(LinkTagInfo[] writeTags);

	/**
	 * Names the tag in the write tags group whose change releases a synchronous write.
	 */
	String getWriteSyncTagName();

	void setWriteSyncTagName(String writeSyncTagName);

	String getReadTagsGroupName();

	void setReadTagsGroupName(String readTagsGroupName);

	String getWriteTagsGroupName();

	void setWriteTagsGroupName(String writeTagsGroupName);

	boolean isLogWrites();

	void setLogWrites(boolean logWrites);

	String getLogWritesFileName();

	void setLogWritesFileName(String logWritesFileName);

	boolean isEnableDebug();

	void setEnableDebug(boolean enableDebug);

	/**
	 * Throws when the settings cannot run. DataLinkRunner calls it after loading and before
	 * getLink, so a bad configuration never starts a link.
	 */
	void validate() throws Exception;

	LinkTagInfo[] createReadTagInfo(String[] tagNames, String[] varNames) throws Exception;

	LinkTagInfo[] createWriteTagInfo(String[] tagNames, String[] varNames) throws Exception;

	void save(File file) throws FileNotFoundException, IOException;

	/**
	 * Frozen tags: the read tags named in getFrozenTagsToCheck (comma separated; empty means all)
	 * did not change for getNumCyclesToCheckFrozen read cycles.
	 */
	boolean isCheckFrozenTags();

	void setCheckFrozenTags(boolean value);

	String getFrozenTagsToCheck();

	void setFrozenTagsToCheck(String val);

	/**
	 * The count of read cycles with no change after which the checked tags count as frozen.
	 */
	int getNumCyclesToCheckFrozen();

	void setNumCyclesToCheckFrozen(int val);

	/** A tag of the read tags group set to 1 while the checked tags are frozen, else 0. */
	String getFrozenStatusTag();

	void setFrozenStatusTag(String val);

	boolean isRestartOnFrozenTags();

	void setRestartOnFrozenTags(boolean val);

	/** Failed link: getNumCyclesToCheckFailed read or write cycles in a row failed. */
	boolean isCheckFailedLink();

	void setCheckFailedLink(boolean val);

	/**
	 * The count of consecutive failed read or write cycles after which the link counts as failed.
	 */
	int getNumCyclesToCheckFailed();

	void setNumCyclesToCheckFailed(int val);

	boolean isRestartOnFailedLink();

	void setRestartOnFailedLink(boolean val);

	boolean isRestartServicesOnFailedLink();

	void setRestartServicesOnFailedLink(boolean val);

	String[] getServicesToRestartOnFailedLink();

	void setServicesToRestartOnFailedLink(String[] val);

	String getLinkName();

	void setLinkName(String name);

	boolean isWriteOnlyIfValueChanged();

	void setWriteOnlyIfValueChanged(boolean writeOnlyIfValueChanged);

	/** A new link that runs this configuration. */
	IDataLink getLink();

	/**
	 * Returns the panel for the settings specific to the link type; ModbusTcpLinkEditor is one
	 * such IDataLinkEditor.
	 */
	IDataLinkEditor getLinkSpecificEditor();

	ITagBrowser getReadTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags);

	ITagBrowser getWriteTagBrowserDialog(JFrame parent, LinkTagInfo[] currentTags);

	/**
	 * How tags are browsed: 3, a flat list of the names configured in the link, filtered, without
	 * contacting the device; 1, a tree browsed on the server (browseTags gives the children of a
	 * path).
	 */
	int getTagBrowseMode();

	String getTagBrowseHelp();

	/**
	 * The tags and branches under parentPath ("" or null for the top) whose names match filter, at
	 * most limit of them (0 or less: no limit).
	 */
	LinkBrowseNode[] browseTags(String parentPath, String filter, int limit) throws Exception;

	/**
	 * Each of the four capability defaults returns true, so a link that cannot read, write, or do
	 * one of the synchronous modes must override the matching method.
	 */
	default boolean isSupportsRead()
	{
		return true;
	}

	default boolean isSupportsWrite()
	{
		return true;
	}

	default boolean isSupportsSyncRead()
	{
		return true;
	}

	default boolean isSupportsSyncWrite()
	{
		return true;
	}

	/**
	 * The value types of the link's tags: 0 number, 1 number array, 2 string, 3 string array.
	 */
	default int[] getSupportedDataValueTypes()
	{
		// The default offers only type 0, a number, which is also the default value type of
		// LinkTagInfo.
		return new int[] { 0 };
	}
}
