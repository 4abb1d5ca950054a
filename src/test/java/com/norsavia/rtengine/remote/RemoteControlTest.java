/*
 * Drives a running engine through the IAppRemoteInterface that RuntimeApp returns for an app file.
 * The tests update variables, call bean methods by name, refresh from the edited file, stream live
 * data and execution paths, subscribe to variables, and shut down. startApp writes and starts the
 * app and sets Holder.Second to 42, so each test waits for that value to show up in Avg.Result, a
 * resolved message or a live data update. JUnit makes a fresh instance for each test method, so
 * the fields never carry over between tests.
 */
package com.norsavia.rtengine.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.norsavia.design.runtime.IAppExecutionPathListener;
import com.norsavia.design.runtime.IAppRealtimeDataListener;
import com.norsavia.design.runtime.IAppRemoteInterface;
import com.norsavia.design.runtime.LiveDataSubscriptionInfo;
import com.norsavia.design.runtime.LiveDataSubscriptionManager;
import com.norsavia.design.runtime.RuntimeApp;
import com.norsavia.design.runtime.ThreadExecutionPath;
import com.norsavia.design.runtime.data.ILiveData;
import com.norsavia.design.runtime.ILiveDataSubscriber;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;

/**
 * Remote control of a running engine through AppEngineRemoteInterface.
 */
class RemoteControlTest extends AppTestSupport {
	/** Main copies Holder.Second into Avg.Result every 20 ms; Log is read through remote calls. */
	private static String app(String logMessage) {
		// MESSAGE is replaced by the log text. maxSamples 1 makes Avg.Result equal the latest
		// sample of Holder.Second. S is linked only to Avg, so Log's message is reached through
		// remote calls.
		return """
				{"threads": [{"name": "Main", "executionType": "CYCLIC", "cycleTime": 20}],
				"components": [
				  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
				  {"class": "com.norsavia.components.movingaverage.MovingAverage", "name": "Avg",
				   "properties": {"inputVariable": "Holder.Second", "maxSamples": 1}},
				  {"class": "com.norsavia.components.datetime.DateTime", "name": "Holder"},
				  {"class": "com.norsavia.components.logmessage.LogMessage", "name": "Log", "properties": {"message": "MESSAGE"}}],
				"links": [{"from": "S", "output": 0, "to": "Avg", "input": 0}]}""".replace("MESSAGE", logMessage);
	}

	private File appFile;
	private GAppEngine engine;
	private IAppRemoteInterface remote;

	private void startApp() throws Exception {
		appFile = writeApp(app("value {{Holder.Second}} {{Holder.DateTimeString}}"));
		engine = start(appFile);
		remote = RuntimeApp.getRemoteInterface(appFile);
		remote.updateApplicationVariables(new String[] { "Holder.Second" }, new double[] { 42 });
	}

	private static <T> T await(CompletableFuture<T> future) throws Exception {
		// The ten-second bound turns a callback that never arrives into a failure instead of a
		// hang.
		return future.get(10, TimeUnit.SECONDS);
	}

	@Test
	void reachesTheAppWhicheverFormOfItsPathTheEngineAndTheClientWrite() throws Exception {
		appFile = writeApp(app("value"));
		// The engine gets a path with "./", and the client gets one through "../" naming the .gapp
		// extension rather than .gappj. Both are expected to reach the same running app.
		engine = start(new File(appFile.getParent(), "./Test_App.gappj"));
		File other = new File(appFile.getParent(), "../" + appFile.getParentFile().getName() + "/Test_App.gapp");
		assertEquals("value", RuntimeApp.getRemoteInterface(other).remoteFunctionCall("Log", "getProcessedString", null));
	}

	@Test
	void updatesVariablesCallsBeanMethodsAndShutsTheAppDown() throws Exception {
		startApp();
		assertNotNull(remote.getApplicationRuntimeInfo());
		remote.updateApplicationStringVariables(new String[] { "Holder.DateTimeString" }, new String[] { "hello" });
		long deadline = System.currentTimeMillis() + 5000;
		// Polls until a Main cycle has copied 42 into Avg.Result, for up to 5 s. The assertion
		// after the loop then shows the value if the deadline passed first.
		while (value(engine, "Avg.Result") != 42 && System.currentTimeMillis() < deadline)
			Thread.sleep(20);
		assertEquals(42, value(engine, "Avg.Result"));
		// The Log message resolves {{Holder.Second}} to 42 and the string variable set remotely to
		// hello.
		assertEquals("value 42 hello", remote.remoteFunctionCall("Log", "getProcessedString", null));
		assertThrows(Exception.class, () -> remote.remoteFunctionCall("Log", "noSuchMethod", null));

		remote.shutdownApplication();
		// waitUntilShutdown runs on another thread so that get can bound the wait to 5 s. The
		// checked InterruptedException is wrapped because Runnable cannot throw it.
		CompletableFuture.runAsync(() -> {
			try {
				engine.waitUntilShutdown();
			} catch (InterruptedException ex) {
				throw new RuntimeException(ex);
			}
		}).get(5, TimeUnit.SECONDS);
		// Once shut down, the app reports null runtime info, just like an app that never ran.
		assertNull(remote.getApplicationRuntimeInfo());
	}

	@Test
	void refreshLoadsTheEditedAppAndKeepsRuntimeState() throws Exception {
		startApp();
		Files.writeString(appFile.toPath(), app("refreshed {{Holder.Second}}"));
		// The reloaded message must still resolve 42, showing the runtime value survives the
		// refresh.
		remote.refreshApplication();
		assertEquals("refreshed 42", remote.remoteFunctionCall("Log", "getProcessedString", null));
	}

	@Test
	void streamsLiveDataAndExecutionPaths() throws Exception {
		startApp();
		CompletableFuture<String[]> liveData = new CompletableFuture<>();
		remote.addAppRealtimeDataListener(new IAppRealtimeDataListener() {
			public void realtimeDataReceived(File appPath, IAppRemoteInterface source) {
				// The name is looked up in lower case. Updates that arrive before 42 has been
				// copied are ignored.
				Double second = source.getAppLiveData().getDoubleValue("holder.second");
				if (second != null && second == 42)
					liveData.complete(source.getAppLiveData().getCompletedThreadNames());
			}

			public void realtimeDataConnectionClosed() {
			}
		});
		assertEquals("[Main]", Arrays.toString(await(liveData)));

		CompletableFuture<ThreadExecutionPath> paths = new CompletableFuture<>();
		remote.addAppExecutionPathListener(new IAppExecutionPathListener() {
			public void appExecPathReceived(File appPath, ThreadExecutionPath[] received) {
				// Empty batches are skipped, so only a batch with a path completes the future.
				if (received.length > 0)
					paths.complete(received[0]);
			}

			public void appExecPathConnectionClosed() {
			}
		});
		ThreadExecutionPath path = await(paths);
		assertEquals("Main", path.getThreadName());
		assertTrue(path.getExecutionPath().contains("S.Start -> Avg.Add Sample to Moving Average"), path.getExecutionPath().toString());
		remote.close();
	}

	@Test
	void deliversSubscribedVariablesAfterTheirThreadsCycles() throws Exception {
		startApp();
		CompletableFuture<ILiveData[]> update = new CompletableFuture<>();
		ILiveDataSubscriber subscriber = (thread, data) -> {
			// Values come in subscription order: index 0 is Nobody.X and index 1 is Avg.Result.
			// Only the update carrying 42 completes the future.
			if (Double.valueOf(42).equals(data[1].getValue()))
				update.complete(data);
		};
		LiveDataSubscriptionManager manager = LiveDataSubscriptionManager.getInstance(appFile);
		manager.subscribe(new LiveDataSubscriptionInfo[] { new LiveDataSubscriptionInfo("main", new String[] { "Nobody.X", "Avg.Result" }) }, subscriber);
		ILiveData[] data = await(update);
		manager.unsubscribe(subscriber);
		// Following the assertion messages, type 0 marks the unknown Nobody.X, and Avg.Result is
		// expected to have type 1.
		assertEquals(0, data[0].getVariableType(), "an unknown variable comes as null");
		assertEquals("Avg.Result", data[1].getVariableName());
		assertEquals(1, data[1].getVariableType());
	}

	@Test
	void reportsAnAppThatIsNotRunning() throws Exception {
		IAppRemoteInterface notRunning = RuntimeApp.getRemoteInterface(writeApp(app("x")));
		assertNull(notRunning.getApplicationRuntimeInfo());
		// Against an app that was written but never started, refresh fails with "Application not
		// running", updates and method calls throw, and shutdownApplication returns without an
		// exception.
		assertEquals("Application not running", assertThrows(Exception.class, notRunning::refreshApplication).getMessage());
		assertThrows(Exception.class, () -> notRunning.updateApplicationVariables(new String[] { "Holder.Second" }, new double[] { 1 }));
		assertThrows(Exception.class, () -> notRunning.remoteFunctionCall("Log", "getProcessedString", null));
		notRunning.shutdownApplication();
	}
}
