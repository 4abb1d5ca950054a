/*
 * Static methods forward messages to one log4j logger named "Griffin", so callers need no logger
 * instance; each method maps onto the logger level of the same name.
 */
package com.norsavia.utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static logging facade over the global "Griffin" log4j logger. Used from static code, UI and
 * background threads that have no app or trigger logger at hand.
 */
public final class GriffinLogger {
	private static final Logger LOGGER = LogManager.getLogger("Griffin");

	private GriffinLogger() {
	}

	public static void info(String message) {
		LOGGER.info(message);
	}

	public static void error(String message) {
		LOGGER.error(message);
	}

	/**
	 * Logs the message with the stack trace of t.
	 */
	public static void error(String message, Throwable t) {
		LOGGER.error(message, t);
	}

	/**
	 * Logs the message and stack trace of t.
	 */
	public static void error(Throwable t) {
		// The throwable's own message is used as the log message; when it is null, only the stack
		// trace carries information.
		LOGGER.error(t.getMessage(), t);
	}

	public static void warn(String message) {
		LOGGER.warn(message);
	}

	/**
	 * Logs the message with the stack trace of t.
	 */
	public static void warn(String message, Throwable t) {
		LOGGER.warn(message, t);
	}
}
