/*
 * Checks two BrokerConfig rules: search keywords include the URL and username but never the
 * password, and the URL port is range-checked.
 */
package com.norsavia.mqtt.client;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class BrokerConfigTest {

	@Test
	void keywordsLeaveThePasswordOut() {
		BrokerConfig config = new BrokerConfig();
		config.setBrokerUrl("tcp://127.0.0.1:1883");
		config.setUsername("operator");
		config.setPassword("s3cret");
		// The password set just above must not appear in the keyword list.
		assertEquals(List.of("tcp://127.0.0.1:1883", "operator"), config.getKeywords());
	}

	@Test
	void portsUpTo65535AreAccepted() {
		assertDoesNotThrow(() -> BrokerConfig.validateBrokerURL("tcp://127.0.0.1:65535"));
		// 65536 is one past the largest TCP port, so it must fail with this exact message.
		Exception ex = assertThrows(Exception.class, () -> BrokerConfig.validateBrokerURL("tcp://127.0.0.1:65536"));
		assertEquals("Port number in URL must be between 1 and 65535", ex.getMessage());
	}
}
