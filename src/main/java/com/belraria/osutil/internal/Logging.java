package com.belraria.osutil.internal;

import java.util.logging.Logger;

/**
 * Generic logging class for the entire PalmOSUtil project. The main function of the class is to centralize the logger so
 * all other classes here obtain their logger from here.
 */
public class Logging {
	/** Name of the SDK-wide logger instance. */
	private static final String LOGGER_NAME = "com.belraria.osutil";

	/** The actual logger instance. */
	private static Logger logger;

	static {
		logger = Logger.getLogger(LOGGER_NAME);
	}

	/**
	 * Constructor - no action, cannot be instantiated.
	 */
	private Logging() {
		// nop - static only class
	}

	/**
	 * Returns the centralized logger instance.
	 * 
	 * @return Logger instance
	 */
	public static Logger getLogger() {
		return Logging.logger;
	}

	/**
	 * Returns the root cause throwable that caused this problem (or the initial one if no cause chain).
	 * 
	 * @param t
	 *            An exception
	 * @return An exception, or null
	 */
	public static Throwable getRootCause(final Throwable t) {
		// root keeps the last non-null link, so a throwable without a cause returns itself and null
		// input returns null.
		Throwable link = t;
		Throwable root = link;
		while (link != null) {
			root = link;
			link = link.getCause();
		}
		return root;
	}

	/**
	 * Returns the (unwinded) reason of problem (unwinds the throwable cause chain and returns the <i>most inner</i>
	 * localized message).
	 * 
	 * @param t
	 *            An exception
	 * @return A string of the reason, or null
	 */
	public static String getUnwindedMessage(final Throwable t) {
		Throwable root = Logging.getRootCause(t);

		// t must not be null, because its root cause would then be null; the innermost message may
		// itself be null.
		return root.getLocalizedMessage();
	}
}
