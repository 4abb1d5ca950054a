/*
 * Starts a local HTTP server, then runs an app with two Teams components in a chain. It checks the
 * request one of them sends, and that the chain goes on past the other, which cannot post. The
 * server records each request's method and body and answers 200 with no body. Its port is chosen
 * by the system and written into Post's webhook.
 */
package com.norsavia.components.teams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;
import com.sun.net.httpserver.HttpServer;

class TeamsTest extends AppTestSupport {

	@Test
	void postsTheMessageToTheWebhookAndGoesOnWhenItCannot() throws Exception {
		List<String> posts = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/hook", exchange -> {
			posts.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// The server is stopped in finally, so a failed assertion does not leave it listening.
		try {
			// Down's webhook has nothing listening; Done shows that Continue fired anyway.
			GAppEngine engine = startApp("{" + EVENT_MAIN + """
					"components": [
					  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
					  {"class": "com.norsavia.components.datetime.DateTime", "name": "In"},
					  {"class": "com.norsavia.components.teams.Teams", "name": "Post",
					   "properties": {"webhook": "http://127.0.0.1:%d/hook", "message": "Level {{In.Second}}"}},
					  {"class": "com.norsavia.components.teams.Teams", "name": "Down",
					   "properties": {"webhook": "http://127.0.0.1:1/hook", "message": "lost"}},
					  {"class": "com.norsavia.components.datetime.DateTime", "name": "Done"}],
					"links": [{"from": "S", "output": 0, "to": "Post", "input": 0},
					          {"from": "Post", "output": 0, "to": "Down", "input": 0},
					          {"from": "Down", "output": 0, "to": "Done", "input": 0}]}""".formatted(server.getAddress().getPort()));
			// In.Second = 3.5 fills the message placeholder, so the expected body is the JSON
			// object whose text is Level 3.5.
			design(engine).setNumberVariableValue("In.Second", 3.5, 0);
			engine.runCycle("Main");
			assertEquals(List.of("POST {\"text\":\"Level 3.5\"}"), posts);
			assertTrue(value(engine, "Done.Year") > 0);
		} finally {
			server.stop(0);
		}
	}
}
