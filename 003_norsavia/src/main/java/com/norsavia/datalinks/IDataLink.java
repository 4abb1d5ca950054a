package com.norsavia.datalinks;

/**
 * A running data link: it moves tag values between its device or server and the memdb tag groups
 * of its configuration.
 */
public interface IDataLink
{
	/** Connects or prepares the link; called before the first cycle and on a restart. */
	void initLink() throws Exception;

	/** Drops the connection; the next cycle or initLink connects again. */
	void closeLink();

	/** Starts the read and write cycles on a thread of the link's own. */
	void start();

	/** Stops the cycles and closes the link. */
	void stop();

	/**
	 * Reads the read tags from the device into the read tags group once.
	 * @return false when the read failed (the tags are then written bad)
	 */
	boolean readCycle();

	/**
	 * Writes the write tags from the write tags group to the device once.
	 * @return false when the write failed
	 */
	boolean writeCycle();
}
