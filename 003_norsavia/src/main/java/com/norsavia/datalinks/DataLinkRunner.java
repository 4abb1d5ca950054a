/*
 * Loads the link configuration named on the command line, validates it and starts the link, then
 * blocks the main thread until the process is stopped. A shutdown hook stops the link, releases
 * the latch that main waits on and shuts Log4j down last.
 */
package com.norsavia.datalinks;

import com.norsavia.common.PlatformSettings;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;

/**
 * Runs one data link against the memdb server until the process is stopped (Ctrl-C):
 * <pre>
 * java -cp "target/classes:target/lib/*" com.norsavia.datalinks.DataLinkRunner &lt;link file or link name&gt;
 * </pre>
 * A name without a .link/.linkj extension is looked up in the links folder. Of the .link and
 * .linkj files of a link, the one PlatformSettings.ResolveLinkFileToLoad picks is loaded. The log
 * goes to the console and to logs/&lt;link&gt;.log.
 */
public class DataLinkRunner
{
	public static void main(String[] args) throws Exception
	{
		if (args.length != 1) {
			System.err.println("Usage: DataLinkRunner <link file or link name>");
			System.exit(2);
		}
		// An argument with a link file extension is used as a path; any other argument is treated
		// as a link name and resolved to a file in the links folder.
		File file = PlatformSettings.IsDataLinkFileName(args[0]) ? new File(args[0])
				: PlatformSettings.GetDataLinkFileFromName(args[0]);
		// The log path comes from the link name alone, so it is set even when the file turns out
		// to be missing.
		System.setProperty("griffin.logfile",
				new File(PlatformSettings.GetLogDirectory(), PlatformSettings.GetDataLinkNameFromFile(file) + ".log").getPath());
		if (!PlatformSettings.DataLinkFileExists(file)) {
			System.err.println("No link file " + file);
			System.exit(1);
		}
		IDataLinkConfig config = AbstractDataLinkConfig.load(file);
		config.validate();
		IDataLink link = config.getLink();
		CountDownLatch stopped = new CountDownLatch(1);
		// The link is stopped before the latch is released and Log4j is shut down last, so log
		// lines written while stopping are still kept.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			link.stop();
			stopped.countDown();
			LogManager.shutdown();
		}));
		link.start();
		// main returns only after the hook has counted down.
		stopped.await();
	}
}
