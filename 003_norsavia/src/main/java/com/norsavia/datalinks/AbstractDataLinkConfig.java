/*
 * Holds the settings shared by every data link (read and write tag lists and intervals, tag group
 * names, write logging, historical storage, and frozen-tag and failed-link checks) and stores them
 * on disk. The getters for strings and arrays replace a null field with an empty value or a
 * default before returning it. A deserialized object whose field came back null still gives
 * callers a usable value. save names the link after its target file and writes it with Java object
 * serialization. The static load resolves the file and reads it through loadFrom, which picks JSON
 * or object reading from the file name; if that fails and the same link exists in the other
 * format, load reads that one instead.
 */
package com.norsavia.datalinks;

import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.serialization.LinkJson;
import com.norsavia.utils.GriffinLogger;
import com.norsavia.utils.GriffinObjectInputStream;
import com.norsavia.utils.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class AbstractDataLinkConfig implements IDataLinkConfig, Serializable, Cloneable
{
	/**
	 * Changing this value makes saved serialized links fail with InvalidClassException. That is an
	 * IOException, so load would go to its fallback file.
	 */
	private static final long serialVersionUID = 1L;
	
	protected String description;
	
	@Override
	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	@Override
	public boolean hasReadConfig()
	{
		return true;
	}
	
	@Override
	public boolean hasWriteConfig()
	{
		return true;
	}
	
	protected int readInterval = 60;
	
	@Override
	public int getReadInterval()
	{
		return this.readInterval;
	}
	
	@Override
	public void setReadInterval(int readInterval)
	{
		this.readInterval = readInterval;
	}
	
	/**
	 * Fields declared private here are reachable from subclasses only through their accessors.
	 */
	private boolean saveToHistoricalDb = false;
	
	@Override
	public boolean isSaveToHistoricalDb()
	{
		return this.saveToHistoricalDb;
	}

	@Override
	public void setSaveToHistoricalDb(boolean saveToHistoricalDb)
	{
		this.saveToHistoricalDb = saveToHistoricalDb;
	}

	private String historicalDbBucket = ""; 
	
	@Override
	public String getHistoricalDbBucket()
	{
		if (this.historicalDbBucket == null)
		{
			this.historicalDbBucket = "";
		}
		
		return this.historicalDbBucket;
	}

	@Override
	public void setHistoricalDbBucket(String historicalDbBucket)
	{
		this.historicalDbBucket = historicalDbBucket;
	}

	protected int writeInterval = 60;
	
	@Override
	public int getWriteInterval()
	{
		return this.writeInterval;
	}
	
	@Override
	public void setWriteInterval(int writeInterval)
	{
		this.writeInterval = writeInterval;
	}
	
	protected boolean useSynchronousWrite = false;
	
	@Override
	public boolean isUseSynchronousWrite()
	{
		return this.useSynchronousWrite;
	}
	
	@Override
	public void setUseSynchronousWrite(boolean useSynchronousWrite)
	{
		this.useSynchronousWrite = useSynchronousWrite;
	}
	
	protected LinkTagInfo[] readTags = new LinkTagInfo[0];
	
	@Override
	public LinkTagInfo[] getReadTags()
	{
		// setReadTags accepts null, so the null is repaired lazily here rather than on set.
		if (this.readTags == null)
		{
			this.readTags = new LinkTagInfo[0];
		}
		
		return readTags;
	}
	
	@Override
	public void setReadTags(LinkTagInfo[] readTags)
	{
		this.readTags = readTags;
	}
	
	/**
	 * Goes through the getter, so a null array reads as empty and any index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LinkTagInfo getReadTags(int index)
	{
		return getReadTags()[index];
	}
	
	/**
	 * Writes into the existing field without resizing it, so the index must lie within the current
	 * length of readTags.
	 */
	public void setReadTags(int index, LinkTagInfo newReadTags)
	{
		this.readTags[index] = newReadTags;
	}
	
	protected LinkTagInfo[] writeTags = new LinkTagInfo[0];
	
	protected String writeSyncTagName;
	
	@Override
	public LinkTagInfo[] getWriteTags()
	{
		if (writeTags == null)
			this.writeTags = new LinkTagInfo[0];
		
		return writeTags;
	}
	
	@Override
	public void setWriteTags(LinkTagInfo[] writeTags)
	{
		this.writeTags = writeTags;
	}
	
	public LinkTagInfo getWriteTags(int index)
	{
		return getWriteTags()[index];
	}
	
	public void setWriteTags(int index, LinkTagInfo newWriteTags)
	{
		this.writeTags[index] = newWriteTags;
	}
	
	@Override
	public String getWriteSyncTagName()
	{
		return this.writeSyncTagName;
	}
	
	@Override
	public void setWriteSyncTagName(String writeSyncTagName)
	{
		this.writeSyncTagName = writeSyncTagName;
	}
	
	protected String readTagsGroupName = "ReadTags";
	
	@Override
	public String getReadTagsGroupName()
	{
		if (this.readTagsGroupName == null)
		{
			this.readTagsGroupName = "ReadTags";
		}
		
		return readTagsGroupName;
	}
	
	@Override
	public void setReadTagsGroupName(String readTagsGroupName)
	{
		// Only values passed in here are normalized. The default and values restored by
		// deserialization are stored as they are.
		this.readTagsGroupName = TextUtils.ToAlphaNumericAndUnderscore(readTagsGroupName);
	}
	
	protected String writeTagsGroupName = "WriteTags";
	
	@Override
	public String getWriteTagsGroupName()
	{
		if (this.writeTagsGroupName == null)
		{
			this.writeTagsGroupName = "WriteTags";
		}
		
		return this.writeTagsGroupName;
	}
	
	@Override
	public void setWriteTagsGroupName(String writeTagsGroupName)
	{
		this.writeTagsGroupName = TextUtils.ToAlphaNumericAndUnderscore(writeTagsGroupName);
	}
	
	protected boolean logWrites = false;
	
	@Override
	public boolean isLogWrites()
	{
		return this.logWrites;
	}
	
	@Override
	public void setLogWrites(boolean logWrites)
	{
		this.logWrites = logWrites;
	}
	
	protected String logWritesFileName = "";
	
	@Override
	public String getLogWritesFileName()
	{
		if (this.logWritesFileName == null)
		{
			this.logWritesFileName = "";
		}
		
		return this.logWritesFileName;
	}
	
	@Override
	public void setLogWritesFileName(String logWritesFileName)
	{
		this.logWritesFileName = logWritesFileName;
	}
	
	private boolean enableDebug = false;
	
	@Override
	public boolean isEnableDebug()
	{
		return this.enableDebug;
	}
	
	@Override
	public void setEnableDebug(boolean enableDebug)
	{
		this.enableDebug = enableDebug;
	}
	
	@Override
	public void validate() throws Exception
	{
		// Reads the fields directly, treating null and empty alike. Validation passes if either
		// list holds at least one tag.
		if ((this.readTags == null || this.readTags.length == 0) &&
				(this.writeTags == null || this.writeTags.length == 0))
		{
			throw new Exception("No read or write tags configured.");
		}
	}
	
	@Override
	public LinkTagInfo[] createReadTagInfo(String[] tagNames, String[] varNames) throws Exception
	{
		// Pairs names by index, sized from tagNames: {"A","B"} with {"x","y"} gives (A,x) and
		// (B,y). A shorter varNames throws ArrayIndexOutOfBoundsException, and extra varNames are
		// ignored. The result is returned, not stored in readTags.
		final LinkTagInfo[] retval = new LinkTagInfo[tagNames.length];
		
		for (int i = 0; i < retval.length; i++)
		{
			retval[i] = new LinkTagInfo(tagNames[i], varNames[i]);
		}
		
		return retval;
	}
	
	@Override
	public LinkTagInfo[] createWriteTagInfo(String[] tagNames, String[] varNames) throws Exception
	{
		// Same pairing as createReadTagInfo. The result is returned, not stored in writeTags.
		final LinkTagInfo[] retval = new LinkTagInfo[tagNames.length];
		
		for (int i = 0; i < retval.length; i++)
		{
			retval[i] = new LinkTagInfo(tagNames[i], varNames[i]);
		}
		
		return retval;
	}
	
	@Override
	public void save(File file) throws FileNotFoundException, IOException
	{
		// Opening the FileOutputStream truncates the target before anything is written.
		// Try-with-resources closes both streams even if writeObject throws.
		try (FileOutputStream outStream = new FileOutputStream(file);
			 ObjectOutputStream objStream = new ObjectOutputStream(outStream))
		{
			// The name is set before writing so that the serialized object carries it. This object
			// keeps the new name even if the write then fails.
			setLinkName(PlatformSettings.GetCanonicalLinkFileName(file));
			objStream.writeObject(this);
		}
	}
	
	public static IDataLinkConfig load(File linkConfigFile) throws FileNotFoundException, IOException, ClassNotFoundException
	{
		// Every later step works on the resolved file, not on the argument.
		final File readFile = PlatformSettings.ResolveLinkFileToLoad(linkConfigFile);
		// Computed before reading. The flag is true exactly when readFile is not a JSON link file.
		final File fallback = PlatformSettings.GetLinkVariant(
			readFile, !PlatformSettings.IsJsonDataLinkFile(readFile));
		try
		{
			return loadFrom(readFile);
		}
		catch (IOException | ClassNotFoundException ex)
		{
			// If the file cannot be read, fall back to the same link stored in the other format.
			if (!fallback.exists())
				throw ex;

			// The first exception is only logged. If the fallback also fails, its exception is the
			// one thrown.
			GriffinLogger.error("Could not read data link configuration " + readFile.getName() +
				"; falling back to " + fallback.getName() + '.', ex);
			return loadFrom(fallback);
		}
	}

	private static IDataLinkConfig loadFrom(File linkConfigFile)
		throws FileNotFoundException, IOException, ClassNotFoundException
	{
		// The file name tells whether the link is stored as JSON or as a serialized object.
		final IDataLinkConfig config;
		if (PlatformSettings.IsJsonDataLinkFile(linkConfigFile))
		{
			try (FileInputStream inStream = new FileInputStream(linkConfigFile))
			{
				config = LinkJson.load(inStream);
			}
			// A null result becomes an IOException so that load's fallback handles it like an
			// unreadable file.
			if (config == null)
				throw new IOException(linkConfigFile.getName() + " holds no data link configuration.");
		}
		else
		{
			try (FileInputStream inStream = new FileInputStream(linkConfigFile);
				 GriffinObjectInputStream objStream = new GriffinObjectInputStream(inStream))
			{
				// A stream holding an object of another type throws ClassCastException, which load
				// does not catch for the fallback.
				config = (IDataLinkConfig) objStream.readObject();
			}
		}
		// The link is named after the file it was loaded from.
		config.setLinkName(PlatformSettings.GetCanonicalLinkFileName(linkConfigFile));
		return config;
	}
	
	private boolean checkFrozenTags = false;
	
	@Override
	public boolean isCheckFrozenTags()
	{
		return this.checkFrozenTags;
	}
	
	@Override
	public void setCheckFrozenTags(boolean value)
	{
		this.checkFrozenTags = value;
	}
	
	private String frozenTagsToCheck = "";
	
	@Override
	public String getFrozenTagsToCheck()
	{
		if (this.frozenTagsToCheck == null)
		{
			this.frozenTagsToCheck = "";
		}
		
		return this.frozenTagsToCheck;
	}
	
	@Override
	public void setFrozenTagsToCheck(String val)
	{
		this.frozenTagsToCheck = val;
	}
	
	/**
	 * Default of 10 cycles for the frozen-tag check.
	 */
	private int numCyclesToCheckFrozen = 10;
	
	@Override
	public int getNumCyclesToCheckFrozen()
	{
		return this.numCyclesToCheckFrozen;
	}
	
	@Override
	public void setNumCyclesToCheckFrozen(int val)
	{
		this.numCyclesToCheckFrozen = val;
	}

	/**
	 * Empty by default; the getter also maps null to empty.
	 */
	private String frozenStatusTag = "";
	
	@Override
	public String getFrozenStatusTag()
	{
		if (this.frozenStatusTag == null)
		{
			this.frozenStatusTag = "";
		}
		
		return this.frozenStatusTag;
	}
	
	@Override
	public void setFrozenStatusTag(String val)
	{
		this.frozenStatusTag = val;
	}
	
	private boolean restartOnFrozenTags = false;
	
	@Override
	public boolean isRestartOnFrozenTags()
	{
		return this.restartOnFrozenTags;
	}
	
	@Override
	public void setRestartOnFrozenTags(boolean val)
	{
		this.restartOnFrozenTags = val;
	}
	
	private boolean checkFailedLink = false;
	
	@Override
	public boolean isCheckFailedLink()
	{
		return this.checkFailedLink;
	}
	
	@Override
	public void setCheckFailedLink(boolean val)
	{
		this.checkFailedLink = val;
	}
	
	private int numCyclesToCheckFailed = 10;
	
	@Override
	public int getNumCyclesToCheckFailed()
	{
		return this.numCyclesToCheckFailed;
	}
	
	@Override
	public void setNumCyclesToCheckFailed(int val)
	{
		this.numCyclesToCheckFailed = val;
	}
	
	private boolean restartOnFailedLink = false;
	
	@Override
	public boolean isRestartOnFailedLink()
	{
		return this.restartOnFailedLink;
	}
	
	@Override
	public void setRestartOnFailedLink(boolean val)
	{
		this.restartOnFailedLink = val;
	}

	private boolean restartServicesOnFailedLink = false;
	
	/**
	 * Starts null and is never given a default here. The getter returns an empty array in that
	 * case.
	 */
	private String[] servicesToRestartOnFailedLink;
	
	@Override
	public boolean isRestartServicesOnFailedLink()
	{
		return this.restartServicesOnFailedLink;
	}
	
	@Override
	public void setRestartServicesOnFailedLink(boolean val)
	{
		this.restartServicesOnFailedLink = val;
	}
	
	@Override
	public String[] getServicesToRestartOnFailedLink()
	{
		if (this.servicesToRestartOnFailedLink == null)
		{
			this.servicesToRestartOnFailedLink = new String[0];
		}
		
		return this.servicesToRestartOnFailedLink;
	}
	
	@Override
	public void setServicesToRestartOnFailedLink(String[] val)
	{
		this.servicesToRestartOnFailedLink = val;
	}

	/**
	 * No default, so this stays null until save, loadFrom or a caller sets it.
	 */
	private String linkName;
	
	@Override
	public String getLinkName()
	{
		return this.linkName;
	}
	
	@Override
	public void setLinkName(String name)
	{
		this.linkName = name;
	}
	
	/**
	 * Off by default.
	 */
	private boolean writeOnlyIfValueChanged = false;
	
	@Override
	public boolean isWriteOnlyIfValueChanged()
	{
		return this.writeOnlyIfValueChanged;
	}
	
	@Override
	public void setWriteOnlyIfValueChanged(boolean writeOnlyIfValueChanged)
	{
		this.writeOnlyIfValueChanged = writeOnlyIfValueChanged;
	}
}
