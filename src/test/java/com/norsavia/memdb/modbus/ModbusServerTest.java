/*
 * Saves a Modbus server config to its config file, starts a MemDBServer, and drives it with a
 * ModbusTcpMaster over loopback. Values the master writes must appear as memdb tags, and tags
 * written into memdb must read back through coils, discrete inputs and registers. The config is
 * only saved, so the test relies on db.start() loading it from CONFIG_FILE. The finally block
 * disconnects, closes the server and deletes that file.
 */
package com.norsavia.memdb.modbus;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.Test;

import com.norsavia.common.Data;
import com.norsavia.memdb.modbus.ModbusAddressMap.DataType;
import com.norsavia.memdb.server.MemDBServer;
import com.norsavia.protocols.modbustcp.ModbusDataUtils;
import com.norsavia.protocols.modbustcp.ModbusException;
import com.norsavia.protocols.modbustcp.ModbusTcpMaster;

class ModbusServerTest {

	@Test
	void aMasterReadsAndWritesTheMappedTagsOfASavedConfig() throws Exception {
		ModbusServerConfig config = new ModbusServerConfig();
		// Port 0 makes the OS choose a free port, which is released when the socket closes so the
		// server can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			config.setPort(free.getLocalPort());
		}
		config.setEnable(true);
		config.setCoils(new ModbusAddressMap[] { new ModbusAddressMap("Plant", "Pump", 1) });
		config.setDiscreteInputs(new ModbusAddressMap[] { new ModbusAddressMap("Plant", "Alarm", 0) });
		// Each 32-bit type spans two 16-bit registers: Setpoint uses 0 and 1, Count uses 2 and 3.
		// Reading four registers from 0 therefore gives 8 bytes, with Count in bytes 4 to 7.
		config.setHoldingRegisters(new ModbusAddressMap[] { new ModbusAddressMap("Plant", "Setpoint", 0, DataType.Float_32),
				new ModbusAddressMap("Plant", "Count", 2, DataType.U_Int_32) });
		config.setInputRegisters(new ModbusAddressMap[] { new ModbusAddressMap("Plant", "Level", 0, DataType.Int_16) });
		ModbusServerConfig.CONFIG_FILE.getParentFile().mkdirs();
		ModbusServerConfig.saveConfig(config);
		MemDBServer db = new MemDBServer(0, LogManager.getLogger("ModbusServerTest"));
		ModbusTcpMaster master = new ModbusTcpMaster("127.0.0.1", config.getPort(), (byte) 1, 5000);
		try {
			db.start();
			db.writeValues("Plant", new String[] { "Alarm", "Level" }, new Data[] { new Data(1), new Data(-5) });
			master.connect();
			master.writeCoil(1, new boolean[] { true });
			master.writeHoldingregister(0, ModbusDataUtils.floatToBytes(12.5f));
			// 3_000_000_000 is above the int maximum of 2_147_483_647, so it only fits as unsigned
			// 32 bits.
			master.writeHoldingregister(2, ModbusDataUtils.unsignedIntToBytes(3_000_000_000L));

			Data[] tags = db.readValues("Plant", new String[] { "Pump", "Setpoint", "Count" });
			assertEquals(1, tags[0].getDoubleValue());
			assertEquals(12.5, tags[1].getDoubleValue());
			assertEquals(3_000_000_000.0, tags[2].getDoubleValue());

			// Only coil 1 is mapped, so coil 0 reads false.
			assertArrayEquals(new boolean[] { false, true }, master.readCoil(0, 2), "coil 0 is not mapped");
			assertTrue(master.readDiscreteInput(0, 1)[0]);
			// The -5 written to memdb must come back as a signed 16-bit register.
			assertEquals(-5, ModbusDataUtils.bytesToShort(master.readInputRegister(0, 1)));
			byte[] registers = master.readHoldingRegister(0, 4);
			assertEquals(12.5f, ModbusDataUtils.bytesToFloat(registers));
			assertEquals(3_000_000_000L, ModbusDataUtils.bytesToUnsignedInt(Arrays.copyOfRange(registers, 4, 8)));
			assertArrayEquals(new boolean[] { true, false }, master.readCoilStatus(1, 2, 60), "coil 2 is not mapped");

			ModbusException ex = assertThrows(ModbusException.class, () -> master.writeHoldingregister(10, new byte[2]));
			// Register 10 lies outside the map. Modbus exception code 2 is the standard code for
			// an illegal data address.
			assertEquals(2, ex.getExceptionCode(), "illegal data address");
		} finally {
			master.disconnect();
			db.close();
			ModbusServerConfig.CONFIG_FILE.delete();
		}
	}
}
