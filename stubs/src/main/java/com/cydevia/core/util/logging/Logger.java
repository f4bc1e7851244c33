package com.cydevia.core.util.logging;

import java.util.logging.Level;

/**
 * Stand-in for the host platform's logger: hands on to java.util.logging.
 */
public class Logger {

	private final java.util.logging.Logger log;

	private Logger(java.util.logging.Logger log) {
		this.log = log;
	}

	public static Logger getLogger(Class<?> owner) {
		return new Logger(java.util.logging.Logger.getLogger(owner.getName()));
	}

	public void info(String message) {
		log.info(message);
	}

	public void error(String message) {
		log.severe(message);
	}

	public void error(String message, Throwable error) {
		log.log(Level.SEVERE, message, error);
	}
}
