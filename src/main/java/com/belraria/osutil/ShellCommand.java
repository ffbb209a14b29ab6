/*
 * Runs one external program and records what it prints. The constructors build a fixed argument
 * list, with the executable path first and the arguments after it. run starts the process with
 * standard error merged into standard output. waitForResult then reads every output line into a
 * list before it waits for the exit code, and getOutput returns copies of those lines.
 * waitForResult relies on the process that run set, so run must succeed first.
 */
package com.belraria.osutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs one program with its arguments and collects the lines it prints, standard error merged
 * into standard output.
 */
public class ShellCommand {

    /**
     * Thrown when the program cannot be started or waited for.
     */
    public static class CommandException extends Exception {
        private static final long serialVersionUID = 1L;

        /**
         * The cause may be null when no underlying exception exists.
         */
        public CommandException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Passed to ProcessBuilder as separate arguments, so no shell splits or expands them.
     */
    private List<String> commandLine = new ArrayList<String>();

    private List<String> output = new ArrayList<String>();

    private Process process;

    public ShellCommand(File executable, List<String> args) {
        commandLine.add(executable.getPath());
        commandLine.addAll(args);
    }

    public ShellCommand(File executable, String[] args) {
        this(executable, Arrays.asList(args));
    }

    public void run() throws CommandException {
        try {
            // Merging the streams lets one reader drain everything the program prints.
            process = new ProcessBuilder(commandLine).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new CommandException("cannot run " + getCommandLine(), e);
        }
    }

    /**
     * Reads what the program prints until it ends, then returns its exit code.
     */
    public int waitForResult() throws CommandException {
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            String line;
            // The output is read to its end before waitFor, so the program is not left blocked
            // writing to a full pipe.
            while ((line = in.readLine()) != null) {
                output.add(line);
            }
            return process.waitFor();
        } catch (IOException e) {
            throw new CommandException("error waiting for " + getCommandLine(), e);
        } catch (InterruptedException e) {
            throw new CommandException("error waiting for " + getCommandLine(), e);
        } finally {
            // A failure to close is ignored, so it cannot replace the returned exit code or an
            // earlier exception.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public String[] getOutput() {
        return output.toArray(new String[output.size()]);
    }

    public String getCommandLine() {
        // Arguments are joined with single spaces and are not quoted, so the text is only for
        // messages.
        StringBuilder buf = new StringBuilder();
        for (String arg : commandLine) {
            if (buf.length() > 0) {
                buf.append(' ');
            }
            buf.append(arg);
        }
        return buf.toString();
    }
}
