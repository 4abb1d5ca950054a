/*
 * Checks LinkJson, the JSON form of link configs. A saved OPC config loads back intact through
 * AbstractDataLinkConfig.load, with its password kept out of the file's plain text. A hand-written
 * file needs only the fields that differ from the defaults. LinkJson.load returns null for an
 * object with no class and throws IOException when java.util.ArrayList is given as the class.
 */
package com.norsavia.datalinks.serialization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.norsavia.datalinks.AbstractDataLinkConfig;
import com.norsavia.datalinks.LinkTagInfo;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.AddressType;
import com.norsavia.datalinks.modbustcp.ModbusMapInfo.DataType;
import com.norsavia.datalinks.modbustcp.ModbusTcpLinkConfig;
import com.norsavia.datalinks.opc.OPCLinkConfig;

class LinkJsonTest {

	@Test
	void aLinkjRoundTripKeepsTheConfigAndStoresTheSecretEncrypted(@TempDir Path dir) throws Exception {
		OPCLinkConfig config = new OPCLinkConfig();
		config.setServerHostName("127.0.0.1");
		config.setUsername("opc");
		config.setPassword("s3cret!");
		config.setProgramID("Matrikon.OPC.Simulation.1");
		config.setReadTags(new LinkTagInfo[] { new LinkTagInfo("Random.Real8", "Flow") });
		config.setReadInterval(5);
		// Saved with the .linkj extension.
		File file = dir.resolve("Plant_OPC.linkj").toFile();
		LinkJson.save(config, file);

		String text = Files.readString(file.toPath());
		assertFalse(text.contains("s3cret!"), text);
		// The password appears only in encrypted form, marked by the enc:v1: prefix.
		assertTrue(text.contains("\"enc:v1:"), text);
		// Loaded by the .link name with the same base: the values from the .linkj file come back,
		// and the link name keeps the .link form.
		OPCLinkConfig loaded = (OPCLinkConfig) AbstractDataLinkConfig.load(dir.resolve("Plant_OPC.link").toFile());
		assertEquals("s3cret!", loaded.getPassword());
		assertEquals("Matrikon.OPC.Simulation.1", loaded.getProgramID());
		// The class ID, never set, stays null after the round trip.
		assertNull(loaded.getClassID());
		assertEquals("Flow", loaded.getReadTags()[0].getVariableName());
		assertEquals(5, loaded.getReadInterval());
		assertEquals("Plant_OPC.link", loaded.getLinkName());
	}

	@Test
	void aHandWrittenLinkjNeedsOnlyTheFieldsThatDifferFromTheDefaults() throws Exception {
		// Only the class, the host, one read tag and one mapping are given; everything else must
		// come from the defaults.
		String json = "{\"@class\": \"com.norsavia.datalinks.modbustcp.ModbusTcpLinkConfig\", \"slaveHostName\": \"127.0.0.1\","
				+ " \"readTags\": [{\"linkTagName\": \"Flow\"}],"
				+ " \"mappings\": [{\"name\": \"Flow\", \"addressType\": \"Holding_Register\", \"address\": 3, \"dataType\": \"Float_32\"}]}";
		ModbusTcpLinkConfig config = (ModbusTcpLinkConfig) LinkJson.load(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
		ModbusMapInfo map = config.getMappings()[0];
		assertEquals(AddressType.Holding_Register, map.getAddressType());
		assertEquals(DataType.Float_32, map.getDataType());
		// Defaults filled in: port 502 and read group ReadTags; a tag without a variable name
		// takes its link tag name, Flow.
		assertEquals(502, config.getSlavePort());
		assertEquals("ReadTags", config.getReadTagsGroupName());
		assertEquals("Flow", config.getReadTags()[0].getVariableName());
		// validate completes without an exception on this defaults-filled config.
		config.validate();

		// No @class gives null; a class that is not a link config gives IOException.
		assertNull(LinkJson.load(new ByteArrayInputStream("{}".getBytes(StandardCharsets.UTF_8))));
		assertThrows(IOException.class, () -> LinkJson.load(new ByteArrayInputStream(
				"{\"@class\": \"java.util.ArrayList\"}".getBytes(StandardCharsets.UTF_8))));
	}
}
