/*
 * Drives a device link from one scheduled thread. start queues initLink and then runs readCycle
 * and writeCycle at fixed rates; stop ends the thread before calling closeLink. Subclasses supply
 * only readTags and writeTags, and this class moves their values to and from memdb groups, the
 * historian and the write log. Both cycles report to cycleDone, whose count of failures in a row
 * triggers restarts. The cycle methods are synchronized, so direct calls and scheduled ones share
 * lastWritten, the sync and frozen state and the historian client one at a time.
 */
package com.norsavia.datalinks;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.common.TagInfo;
import com.norsavia.histdb.client.InfluxDbInfo;
import com.norsavia.histdb.client.InfluxDbWriteClient;
import com.norsavia.memdb.client.DBCallException;
import com.norsavia.memdb.client.GriffinMemDBConnection;
import com.norsavia.memdb.client.GriffinMemDBConnectionPool;
import com.norsavia.utils.DoubleMath;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs the read and write cycles of a link configuration between the link's device or server
 * (readTags, writeTags of the subclass) and the memdb tag groups.
 * <p>
 * Read cycle, every readInterval seconds: the read tags are read from the device and written into
 * the read tags group, each under its variable name (the tags are created there on the first
 * cycle, typed as the link tag, going bad when not written again within three read intervals).
 * A failed read writes them bad; a bad value is written with the tag's value type (see badValue).
 * With isSaveToHistoricalDb the good values also go to the historian bucket.
 * <p>
 * Write cycle, every writeInterval seconds: the write tags' variables are read from the write
 * tags group and the good ones written to the device. With a sync tag (isUseSynchronousWrite and
 * getWriteSyncTagName) only when the sync tag has changed since the last write; with
 * isWriteOnlyIfValueChanged only the values that differ from the last value written (all again
 * after a failed cycle). With isLogWrites every written value is appended to the write log.
 * <p>
 * Checks: frozen tags (the checked read tags unchanged for numCyclesToCheckFrozen read cycles: the
 * frozen status tag is set to 1, and the link is restarted when asked) and failed link
 * (numCyclesToCheckFailed read or write cycles in a row failed: the services and the link are
 * restarted when asked).
 * <p>
 * The cycles run one at a time on the link's own thread; calls to readTags and writeTags never
 * overlap.
 */
public abstract class AbstractDataLink implements IDataLink
{
	protected final IDataLinkConfig config;
	protected Logger logger;

	/**
	 * Volatile because stop reads it before taking the lock; null means stopped.
	 */
	private volatile ScheduledExecutorService executor;
	/**
	 * Set only after createTags succeeds, so a failed creation is tried again on the next read
	 * cycle; stop and start do not reset it.
	 */
	private boolean readTagsCreated = false;
	/**
	 * The last value the device confirmed for each link tag name; cleared on every failed cycle so
	 * that everything is written again.
	 */
	private final HashMap<String, Data> lastWritten = new HashMap<String, Data>();
	private Data lastSyncValue;
	private List<Data> lastCheckedValues;
	private int unchangedCycles = 0;
	private boolean frozen = false;
	private int failedCycles = 0;
	private InfluxDbWriteClient historian;

	protected AbstractDataLink(IDataLinkConfig config)
	{
		this.config = config;
		this.logger = LogManager.getLogger("DataLink." + getLinkBaseName());
	}

	/**
	 * One value per tag, in the order of tags; a tag that could not be read gets a bad value.
	 * @throws Exception when the device cannot be read at all
	 */
	protected abstract Data[] readTags(LinkTagInfo[] tags) throws Exception;

	/**
	 * Writes values[i] to tags[i].
	 * @return the values written, keyed by link tag name
	 * @throws Exception when the device cannot be written at all
	 */
	protected abstract HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception;

	@Override
	public void initLink() throws Exception
	{
	}

	@Override
	public void closeLink()
	{
	}

	/** The link file's name without its extension, or the class name for a link not saved. */
	String getLinkBaseName()
	{
		String name = config.getLinkName();
		if (name == null || name.isEmpty())
			return getClass().getSimpleName();
		int dot = name.lastIndexOf('.');
		// Example: "plant.xml" gives "plant"; a name whose only dot comes first, such as ".link",
		// stays whole.
		return dot > 0 ? name.substring(0, dot) : name;
	}

	@Override
	public synchronized void start()
	{
		if (executor != null)
			return;
		// A single daemon thread runs the init and both schedules, which keeps readTags and
		// writeTags from overlapping and lets the JVM exit without stop.
		executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "DataLink " + getLinkBaseName());
			thread.setDaemon(true);
			return thread;
		});
		// Queued with no delay before the cycles, so it runs first on the single thread; a failure
		// is only logged and the cycles still run.
		executor.execute(() -> {
			try {
				initLink();
			} catch (Exception ex) {
				logger.error("Link not initialized, the cycles retry: {}", ex.toString());
			}
		});
		if (config.hasReadConfig() && config.isSupportsRead() && config.getReadTags().length > 0)
			executor.scheduleAtFixedRate(() -> runCycle(true), 0, Math.max(1, config.getReadInterval()), TimeUnit.SECONDS);
		if (config.hasWriteConfig() && config.isSupportsWrite() && config.getWriteTags().length > 0)
			executor.scheduleAtFixedRate(() -> runCycle(false), 0, Math.max(1, config.getWriteInterval()), TimeUnit.SECONDS);
		logger.info("Link started: {} read tags every {} s into group {}, {} write tags every {} s from group {}",
				config.getReadTags().length, config.getReadInterval(), config.getReadTagsGroupName(),
				config.getWriteTags().length, config.getWriteInterval(), config.getWriteTagsGroupName());
	}

	/** A cycle that throws would end its schedule: report it and go on. */
	private void runCycle(boolean read)
	{
		try {
			if (read)
				readCycle();
			else
				writeCycle();
		} catch (RuntimeException ex) {
			logger.error("{} cycle failed", read ? "Read" : "Write", ex);
		}
	}

	@Override
	public void stop()
	{
		ScheduledExecutorService running = executor;
		// before the lock, which a cycle or a connecting initLink may hold: this interrupts them
		if (running != null)
			running.shutdownNow();
		synchronized (this) {
			// Only the caller that swaps out a non-null executor goes on, so concurrent stops
			// close the link once; a second shutdownNow on the same executor has no effect.
			running = executor;
			executor = null;
		}
		if (running == null)
			return;
		running.shutdownNow();
		try {
			// Waits up to 30 s for a running cycle before closeLink; past that the link is closed
			// anyway, with a warning.
			if (!running.awaitTermination(30, TimeUnit.SECONDS))
				logger.warn("A link cycle did not end within 30 s");
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		closeLink();
		synchronized (this) {
			if (historian != null)
				historian.close();
			historian = null;
		}
		logger.info("Link stopped");
	}

	// ---------------------------------------------------------------- read

	@Override
	public synchronized boolean readCycle()
	{
		LinkTagInfo[] tags = config.getReadTags();
		if (tags.length == 0)
			return true;
		Data[] values;
		try {
			values = readTags(tags);
			if (values == null || values.length != tags.length)
				throw new ReadTagsFailedException((values == null ? 0 : values.length) + " values read for " + tags.length + " tags");
		} catch (Exception ex) {
			logger.error("Reading {} tags failed: {}", tags.length, ex.toString());
			values = new Data[tags.length];
		}
		boolean ok = false;
		for (int i = 0; i < values.length; i++) {
			// && binds before ||, so a null is always replaced, and a bad value only when its type
			// differs from the tag's. After a failed read every entry is null and gets a bad value
			// at the current time. Example: a bad number read for a string tag becomes "" with
			// status 2, keeping its own time.
			if (values[i] == null || values[i].isBad() && values[i].getValueType() != tags[i].getValueType())
				values[i] = badValue(tags[i].getValueType(), values[i] == null ? System.currentTimeMillis() : values[i].getTime());
			ok |= !values[i].isBad();
		}
		String group = config.getReadTagsGroupName();
		String[] names = variableNames(tags);
		if (config.isEnableDebug())
			logger.info("Read {}: {}", Arrays.toString(names), Arrays.toString(values));
		// The values go to memdb even when all are bad, so readers see the failure; a memdb error
		// is logged but does not mark the cycle failed.
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			if (!readTagsCreated) {
				TagInfo[] infos = new TagInfo[tags.length];
				for (int i = 0; i < tags.length; i++)
					infos[i] = new TagInfo(group, names[i], tags[i].getValueType(), 3 * Math.max(1, config.getReadInterval()),
							tags[i].getLinkTagName());
				conn.createTags(group, infos);
				readTagsCreated = true;
			}
			conn.write(group, names, values);
		} catch (IOException | DBCallException ex) {
			logger.error("Writing the read tags into memdb group {} failed: {}", group, ex.getMessage());
		}
		if (ok && config.isSaveToHistoricalDb())
			writeHistorian(group, names, tags, values);
		if (ok && config.isCheckFrozenTags())
			checkFrozenTags(tags, values);
		cycleDone(ok);
		return ok;
	}

	/**
	 * A bad value of the value type: -99999.0, "", or an array of one of them.
	 */
	static Data badValue(byte valueType, long time)
	{
		switch (valueType) {
		case 1:
			return new Data(time, valueType, new double[] { DoubleMath.BAD_VALUE }, 2);
		case 2:
			return new Data(time, valueType, "", 2);
		case 3:
			return new Data(time, valueType, new String[] { "" }, 2);
		default:
			return new Data(time, DoubleMath.BAD_VALUE, 2);
		}
	}

	private static String[] variableNames(LinkTagInfo[] tags)
	{
		String[] names = new String[tags.length];
		for (int i = 0; i < tags.length; i++)
			names[i] = tags[i].getVariableName();
		return names;
	}

	private void writeHistorian(String group, String[] names, LinkTagInfo[] tags, Data[] values)
	{
		byte[] types = new byte[tags.length];
		long[] times = new long[tags.length];
		for (int i = 0; i < tags.length; i++) {
			types[i] = tags[i].getValueType();
			times[i] = values[i].getTime();
		}
		try {
			if (historian == null) {
				String bucket = config.getHistoricalDbBucket().trim();
				// A setting that names a retention maps to its bucket; otherwise a blank setting
				// falls back to HIST_BUCKET_NAMES[3], and any other setting is used as the bucket
				// name.
				String byRetention = InfluxDbInfo.getBucketNameFromRetention(bucket);
				historian = new InfluxDbWriteClient(byRetention != null ? byRetention
						: bucket.isEmpty() ? InfluxDbInfo.HIST_BUCKET_NAMES[3] : bucket);
			}
			historian.writeHistTags(group, names, types, values, times);
		} catch (IOException ex) {
			logger.error("Writing group {} to the historian failed: {}", group, ex.getMessage());
		}
	}

	/**
	 * Frozen when none of the checked tags changed for numCyclesToCheckFrozen good read cycles.
	 */
	private void checkFrozenTags(LinkTagInfo[] tags, Data[] values)
	{
		Set<String> names = new HashSet<String>();
		// Names are trimmed and lowercased, so " Temp1,temp2 " gives two entries; an empty list
		// checks every read tag, matched by link tag name or variable name.
		for (String name : config.getFrozenTagsToCheck().split(","))
			if (!name.trim().isEmpty())
				names.add(name.trim().toLowerCase(Locale.ROOT));
		List<Data> checked = new ArrayList<Data>();
		for (int i = 0; i < tags.length; i++)
			if (names.isEmpty() || names.contains(tags[i].getLinkTagName().toLowerCase(Locale.ROOT))
					|| names.contains(tags[i].getVariableName().toLowerCase(Locale.ROOT)))
				checked.add(values[i]);
		// List.equals uses Data.equals, which ignores time, so identical values read at new times
		// still count as unchanged. The first check compares with null and starts at 0. Example:
		// with numCyclesToCheckFrozen at 3, the fourth identical reading in a row marks the tags
		// frozen.
		unchangedCycles = checked.equals(lastCheckedValues) ? unchangedCycles + 1 : 0;
		lastCheckedValues = checked;
		boolean nowFrozen = unchangedCycles >= Math.max(1, config.getNumCyclesToCheckFrozen());
		if (nowFrozen != frozen)
			logger.warn(nowFrozen ? "Tags frozen: unchanged for {} read cycles" : "Tags changed again after {} cycles",
					unchangedCycles);
		frozen = nowFrozen;
		String statusTag = config.getFrozenStatusTag().trim();
		// Rewritten on every checked cycle: 1 while frozen, 0 otherwise.
		if (!statusTag.isEmpty()) {
			try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
				conn.write(config.getReadTagsGroupName(), new String[] { statusTag }, new Data[] { new Data(frozen ? 1 : 0) });
			} catch (IOException | DBCallException ex) {
				logger.error("Writing the frozen status tag {} failed: {}", statusTag, ex.getMessage());
			}
		}
		if (frozen && config.isRestartOnFrozenTags()) {
			restartLink();
			unchangedCycles = 0;
			lastCheckedValues = null;
		}
	}

	// ---------------------------------------------------------------- write

	@Override
	public synchronized boolean writeCycle()
	{
		LinkTagInfo[] tags = config.getWriteTags();
		// Checked again here because writeCycle is public and may be called without the schedule
		// that start sets up.
		if (tags.length == 0 || !config.hasWriteConfig() || !config.isSupportsWrite())
			return true;
		String group = config.getWriteTagsGroupName();
		// Sync mode needs the setting, the link's support and a non-blank tag name; otherwise
		// every cycle writes.
		String syncTag = config.isUseSynchronousWrite() && config.isSupportsSyncWrite() && config.getWriteSyncTagName() != null
				&& !config.getWriteSyncTagName().trim().isEmpty() ? config.getWriteSyncTagName().trim() : null;
		Data syncValue = null;
		Data[] values;
		try (GriffinMemDBConnection conn = GriffinMemDBConnectionPool.getInstance().getConnection()) {
			if (syncTag != null) {
				syncValue = conn.read(group, new String[] { syncTag })[0];
				// Skipped when the sync value is bad, or equals the last one with the same time.
				// equals with a null lastSyncValue is false, so getTime is never called on null
				// and the first good sync value always passes.
				if (syncValue.isBad() || (syncValue.equals(lastSyncValue) && syncValue.getTime() == lastSyncValue.getTime()))
					return true;
			}
			// One read gives the variables of all write tags in tag order; an early return above
			// still closes the pooled connection.
			values = conn.read(group, variableNames(tags));
		} catch (IOException | DBCallException ex) {
			logger.error("Reading the write tags from memdb group {} failed: {}", group, ex.getMessage());
			// A memdb read failure returns without cycleDone, so it does not count toward the
			// failed-link check.
			return false;
		}
		List<LinkTagInfo> toWrite = new ArrayList<LinkTagInfo>();
		List<Data> toWriteValues = new ArrayList<Data>();
		for (int i = 0; i < tags.length; i++) {
			if (values[i].isBad()) {
				if (config.isEnableDebug())
					logger.info("Write tag {} is bad in group {}, not written", tags[i].getVariableName(), group);
				continue;
			}
			// Compared by value and status, not time, with the last value the device confirmed for
			// this link tag.
			if (config.isWriteOnlyIfValueChanged() && values[i].equals(lastWritten.get(tags[i].getLinkTagName())))
				continue;
			toWrite.add(tags[i]);
			toWriteValues.add(values[i]);
		}
		if (toWrite.isEmpty()) {
			// Recorded even when nothing is written, so the same sync value does not trigger
			// again; cycleDone is skipped, so the failure count is neither raised nor reset.
			lastSyncValue = syncValue;
			return true;
		}
		LinkTagInfo[] writeTags = toWrite.toArray(new LinkTagInfo[0]);
		HashMap<String, Data> written;
		try {
			written = writeTags(writeTags, toWriteValues.toArray(new Data[0]));
		} catch (Exception ex) {
			logger.error("Writing {} tags failed: {}", writeTags.length, ex.toString());
			// lastSyncValue stays as it was, so in sync mode the same sync value triggers a retry
			// on the next cycle.
			cycleDone(false);
			return false;
		}
		if (written == null)
			written = new HashMap<String, Data>();
		// Only the tags that the device reports as written are remembered; the rest are sent again
		// next cycle even when unchanged.
		lastWritten.putAll(written);
		if (written.size() < writeTags.length)
			logger.warn("{} of {} tags written", written.size(), writeTags.length);
		if (config.isEnableDebug())
			logger.info("Written: {}", written);
		if (config.isLogWrites())
			logWrites(writeTags, written);
		lastSyncValue = syncValue;
		cycleDone(true);
		return true;
	}

	/**
	 * The write log: getLogWritesFileName, under the logs folder when relative; by default
	 * logs/&lt;link&gt;_writes.log.
	 */
	File getWriteLogFile()
	{
		String name = config.getLogWritesFileName().trim();
		File file = new File(name.isEmpty() ? getLinkBaseName() + "_writes.log" : name);
		// Examples for link "plant.xml": a blank setting gives plant_writes.log in the log
		// directory, "sub/w.log" gives sub/w.log under it, and an absolute path is used as is.
		return file.isAbsolute() ? file : new File(PlatformSettings.GetLogDirectory(), file.getPath());
	}

	/** One line per value written: time, link tag, value. */
	private void logWrites(LinkTagInfo[] tags, HashMap<String, Data> written)
	{
		File file = getWriteLogFile();
		file.getAbsoluteFile().getParentFile().mkdirs();
		// One local time stamp for the whole batch, taken at logging time.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			for (LinkTagInfo tag : tags) {
				Data value = written.get(tag.getLinkTagName());
				if (value != null)
					out.println(time + "," + tag.getLinkTagName() + "," + value.valueString());
			}
		} catch (IOException ex) {
			logger.error("Cannot write the write log {}: {}", file, ex.getMessage());
		}
	}

	// ---------------------------------------------------------------- failed link

	/**
	 * Counts the cycles that failed in a row; at numCyclesToCheckFailed the services and the link
	 * are restarted when asked.
	 */
	private void cycleDone(boolean ok)
	{
		if (ok) {
			if (failedCycles > 0)
				logger.info("Link works again after {} failed cycles", failedCycles);
			failedCycles = 0;
			return;
		}
		failedCycles++;
		// the device may have lost what was written: after a failure every value is written again
		lastWritten.clear();
		// A threshold below 1 counts as 1. With checking off the count still rises but triggers
		// nothing. Example at 3: failures one and two return here, and the third runs the restarts
		// and resets the count to 0.
		if (!config.isCheckFailedLink() || failedCycles < Math.max(1, config.getNumCyclesToCheckFailed()))
			return;
		logger.error("Link failed: {} cycles in a row", failedCycles);
		if (config.isRestartServicesOnFailedLink())
			for (String service : config.getServicesToRestartOnFailedLink())
				restartService(service);
		if (config.isRestartOnFailedLink())
			restartLink();
		failedCycles = 0;
	}

	private void restartLink()
	{
		logger.warn("Restarting the link");
		// Runs on the cycle thread inside a synchronized cycle, so no other cycle touches the
		// device meanwhile; a failed init is only logged.
		closeLink();
		try {
			initLink();
		} catch (Exception ex) {
			logger.error("Link not initialized, the cycles retry: {}", ex.toString());
		}
	}

	/** "net stop" and "net start" on Windows, "systemctl restart" elsewhere. */
	private void restartService(String service)
	{
		if (service == null || service.trim().isEmpty())
			return;
		// An os.name starting with "windows" selects net stop followed by net start; elsewhere a
		// single systemctl restart runs.
		boolean windows = System.getProperty("os.name").toLowerCase(Locale.ROOT).startsWith("windows");
		List<String[]> commands = windows
				? Arrays.asList(new String[] { "net", "stop", service.trim() }, new String[] { "net", "start", service.trim() })
				: Arrays.<String[]>asList(new String[] { "systemctl", "restart", service.trim() });
		for (String[] command : commands) {
			try {
				Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
				boolean ended = process.waitFor(60, TimeUnit.SECONDS);
				if (!ended)
					process.destroy();
				// Output is read only from a process that ended; one still running after 60 s is
				// destroyed and logged as such, and the next command still runs.
				String output = ended ? new String(process.getInputStream().readAllBytes()).trim() : "no end within 60 s";
				logger.warn("{}: {}", String.join(" ", command), output);
			} catch (IOException ex) {
				logger.error("Cannot run {}: {}", String.join(" ", command), ex.getMessage());
			} catch (InterruptedException ex) {
				// Restores the interrupt flag, which shutdownNow in stop sets, and skips the
				// remaining commands.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
