/*
 * Runs ModbusTcpLink between the tag database and a Modbus slave. The tag database is a
 * MemDBServer whose port is published through a system property; the slave is served on loopback
 * from a second MemDBServer. The slave maps coil 0 to Plant.Pump, discrete input 0 to Plant.Alarm,
 * input register 0 to Plant.Level as Int_16, and one holding register per data type, named after
 * the type and ten addresses apart. The tests cover a started link reading every table and writing
 * a tag back, a write and read of every data type, the byte-order permutations, and an unreachable
 * slave.
 */
package com.norsavia.datalinks.modbustcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.common.PlatformSettings;
import com.norsavia.datalinks.IDataLink;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.AddressType;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.DataType;
import com.norsavia.datalinks.modbustcp.ModbusTcpLinkConfig.WordOrder;
import com.norsavia.memdb.modbus.ModbusAddressMap;
import com.norsavia.memdb.modbus.ModbusServer;
import com.norsavia.memdb.modbus.ModbusServerConfig;
import com.norsavia.memdb.server.MemDBServer;

/**
 * A Modbus link between the tag database (a MemDBServer on a free loopback port) and a slave: the
 * Modbus server of a second MemDBServer, on loopback.
 */
class ModbusTcpLinkTest {
	/**
	 * Shared by both servers and the slave.
	 */
	private static final Logger LOGGER = LogManager.getLogger("ModbusTcpLinkTest");
	private static MemDBServer db;
	private static MemDBServer slaveDb;
	private static ModbusServer slave;

	@BeforeAll
	static void start() throws Exception {
		db = new MemDBServer(0, LOGGER);
		db.start();
		System.setProperty(MemDBServer.PORT_PROPERTY, Integer.toString(db.getPort()));
		ModbusServerConfig config = new ModbusServerConfig();
		config.setPort(freePort());
		// The coil and the discrete input share address 0 but hold different tags, so a read from
		// the wrong table would show as a swapped 0 and 1.
		config.setCoils(new ModbusAddressMap[] { new ModbusAddressMap("Plant", "Pump", 0) });
		config.setDiscreteInputs(new ModbusAddressMap[] { new ModbusAddressMap("Plant", "Alarm", 0) });
		config.setInputRegisters(new ModbusAddressMap[] { new ModbusAddressMap("Plant", "Level", 0, ModbusAddressMap.DataType.Int_16) });
		ModbusAddressMap.DataType[] types = ModbusAddressMap.DataType.values();
		ModbusAddressMap[] registers = new ModbusAddressMap[types.length];
		// Type i sits at holding register 10 × i; ten registers is more than the four a 64-bit
		// value takes, so no two values overlap.
		for (int i = 0; i < types.length; i++)
			registers[i] = new ModbusAddressMap("Plant", types[i].name(), 10 * i, types[i]);
		config.setHoldingRegisters(registers);
		slaveDb = new MemDBServer(0, LOGGER);
		slave = new ModbusServer(slaveDb, config, LOGGER);
		slave.start();
	}

	@AfterAll
	static void stop() {
		// The slave is closed before the tag database.
		slave.close();
		db.close();
		System.clearProperty(MemDBServer.PORT_PROPERTY);
	}

	/**
	 * Binds port 0, reads the port the system chose and closes the socket. The port is then free
	 * but not reserved, and nothing listens there unless a server binds it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/**
	 * Connects to the slave on loopback with a connection timeout of 2000 and read and write
	 * intervals of 1.
	 */
	private static ModbusTcpLinkConfig linkConfig(int port) {
		ModbusTcpLinkConfig config = new ModbusTcpLinkConfig();
		config.setSlaveHostName("127.0.0.1");
		config.setSlavePort(port);
		config.setConnectionTimeout(2000);
		config.setReadInterval(1);
		config.setWriteInterval(1);
		return config;
	}

	@Test
	void readsCoilsDiscreteInputsAndRegistersAndWritesAChangedTagBack() throws Exception {
		// Float_32 is the slave's holding register at 40, the address that the link's Setpoint
		// mapping uses below.
		slaveDb.writeValues("Plant", new String[] { "Pump", "Alarm", "Level", "Float_32" },
				new Data[] { new Data(0), new Data(1), new Data(-5), new Data(12.5) });
		ModbusTcpLinkConfig config = linkConfig(slave.getPort());
		config.setMappings(new ModbusMapInfo[] { new ModbusMapInfo("Pump", AddressType.Coil, 0, null),
				new ModbusMapInfo("Alarm", AddressType.Discrete_Input, 0, null),
				new ModbusMapInfo("Level", AddressType.Input_Register, 0, DataType.Int_16),
				new ModbusMapInfo("Setpoint", AddressType.Holding_Register, 40, DataType.Float_32) });
		config.setReadTagsGroupName("ModbusIn");
		// Each link tag name is paired with the variable of the same name in ModbusIn.
		config.setReadTags(config.createReadTagInfo(new String[] { "Pump", "Alarm", "Level", "Setpoint" },
				new String[] { "Pump", "Alarm", "Level", "Setpoint" }));
		config.setWriteTagsGroupName("ModbusOut");
		// Setpoint is written from the variable NewSetpoint of group ModbusOut.
		config.setWriteTags(new LinkTagInfo[] { new LinkTagInfo("Setpoint", "NewSetpoint") });
		config.setWriteOnlyIfValueChanged(true);
		config.setLogWrites(true);
		config.setLogWritesFileName("ModbusTcpLinkTest_writes.log");
		// The write log lands in the platform log directory; it is deleted first so only this
		// run's lines are counted.
		Path writeLog = new File(PlatformSettings.GetLogDirectory(), "ModbusTcpLinkTest_writes.log").toPath();
		Files.deleteIfExists(writeLog);
		// The new setpoint is stored before the link starts, so its first write cycle already has
		// a value to send.
		db.writeValues("ModbusOut", new String[] { "NewSetpoint" }, new Data[] { new Data(20.25) });

		IDataLink link = config.getLink();
		link.start();
		try {
			// Polls every 50 ms for up to 5 s until the slave shows 20.25, and stops the link in
			// finally even on timeout.
			long end = System.currentTimeMillis() + 5000;
			while (slaveDb.readValues("Plant", new String[] { "Float_32" })[0].getDoubleValue() != 20.25
					&& System.currentTimeMillis() < end)
				Thread.sleep(50);
		} finally {
			link.stop();
		}
		assertEquals(20.25, slaveDb.readValues("Plant", new String[] { "Float_32" })[0].getDoubleValue(), "written back");
		Data[] read = db.readValues("ModbusIn", new String[] { "Pump", "Alarm", "Level" });
		assertEquals(0, read[0].getDoubleValue());
		assertEquals(1, read[1].getDoubleValue(), "the discrete input, not the coil at its address");
		assertEquals(-5, read[2].getDoubleValue());

		// The slave's value is changed directly. The manual write cycle sees NewSetpoint unchanged
		// at 20.25, succeeds and writes nothing, so the slave keeps 1 and the log keeps its single
		// line.
		slaveDb.writeValues("Plant", new String[] { "Float_32" }, new Data[] { new Data(1) });
		assertTrue(link.writeCycle());
		assertEquals(1, slaveDb.readValues("Plant", new String[] { "Float_32" })[0].getDoubleValue(), "not written again: unchanged");
		List<String> log = Files.readAllLines(writeLog);
		assertEquals(1, log.size());
		// The one logged write ends with the tag and the value written.
		assertTrue(log.get(0).endsWith(",Setpoint,20.25"), log.get(0));
	}

	@Test
	void everyDataTypeIsWrittenAndReadBack() throws Exception {
		DataType[] types = DataType.values();
		// One value per DataType, in the order of DataType.values(), so the array must be as long
		// as that list; each must come back unchanged both from the slave and from the link's
		// read.
		double[] values = { 1, 65535, -2, -100000, 1.5, 4_000_000_000.0, -5_000_000_000_000.0, 1e-3 };
		ModbusTcpLinkConfig config = linkConfig(slave.getPort());
		ModbusMapInfo[] mappings = new ModbusMapInfo[types.length];
		LinkTagInfo[] tags = new LinkTagInfo[types.length];
		Data[] data = new Data[types.length];
		for (int i = 0; i < types.length; i++) {
			// With addresses not zero-based, 10 × i + 1 here reaches the slave's register at 10 ×
			// i.
			mappings[i] = new ModbusMapInfo(types[i].name(), AddressType.Holding_Register, 10 * i + 1, types[i]);
			tags[i] = new LinkTagInfo(types[i].name());
			data[i] = new Data(values[i]);
		}
		config.setMappings(mappings);
		config.setAddressIsZeroBased(false);
		// Built without start, so writeTags and readTags run directly in this thread; closeLink in
		// finally closes the connection they opened.
		ModbusTcpLink link = new ModbusTcpLink(config);
		try {
			// writeTags returns one entry per tag written.
			assertEquals(types.length, link.writeTags(tags, data).size());
			double[] slaveValues = new double[types.length];
			Data[] read = link.readTags(tags);
			double[] readValues = new double[types.length];
			for (int i = 0; i < types.length; i++) {
				// The slave's stored values are compared as well as the link's own read, so a
				// mistake made the same way in both directions would still show.
				slaveValues[i] = slaveDb.readValues("Plant", new String[] { types[i].name() })[0].getDoubleValue();
				readValues[i] = read[i].getDoubleValue();
			}
			assertArrayEquals(values, slaveValues, "1-based addresses, big-endian registers");
			assertArrayEquals(values, readValues);
		} finally {
			link.closeLink();
		}
	}

	@Test
	void eachWordOrderReordersTheBytesAndUndoesItself() {
		// Naming the bytes A to H: AB_CD_EF_GH keeps them, HG_FE_DC_BA reverses all eight,
		// BA_DC_FE_HG swaps the bytes within each pair, and GH_EF_CD_AB reverses the order of the
		// pairs.
		byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8 };
		assertArrayEquals(data, ModbusTcpLink.changeByteOrder(data, WordOrder.AB_CD_EF_GH));
		assertArrayEquals(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }, ModbusTcpLink.changeByteOrder(data, WordOrder.HG_FE_DC_BA));
		assertArrayEquals(new byte[] { 2, 1, 4, 3, 6, 5, 8, 7 }, ModbusTcpLink.changeByteOrder(data, WordOrder.BA_DC_FE_HG));
		assertArrayEquals(new byte[] { 7, 8, 5, 6, 3, 4, 1, 2 }, ModbusTcpLink.changeByteOrder(data, WordOrder.GH_EF_CD_AB));
		// Each of these orders is its own inverse, so applying it twice gives back the input.
		for (WordOrder order : WordOrder.values())
			assertArrayEquals(data, ModbusTcpLink.changeByteOrder(ModbusTcpLink.changeByteOrder(data, order), order));
	}

	@Test
	void anUnreachableSlaveFailsTheReadAndWritesTheTagsBad() throws Exception {
		// A port just released by freePort, with no slave listening.
		ModbusTcpLinkConfig config = linkConfig(freePort());
		config.setMappings(new ModbusMapInfo[] { new ModbusMapInfo("Flow", AddressType.Holding_Register, 0, DataType.Float_32) });
		config.setReadTagsGroupName("Unreachable");
		config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("Flow") });
		config.setCheckFailedLink(true);
		// One failed cycle is enough to trigger the restart, so the second read runs after it and
		// fails again.
		config.setNumCyclesToCheckFailed(1);
		config.setRestartOnFailedLink(true);
		IDataLink link = config.getLink();
		assertFalse(link.readCycle());
		assertFalse(link.readCycle());
		// The failed reads leave Flow stored as bad.
		assertTrue(db.readValues("Unreachable", new String[] { "Flow" })[0].isBad());
	}
}
