/*
 * Runs OPCLink and its tag browser against a local address with no OPC server. It checks that
 * stopping the link, closing it, or closing the browser window either returns or disconnects,
 * rather than waiting on the failed connection.
 */
package com.norsavia.datalinks.opc;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.openscada.opc.lib.common.ConnectionInformation;
import org.openscada.opc.lib.da.Server;

import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.design.gui.CustomizerTestSupport;

class OPCLinkTest {

	private static OPCLinkConfig config() {
		OPCLinkConfig config = new OPCLinkConfig();
		config.setServerHostName("127.0.0.1"); // no OPC server there
		config.setProgramID("Matrikon.OPC.Simulation.1");
		config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("Random.Real8") });
		return config;
	}

	@Test
	void stopEndsTheLinkWhileItIsStillTryingToConnect() throws Exception {
		OPCLink link = new OPCLink(config());
		link.start();
		Thread.sleep(1500); // in the connect loop of initLink
		// assertTimeoutPreemptively runs stop on another thread and fails the test if stop has not
		// returned within 10 seconds.
		assertTimeoutPreemptively(Duration.ofSeconds(10), link::stop);
	}

	@Test
	void closeLinkDoesNotWaitForAConnectStillTrying() throws Exception {
		OPCLink link = new OPCLink(config());
		// initLink runs on its own thread, so closeLink is called while that connect attempt is
		// still under way.
		Thread connecting = new Thread(link::initLink);
		connecting.start();
		Thread.sleep(1500);
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(10), link::closeLink);
		} finally {
			// The connecting thread is interrupted once the assertion is done, whether it passed
			// or not.
			connecting.interrupt();
		}
	}

	@Test
	void closingTheTagBrowserWindowDisconnectsItsServer() throws Exception {
		AtomicBoolean disconnected = new AtomicBoolean();
		// the dialog shows why it could not connect before the test replaces its server
		CustomizerTestSupport.answeringDialogs(() -> {
			OPCLinkTagTreeBrowserDialog dialog = new OPCLinkTagTreeBrowserDialog(null, config(), new LinkTagInfo[0]);
			// The replacement server only records that disconnect was called, so no real OPC
			// connection is needed.
			dialog.opcServer = new Server(new ConnectionInformation(), null) {
				@Override
				public synchronized void disconnect() {
					disconnected.set(true);
				}
			};
			// Sending WINDOW_CLOSING runs the dialog's close handling, which is expected to call
			// disconnect on opcServer.
			dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		});
		assertTrue(disconnected.get());
	}
}
