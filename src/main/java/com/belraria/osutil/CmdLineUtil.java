/*
 * Prints command-line help, error and info text for a named command. printUsage gets text from
 * getUsageText, which reads a stream line by line, trims the result and replaces each ${command}
 * with the command name; printUsage then applies the same replacement again before writing to
 * standard output. printError writes to standard error as "command: error", optionally adding a
 * hint to run --help, and its Throwable form first flattens the exception with
 * Logging.getUnwindedMessage.
 */
package com.belraria.osutil;

import com.belraria.osutil.internal.Logging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.logging.Level;

/**
 * Command line utility
 */
public class CmdLineUtil {

    private CmdLineUtil() {
    }

    public static void printUsage(String command, InputStream stream) {
        String message = getUsageText(command, stream);
        // Replace command string
        message = message.replaceAll("\\$\\{command\\}", command);

        System.out.println(message);
    }

    private static String getUsageText(String command, InputStream stream) {
        // Kept when the stream is null or a read fails, because message is only reassigned after
        // the whole stream has been read.
        String message = "Usage not available";
        if (stream != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder builder = new StringBuilder();

                String line;
                // Each line gets a newline and trim then drops the last one, so lines "a" and "b"
                // become "a\nb".
                while ((line = reader.readLine()) != null)
                    builder.append(line + '\n');
                message = builder.toString().trim();
            } catch (IOException ioe) {
                Logging.getLogger().log(Level.WARNING, "error reading usage",
                        ioe);
            } finally {
                // Close failures are ignored so that usage text which was read successfully is
                // still returned.
                if (reader != null)
                    try {
                        reader.close();
                    } catch (IOException ioe) {
                    }
            }

            // Replace command string
            message = message.replaceAll("\\$\\{command\\}", command);
        }

        return message;
    }

    public static void printError(String command, String err,
            boolean singleError) {
        System.err.println(command + ": " + err);
        // With singleError false only the "command: error" line is printed.
        if (singleError)
            System.err.println("Try '" + command
                    + " --help' for more information.");
    }

    public static void printError(String command, Throwable t,
            boolean singleError) {
        printError(command, Logging.getUnwindedMessage(t), singleError);

    }

    /**
     * Writes to standard output without the command prefix that printError adds.
     */
    public static void printMessage(String command, String message) {
        System.out.println(message);
    }
}
