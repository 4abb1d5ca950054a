/*
 * Starts a local HttpServer and runs an app whose Http components GET and POST against it. The
 * first test checks that JSON answers fill response variables, that an absent field gets a bad
 * status, and that a 404 and a refused connection both fire Failure. The second test writes the
 * design as JSON and reads it back with its response variables. The server is made per test and
 * stopped after each one.
 */
package com.norsavia.components.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.norsavia.design.Design;
import com.norsavia.design.serialization.DesignJson;
import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;
import com.sun.net.httpserver.HttpServer;

class HttpTest extends AppTestSupport {
	private HttpServer server;

	/**
	 * /data answers {"a":{"b":2n},"items":[{"name":"x"},{"name":"y"}]} for ?n=..., /echo answers the
	 * posted body, anything else 404.
	 */
	private String startServer() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String body = "not here";
			int status = 404;
			if (path.equals("/data")) {
				// Depends on the query Http builds from queryParameters: "n=21" becomes 21 once
				// "n=" is removed.
				double n = Double.parseDouble(exchange.getRequestURI().getQuery().replace("n=", ""));
				// For n = 21, b is 2 * 21 = 42.0.
				body = "{\"a\":{\"b\":" + 2 * n + "},\"items\":[{\"name\":\"x\"},{\"name\":\"y\"}]}";
				status = 200;
			} else if (path.equals("/echo") && exchange.getRequestMethod().equals("POST")) {
				body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				status = 200;
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is known in advance, so the response is sent with a fixed length.
			exchange.sendResponseHeaders(status, bytes.length);
			// Closing the body stream completes the exchange.
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// Returns the base URL with the port the server was actually given.
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stopServer() {
		// server stays null when a test never starts one, as in the JSON save test.
		if (server != null)
			server.stop(0);
	}

	/**
	 * Every component gets the same post body {"v": {{In.Second}}} and query n={{In.Second}}, and
	 * the trailing comma lets components be concatenated. The escaped quotes become plain quotes
	 * inside the JSON string.
	 */
	private static String http(String name, int method, String url, String variables) {
		return "{\"class\": \"com.norsavia.components.http.Http\", \"name\": \"" + name + "\", \"properties\": {"
				+ "\"httpMethod\": " + method + ", \"url\": \"" + url + "\", \"postContent\": \"{\\\"v\\\": {{In.Second}}}\","
				+ "\"queryParameters\": [{\"name\": \"n\", \"value\": \"{{In.Second}}\"}], \"responseVariables\": " + variables + "}},";
	}

	/**
	 * Get fills its variables from /data, Post posts {"v": In.Second} to /echo and reads v back;
	 * Missing (404) and Down (nothing listens) fire Failure, which triggers Err1 and Err2.
	 */
	private GAppEngine startHttpApp(String base) throws Exception {
		// Missing's output 1 triggers Err1, which triggers Down, and Down's output 1 triggers
		// Err2. Err2 therefore runs only if both components fire Failure. Port 1 has nothing
		// listening.
		return startApp("{" + EVENT_MAIN + "\"components\": ["
				+ "{\"class\": \"com.norsavia.design.Start\", \"name\": \"S\", \"properties\": {\"threadName\": \"Main\"}},"
				+ "{\"class\": \"com.norsavia.components.datetime.DateTime\", \"name\": \"In\"},"
				+ http("Get", 0, base + "/data", "[{\"variableName\": \"B\", \"variableType\": 1, \"fieldPath\": \"a.b\"},"
						+ "{\"variableName\": \"Names\", \"variableType\": 4, \"fieldPath\": \"items.name\"},"
						+ "{\"variableName\": \"Nope\", \"variableType\": 1, \"fieldPath\": \"a.c\"}]")
				+ http("Post", 1, base + "/echo", "[{\"variableName\": \"V\", \"variableType\": 1, \"fieldPath\": \"v\"}]")
				+ http("Missing", 0, base + "/missing", "[]")
				+ http("Down", 0, "http://127.0.0.1:1/data", "[]")
				+ "{\"class\": \"com.norsavia.components.datetime.DateTime\", \"name\": \"Err1\"},"
				+ "{\"class\": \"com.norsavia.components.datetime.DateTime\", \"name\": \"Err2\"}],"
				+ "\"links\": [{\"from\": \"S\", \"output\": 0, \"to\": \"Get\", \"input\": 0},"
				+ "{\"from\": \"Get\", \"output\": 0, \"to\": \"Post\", \"input\": 0},"
				+ "{\"from\": \"Post\", \"output\": 0, \"to\": \"Missing\", \"input\": 0},"
				+ "{\"from\": \"Missing\", \"output\": 1, \"to\": \"Err1\", \"input\": 0},"
				+ "{\"from\": \"Err1\", \"output\": 0, \"to\": \"Down\", \"input\": 0},"
				+ "{\"from\": \"Down\", \"output\": 1, \"to\": \"Err2\", \"input\": 0}]}");
	}

	@Test
	void getsAndPostsJsonAndFiresFailureOnABadStatusOrNoServer() throws Exception {
		GAppEngine engine = startHttpApp(startServer());
		Design design = design(engine);
		design.setNumberVariableValue("In.Second", 21, 0);
		engine.runCycle("Main");
		// The server doubles n, so In.Second = 21 gives a.b = 42.
		assertEquals(42, value(engine, "Get.B"));
		// items.name takes name from each element of the items array.
		assertArrayEquals(new String[] { "x", "y" }, design.getStringArrayVariableValue("Get.Names"));
		// The answer has no a.c, so Nope gets status 2.
		assertEquals(2, status(engine, "Get.Nope"), "an unknown field is bad");
		// /echo returns the posted {"v": 21}, and V reads it back.
		assertEquals(21, value(engine, "Post.V"));
		assertEquals(true, value(engine, "Err2.Year") > 0, "both failures fired");
	}

	@Test
	void anAppWithResponseVariablesSavesAndLoadsAsJson() throws Exception {
		// Port 1 is enough here because the app is only written and read, never cycled.
		GAppEngine engine = startHttpApp("http://127.0.0.1:1");
		File file = dir.resolve("Copy.gappj").toFile();
		DesignJson.write(design(engine), file);
		// The components are written in design order S, In, Get, so Get is at index 2.
		JSONObject get = new JSONObject(java.nio.file.Files.readString(file.toPath())).getJSONArray("components").getJSONObject(2);
		assertEquals("a.b", get.getJSONObject("properties").getJSONArray("responseVariables").getJSONObject(0).getString("fieldPath"));
		Http http = (Http) DesignJson.read(file).getComponentFromName("Get").getGAppBean();
		// Get's first design variable is B, its first response variable.
		assertEquals("B", http.getDesignVariables()[0].getName());
	}
}
