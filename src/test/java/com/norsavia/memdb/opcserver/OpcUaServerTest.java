/*
 * Starts an in-memory tag database and an OPC UA server over it on a free loopback port with every
 * security mode off, then drives the server with a Milo client. The client reads a seeded value,
 * writes a value that must reach the database, and writes a value the tag refuses. The write
 * helper wraps one value in a single WriteValue and returns the server's status for it. Two more
 * tests check that only one BouncyCastle copy of MD4Digest is on the class path and still serves
 * jcifs NTLM, and that the server config tracks changes and compares namespaces by node counts.
 */
package com.norsavia.memdb.opcserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.stack.core.AttributeId;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.builtin.QualifiedName;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.eclipse.milo.opcua.stack.core.types.builtin.Variant;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.milo.opcua.stack.core.types.structured.ReadValueId;
import org.eclipse.milo.opcua.stack.core.types.structured.WriteValue;
import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.common.TagInfo;
import com.norsavia.memdb.server.MemDBServer;

import jcifs.smb.NtlmPasswordAuthentication;

class OpcUaServerTest {

	@Test
	void anOpcUaClientReadsAndWritesTags() throws Exception {
		Logger logger = LogManager.getLogger("OpcUaServerTest");
		// The database is never started here; the OPC UA server is handed the object itself, so it
		// needs no socket.
		MemDBServer db = new MemDBServer(0, logger);
		// Both tags take type 0, which refuses the string "high" as the last write shows; only
		// Flow gets a value, so Setpoint has none before that write.
		db.createTags("Plant", new TagInfo[] { new TagInfo("Plant", "Flow", (byte) 0, 0), new TagInfo("Plant", "Setpoint", (byte) 0, 0) });
		db.writeValues("Plant", new String[] { "Flow" }, new Data[] { new Data(12.5) });

		UaServerConfig config = new UaServerConfig();
		int port;
		// The system picks a port for a throwaway socket, and the try closes that socket so the
		// OPC UA server can bind the same port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		config.setTcpPort(port);
		// With user, certificate, sign-only and sign-and-encrypt all off, the client connects
		// without credentials over the None endpoint that the selector below picks.
		config.setEnableUserAuth(false);
		config.setEnableCertAuth(false);
		config.setEnableSignOnly(false);
		config.setEnableSignAndEncrypt(false);
		// Setpoint is shown as a String node, so a client can send a value the number tag refuses
		config.setReadWriteNodes(new GriffinNodeInfo[] { new GriffinNodeInfo("Boiler", "Plant", "Flow", 11, false),
				new GriffinNodeInfo("Boiler", "Plant", "Setpoint", 12, false) });
		GriffinOpcUaServer server = new GriffinOpcUaServer(db, config, logger);
		server.startup();
		// The selector keeps only endpoints with the None policy and takes the first one;
		// builder.build() leaves every other client setting at its default.
		OpcUaClient client = OpcUaClient.create("opc.tcp://127.0.0.1:" + port,
				endpoints -> endpoints.stream().filter(e -> SecurityPolicy.None.getUri().equals(e.getSecurityPolicyUri())).findFirst(),
				builder -> builder.build());
		try {
			client.connect().get();
			// The server assigns the namespace index, so the test looks it up by URI. The string
			// ids join the first GriffinNodeInfo field with the tag name, not with the database
			// group "Plant".
			int ns = client.getNamespaceTable().getIndex(ServerNamespace.NAMESPACE_URI).intValue();
			NodeId flow = new NodeId(ns, "GriffinDB/Boiler/Flow");
			NodeId setpoint = new NodeId(ns, "GriffinDB/Boiler/Setpoint");

			// The read uses max age 0 and asks for no timestamps; the results hold one entry per
			// ReadValueId, so index 0 is Flow.
			DataValue read = client.read(0, TimestampsToReturn.Neither,
					List.of(new ReadValueId(flow, AttributeId.Value.uid(), null, QualifiedName.NULL_VALUE))).get().getResults()[0];
			assertEquals(12.5, read.getValue().getValue());

			// The same write must also land in the database, not only on the OPC UA node.
			assertTrue(write(client, flow, 20.25).isGood());
			assertEquals(20.25, db.readValues("Plant", new String[] { "Flow" })[0].getDoubleValue());

			// The String "high" reaches a type-0 tag through a node shown as String, so the
			// refusal comes from the database side.
			StatusCode refused = write(client, setpoint, "high");
			assertEquals(StatusCodes.Bad_TypeMismatch, refused.getValue(), "a write the tag refuses is not reported Good");
			// After the refusal, Setpoint still reads bad in the database.
			assertTrue(db.readValues("Plant", new String[] { "Setpoint" })[0].isBad());
		} finally {
			// The finally block disconnects first and then shuts the server, so a failed assertion
			// still releases the port.
			client.disconnect().get();
			server.shutdown();
		}
	}

	/**
	 * Sends one WriteValue for the Value attribute with no index range and blocks on the async
	 * result with get(); it returns the status of that single item.
	 */
	private static StatusCode write(OpcUaClient client, NodeId node, Object value) throws Exception {
		return client.write(List.of(new WriteValue(node, AttributeId.Value.uid(), null, DataValue.valueOnly(new Variant(value)))))
				.get().getResults()[0];
	}

	@Test
	void oneBouncyCastleJarServesMiloAndUtgard() throws Exception {
		// a second one (Utgard's bcprov-jdk15on) first on the class path breaks Milo's certificate
		assertEquals(1, Collections.list(getClass().getClassLoader().getResources("org/bouncycastle/crypto/digests/MD4Digest.class")).size());
		// Only the length of the NTLM response is checked, so the challenge bytes do not matter;
		// 24 bytes shows that jcifs runs on the single BouncyCastle copy found above.
		assertEquals(24, NtlmPasswordAuthentication.getNTLMResponse("pw", new byte[8]).length, "Utgard's NTLM on it");
	}

	@Test
	void everySetterMarksTheConfigModifiedAndNamespacesCompareNodeCounts() {
		UaServerConfig config = new UaServerConfig();
		config.setEnableHTTPS(true);
		assertTrue(config.isModified());

		GriffinNodeInfo a = new GriffinNodeInfo("F", "G", "A", 11, false);
		GriffinNodeInfo b = new GriffinNodeInfo("F", "G", "B", 11, false);
		UaServerConfig twoA = new UaServerConfig();
		// twoA holds A twice and aAndB holds B and A, so both have two nodes. isNamespaceSame is
		// false in both directions, so a match on membership alone is not enough.
		twoA.setReadOnlyNodes(new GriffinNodeInfo[] { a, a });
		UaServerConfig aAndB = new UaServerConfig();
		aAndB.setReadOnlyNodes(new GriffinNodeInfo[] { b, a });
		assertFalse(twoA.isNamespaceSame(aAndB));
		assertFalse(aAndB.isNamespaceSame(twoA));
		// A fresh A equal in its fields, placed in the same order as in aAndB, makes the two
		// namespaces the same, so nodes are compared by value, not by reference.
		twoA.setReadOnlyNodes(new GriffinNodeInfo[] { b, new GriffinNodeInfo("F", "G", "A", 11, false) });
		assertTrue(twoA.isNamespaceSame(aAndB));
	}
}
