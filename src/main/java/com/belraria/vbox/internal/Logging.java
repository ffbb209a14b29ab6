/*
 * Shares one package-wide logger and reduces an exception chain to its innermost cause, whose
 * localized message is the summary.
 */
package com.belraria.vbox.internal;

import java.util.logging.Logger;

public class Logging
{
	private static final String LOGGER_NAME = "com.belraria.vbox";
	
	private static Logger logger = Logger.getLogger(LOGGER_NAME);
	
	private Logging() {}
	
	public static Logger getLogger()
	{
		return logger;
	}
	
	public static Throwable getRootCause(Throwable t)
	{
		Throwable cause = t;
		// Follows getCause until null, so cause ends on the last link; a null input returns null.
		for(; t != null; t = t.getCause())
		{
			cause = t;
		}
		return cause;
	}
	
	public static String getUnwindedMessage(Throwable t)
	{
		Throwable cause = Logging.getRootCause(t);
		return cause.getLocalizedMessage();
	}
}
