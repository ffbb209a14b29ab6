/*
 * Owns the emulator's package logger and turns command-line options into logger levels. A launcher
 * registers the enable-logging and debug options with addLoggingOptions, parses the arguments, and
 * then hands the same option array to parseLoggingOptions. That method routes each requested name
 * and level through setLogLevel, and every logger given a level is also stored in a static list.
 * resetLogging silences the root logger but leaves its handlers open, and getRootCause and
 * getUnwindedMessage report the innermost cause of an exception chain.
 */
package com.belraria.webos.emulator.internal;

import jargs.gnu.CmdLineParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Logging
{
	private static final String LOGGER_NAME = "com.belraria.webos.emulator";

	private static Logger logger = Logger.getLogger(LOGGER_NAME);

	/**
	 * The loggers given a level, held here because the log manager keeps only weak references and
	 * a collected logger loses its level.
	 */
	private static final List<Logger> configuredLoggers = new ArrayList<Logger>();

	private Logging()
	{
	}
	
	public static Logger getLogger()
	{
		return logger;
	}

	/**
	 * Iterates through the <code>Throwable</code> causal chain and returns the last <code>Throwable</code>.
	 * 
	 * @param t the <code>Throwable</code> to start with
	 * @return the last <code>Throwable</code> in the causal chain
	 */
	public static Throwable getRootCause(Throwable t)
	{
		// Example: a RuntimeException caused by an IOException that has no cause returns the
		// IOException; a Throwable with no cause returns itself.
		Throwable cause = t;
		while (t != null) {
			cause = t;
			t = t.getCause();
		}
		return cause;
	}

	public static String getUnwindedMessage(Throwable t)
	{
		Throwable cause = getRootCause(t);
		return cause.getLocalizedMessage();
	}

    public static void resetLogging() {
        Logger logger = Logger.getLogger("");
        // With the root logger OFF and its handlers at FINEST, only loggers whose level is set on
        // them or on an ancestor below the root produce output. Records from child loggers reach
        // the root handlers without being checked against the root logger's own level.
        logger.setLevel(Level.OFF);
        Handler[] handlers = logger.getHandlers();
        for (Handler h : handlers) {
            h.setLevel(Level.FINEST);
        }
    }

    public static CmdLineParser.Option[] addLoggingOptions(CmdLineParser parser) {
        CmdLineParser.Option enableLoggingOption = parser.addStringOption("enable-logging");
        CmdLineParser.Option debugOption = parser.addBooleanOption("debug");

        // parseLoggingOptions identifies each option by its long form, so the order of this array
        // does not matter.
        return new CmdLineParser.Option[] { enableLoggingOption, debugOption };
    }

    /**
     * Each enable-logging value is a comma-separated list of "name" or "name=LEVEL", with WARNING
     * as the default level. Example: "com.belraria.vbox=fine,foo" sets com.belraria.vbox to FINE and foo
     * to WARNING.
     */
    public static void parseLoggingOptions(CmdLineParser parser, CmdLineParser.Option[] loggingOptions)
  		throws CmdLineParser.OptionException {
        for (CmdLineParser.Option option : loggingOptions) {
            // Values are read back from the parser, so the arguments must already have been
            // parsed.
            if (option.longForm().equals("enable-logging")) {
                String combinedValue;
                String[] values;
                Vector<?> allValues = parser.getOptionValues(option);
                for (int i = 0; i < allValues.size(); i++) {
                    combinedValue = (String) allValues.get(i);

                    // split drops trailing empty pieces, so "foo," names only foo, but an empty
                    // piece in the middle, as in "a,,b", is rejected below.
                    values = combinedValue.split(",");
                    for (String value : values) {
                        String[] valueAndLevel;
                        String loggerName = null;
                        String loggerLevel = null;
                        valueAndLevel = value.split("=");
                        // More than one "=" leaves loggerName null, so "a=b=c" is rejected as an
                        // illegal value.
                        if (valueAndLevel.length == 1) {
                            loggerName = valueAndLevel[0];
                        } else if (valueAndLevel.length == 2) {
                            loggerName = valueAndLevel[0];
                            loggerLevel = valueAndLevel[1];
                        }

                        if (loggerName == null || loggerName.length() == 0) {
                            throw new CmdLineParser.IllegalOptionValueException(option, combinedValue);
                        }

                        Level level = Level.WARNING;
                        if (loggerLevel != null && loggerLevel.length() > 0) {
                            try {
                                // Uppercasing lets lowercase names such as fine work; Level.parse
                                // also accepts integer values such as 800.
                                level = Level.parse(loggerLevel.toUpperCase());
                            } catch (IllegalArgumentException e) {
                                throw new CmdLineParser.IllegalOptionValueException(option, combinedValue);
                            }
                        }

                        setLogLevel(loggerName, level);
                    }
                }
            } else if (option.longForm().equals("debug")) {
                // An absent --debug reads as FALSE. Setting the root logger to ALL lets every
                // logger without a level of its own inherit ALL.
                boolean debug = ((Boolean) parser
                        .getOptionValue(option, Boolean.FALSE)).booleanValue();
                if (debug) {
                    // this is the root logger of the JVM
                    Logger logger = Logger.getLogger("");
                    logger.setLevel(Level.ALL);
                }
            }
        }
    }

    public static void setLogLevel(Level level) {
        setLogLevel(LOGGER_NAME, level);
    }

    public static void setLogLevel(String loggerName, Level level) {
    	// Either novacom logger name sets both the com.belraria.webos.util.novacom and
    	// com.belraria.novacom loggers to the same level.
    	if (loggerName.equals("com.belraria.novacom") || loggerName.equals("com.belraria.webos.util.novacom")) {
    		// These notices go through the emulator logger and appear only if that logger's
    		// effective level admits INFO.
    		getLogger().log(Level.INFO, "logging enabled for com.belraria.webos.util.novacom at level " + level);
            setLevel(Logger.getLogger("com.belraria.webos.util.novacom"), level);

    		getLogger().log(Level.INFO, "logging enabled for com.belraria.novacom at level " + level);
            setLevel(Logger.getLogger("com.belraria.novacom"), level);
    	}
    	else {
    		getLogger().log(Level.INFO, "logging enabled for " + loggerName + " at level " + level);
            setLevel(Logger.getLogger(loggerName), level);
    	}
    }

    private static void setLevel(Logger logger, Level level) {
        logger.setLevel(level);
        // Each call appends, even when the logger is already in the list.
        configuredLoggers.add(logger);
    }
}
