/*
 * Checks the read and write cycle rules of AbstractDataLink through StandInLink, which answers
 * reads from one settable value and records writes instead of talking to a device. The tag groups
 * live in a MemDBServer started once for the class, with its port published through a system
 * property. Each test uses its own group names, so values never carry over between tests.
 * WebSocketLinkConfig serves only as a concrete config holding the shared settings.
 */
package com.norsavia.datalinks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.datalinks.websocket.WebSocketLinkConfig;
import com.norsavia.memdb.server.MemDBServer;

/**
 * The read/write cycle rules, with a stand-in device, against a MemDBServer on a free loopback port.
 */
class AbstractDataLinkTest {
	/**
	 * Shared by every test; the tests read the stored tag values straight from it.
	 */
	private static MemDBServer db;

	@BeforeAll
	static void start() throws Exception {
		db = new MemDBServer(0, LogManager.getLogger("AbstractDataLinkTest"));
		db.start();
		System.setProperty(MemDBServer.PORT_PROPERTY, Integer.toString(db.getPort()));
	}

	@AfterAll
	static void stop() {
		db.close();
		System.clearProperty(MemDBServer.PORT_PROPERTY);
	}

	/** A device of one value per tag; writes are recorded. */
	static class StandInLink extends AbstractDataLink {
		/**
		 * Returned for every read tag; a test changes it to make the device's values change.
		 */
		double value = 1;
		/**
		 * When set, readTags throws, standing for an unreachable device.
		 */
		boolean fail = false;
		/**
		 * Counts initLink calls, which is how the tests see the base class restart the link.
		 */
		int restarts = 0;
		/**
		 * One "linkTagName=value" entry per written tag, in write order.
		 */
		final List<String> writes = new ArrayList<>();

		StandInLink(IDataLinkConfig config) {
			super(config);
		}

		@Override
		protected Data[] readTags(LinkTagInfo[] tags) throws Exception {
			if (fail)
				throw new Exception("device unreachable");
			Data[] values = new Data[tags.length];
			for (int i = 0; i < tags.length; i++)
				values[i] = new Data(value);
			return values;
		}

		@Override
		protected HashMap<String, Data> writeTags(LinkTagInfo[] tags, Data[] values) throws Exception {
			// Returns the written values keyed by link tag name, one entry per tag.
			HashMap<String, Data> written = new HashMap<>();
			for (int i = 0; i < tags.length; i++) {
				writes.add(tags[i].getLinkTagName() + "=" + values[i]);
				written.put(tags[i].getLinkTagName(), values[i]);
			}
			return written;
		}

		@Override
		public void initLink() {
			restarts++;
		}
	}

	/**
	 * Read tags are dev.a, with no variable name, and dev.b, stored as B. The one write tag,
	 * dev.out, takes its value from the variable Out. Group names vary by test.
	 */
	private static WebSocketLinkConfig config(String readGroup, String writeGroup) {
		WebSocketLinkConfig config = new WebSocketLinkConfig();
		config.setReadTagsGroupName(readGroup);
		config.setWriteTagsGroupName(writeGroup);
		config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("dev.a"), new LinkTagInfo("dev.b", "B") });
		config.setWriteTags(new LinkTagInfo[] { new LinkTagInfo("dev.out", "Out") });
		return config;
	}

	@Test
	void aFailedReadWritesTheTagsBadAndRestartsTheLinkAfterTheCyclesSet() {
		WebSocketLinkConfig config = config("FailIn", "FailOut");
		config.setCheckFailedLink(true);
		// With 2 cycles and restart on, the link is restarted once two consecutive reads have
		// failed.
		config.setNumCyclesToCheckFailed(2);
		config.setRestartOnFailedLink(true);
		StandInLink link = new StandInLink(config);
		assertTrue(link.readCycle());
		// A tag with no variable name is stored under its link tag name, with the dot turned into
		// an underscore.
		assertEquals(1, db.readValues("FailIn", new String[] { "dev_a" })[0].getDoubleValue(), "named after the link tag");
		link.fail = true;
		// The failing read returns false but still writes both tags to the group, marked bad.
		assertFalse(link.readCycle());
		Data[] values = db.readValues("FailIn", new String[] { "dev_a", "B" });
		assertTrue(values[0].isBad() && values[1].isBad());
		// One failed cycle is below the limit of 2, so no restart yet; the second failure brings
		// the count to 1.
		assertEquals(0, link.restarts);
		assertFalse(link.readCycle());
		assertEquals(1, link.restarts, "restarted after 2 failed cycles");
	}

	@Test
	void aBadValueIsWrittenWithTheTagsType() {
		WebSocketLinkConfig config = config("TypedIn", "TypedOut");
		LinkTagInfo[] tags = { new LinkTagInfo("Site"), new LinkTagInfo("Levels"), new LinkTagInfo("Names") };
		// The bad values checked below show these types: 2 gives a String, 1 a double[] and 3 a
		// String[].
		tags[0].setValueType((byte) 2);
		tags[1].setValueType((byte) 1);
		tags[2].setValueType((byte) 3);
		config.setReadTags(tags);
		// The override returns an empty Data for two tags and null for the third; each must still
		// be stored as bad, with a value of its tag's type.
		StandInLink link = new StandInLink(config) {
			@Override
			protected Data[] readTags(LinkTagInfo[] tags) {
				return new Data[] { new Data(), new Data(), null }; // as a link for a field missing or not received yet
			}
		};
		link.readCycle();
		Data[] values = db.readValues("TypedIn", new String[] { "Site", "Levels", "Names" });
		assertTrue(values[0].isBad() && values[0].getValue() instanceof String);
		assertTrue(values[1].isBad() && values[1].getValue() instanceof double[]);
		assertTrue(values[2].isBad() && values[2].getValue() instanceof String[]);
	}

	@Test
	void frozenTagsSetTheStatusTagUntilTheyChange() {
		WebSocketLinkConfig config = config("FrozenIn", "FrozenOut");
		config.setCheckFrozenTags(true);
		// Only B is watched; it counts as frozen once it has stayed the same for 2 cycles.
		config.setFrozenTagsToCheck("B");
		config.setNumCyclesToCheckFrozen(2);
		config.setFrozenStatusTag("Frozen");
		StandInLink link = new StandInLink(config);
		// After two reads of the same value the status is still 0. The third read makes it
		// unchanged over 2 cycles and sets it to 1, and a new value sets it back to 0.
		link.readCycle();
		link.readCycle();
		assertEquals(0, db.readValues("FrozenIn", new String[] { "Frozen" })[0].getDoubleValue());
		link.readCycle();
		assertEquals(1, db.readValues("FrozenIn", new String[] { "Frozen" })[0].getDoubleValue(), "unchanged for 2 cycles");
		link.value = 2;
		link.readCycle();
		assertEquals(0, db.readValues("FrozenIn", new String[] { "Frozen" })[0].getDoubleValue());
	}

	@Test
	void aSyncTagWritesOnlyWhenItChangesAndOnlyChangedValuesWhenAsked() throws Exception {
		WebSocketLinkConfig config = config("SyncIn", "SyncOut");
		// With synchronous write, the link writes only when the sync tag Ready changes;
		// writeOnlyIfValueChanged also skips a value equal to the last one written.
		config.setUseSynchronousWrite(true);
		config.setWriteSyncTagName("Ready");
		config.setWriteOnlyIfValueChanged(true);
		StandInLink link = new StandInLink(config);
		db.writeValues("SyncOut", new String[] { "Out" }, new Data[] { new Data(5) });
		// Ready does not exist yet, so the cycle succeeds but writes nothing.
		assertTrue(link.writeCycle());
		assertEquals(List.of(), link.writes, "no sync tag yet");
		db.writeValues("SyncOut", new String[] { "Ready" }, new Data[] { new Data(1) });
		// Ready set to 1 gives one write of Out; the second cycle sees the same Ready and writes
		// nothing.
		link.writeCycle();
		link.writeCycle();
		assertEquals(List.of("dev.out=5"), link.writes, "once per change of the sync tag");
		// Ready changes to 2, but Out is still 5, so the value is not written again.
		db.writeValues("SyncOut", new String[] { "Ready" }, new Data[] { new Data(2) });
		link.writeCycle();
		assertEquals(List.of("dev.out=5"), link.writes, "the value did not change");
		// Ready 3 together with Out 6 gives the second write.
		db.writeValues("SyncOut", new String[] { "Ready", "Out" }, new Data[] { new Data(3), new Data(6) });
		link.writeCycle();
		assertEquals(List.of("dev.out=5", "dev.out=6"), link.writes);
	}
}
