/*
 * Checks that stop ends an OPC link within 10 seconds while its start is still trying to connect
 * to a host with no OPC server.
 */
package com.norsavia.datalinks.opc;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import com.norsavia.datalinks.LinkTagInfo;

class OPCLinkTest {

	@Test
	void stopEndsTheLinkWhileItIsStillTryingToConnect() throws Exception {
		OPCLinkConfig config = new OPCLinkConfig();
		config.setServerHostName("127.0.0.1"); // no OPC server there
		config.setProgramID("Matrikon.OPC.Simulation.1");
		config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("Random.Real8") });
		OPCLink link = new OPCLink(config);
		link.start();
		Thread.sleep(1500); // in the connect loop of initLink
		// assertTimeoutPreemptively runs stop on another thread and fails the test once 10 s pass,
		// so a stop that hangs fails the test instead of blocking the run.
		assertTimeoutPreemptively(Duration.ofSeconds(10), link::stop);
	}
}
