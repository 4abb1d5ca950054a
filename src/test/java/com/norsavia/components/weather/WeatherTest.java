/*
 * Runs two Weather components against a local stub of the weather service. It checks the values
 * read, the unit conversions and the failure path. The system property griffin.weather.url points
 * the component at the stub and is cleared in finally, along with stopping the server. CURRENT and
 * FORECAST are the bodies served for the current-weather and forecast requests. W's zip is known
 * and Nowhere's gets a 404; Nowhere's output 1 leads to Failed.
 */
package com.norsavia.components.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.norsavia.rtengine.AppTestSupport;
import com.norsavia.rtengine.GAppEngine;
import com.sun.net.httpserver.HttpServer;

class WeatherTest extends AppTestSupport {
	private static final String CURRENT = "{\"main\":{\"temp\":293.15,\"pressure\":1013,\"humidity\":50},\"visibility\":8000,"
			+ "\"wind\":{\"speed\":10,\"deg\":90,\"gust\":12},\"clouds\":{\"all\":75},\"rain\":{\"1h\":0.5},\"snow\":{\"3h\":1.2}}";
	private static final String FORECAST = "{\"list\":[{\"main\":{\"temp\":283.15},\"wind\":{\"speed\":2,\"deg\":10},"
			+ "\"clouds\":{\"all\":20},\"visibility\":9000,\"pop\":0.3}]}";

	/**
	 * The service's address is the system property; zip 12345 is known, any other gets 404.
	 */
	@Test
	void readsTheCurrentWeatherAndForecastInTheChosenUnits() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only a query that begins with zip 12345 and appid k counts as known. A known path
			// ending in /weather gets CURRENT, and any other known request gets FORECAST.
			boolean known = exchange.getRequestURI().getQuery().startsWith("zip=12345&appid=k");
			String body = !known ? "{\"cod\":\"404\",\"message\":\"city not found\"}"
					: exchange.getRequestURI().getPath().endsWith("/weather") ? CURRENT : FORECAST;
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(known ? 200 : 404, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.setProperty("griffin.weather.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5");
		try {
			GAppEngine engine = startApp("{" + EVENT_MAIN + """
					"components": [
					  {"class": "com.norsavia.design.Start", "name": "S", "properties": {"threadName": "Main"}},
					  {"class": "com.norsavia.components.weather.Weather", "name": "W",
					   "properties": {"apiKey": "k", "zipcode": "12345", "temperatureUnits": "Celsius",
					                  "pressureUnits": "psi", "windSpeedUnits": "miles/hour"}},
					  {"class": "com.norsavia.components.weather.Weather", "name": "Nowhere",
					   "properties": {"apiKey": "k", "zipcode": "00000"}},
					  {"class": "com.norsavia.components.datetime.DateTime", "name": "Failed"}],
					"links": [{"from": "S", "output": 0, "to": "W", "input": 0},
					          {"from": "W", "output": 0, "to": "Nowhere", "input": 0},
					          {"from": "Nowhere", "output": 1, "to": "Failed", "input": 0}]}""");
			engine.runCycle("Main");
			// Expected conversions: 293.15 K is 20 °C, 1013 hPa is about 14.69 psi, and 10 m/s is
			// about 22.37 miles per hour.
			assertEquals(20, value(engine, "W.Temperature"), 1e-4);
			assertEquals(14.69, value(engine, "W.Pressure"), 0.01, "1013 hPa in psi");
			assertEquals(22.37, value(engine, "W.WindSpeed"), 1e-4);
			assertEquals(8000, value(engine, "W.Visibility"), "visibility is top-level");
			assertEquals(0.5, value(engine, "W.LastOneHourRain"), 1e-6);
			assertEquals(1.2, value(engine, "W.LastThreeHourSnow"), 1e-6);
			// The first forecast entry, 283.15 K, is 10 °C.
			assertEquals(10, design(engine).getNumberArrayVariableValue("W.TemperatureForecast")[0].getDoubleValue(), 1e-4);
			// After its 404, Nowhere holds -99999 with status 2 and fires output 1, which triggers
			// Failed.
			assertEquals(-99999, value(engine, "Nowhere.Temperature"));
			assertEquals(2, status(engine, "Nowhere.Temperature"));
			assertEquals(true, value(engine, "Failed.Year") > 0);
		} finally {
			System.clearProperty("griffin.weather.url");
			server.stop(0);
		}
	}
}
