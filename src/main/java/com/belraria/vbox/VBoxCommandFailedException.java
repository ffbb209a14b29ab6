/*
 * Records a failed vboxmanage run: its command line, result code and output lines. getMessage
 * prefers the error text that getDetails pulls out of the output, and falls back to the "<command>
 * failed with result <code>" text built in the constructor.
 */
package com.belraria.vbox;

/**
 * VBoxCommandFailedException exception object is created whenever a virtualbox command
 * line method is called and it was unsuccessful.
 *
 */
public class VBoxCommandFailedException extends VBoxException {
    private static final long serialVersionUID = 1296008571500279278L;
    private String commandLine;
    private int result;
    private String[] output;

    public VBoxCommandFailedException(String commandLine, int result, String[] output) {
        super(commandLine + " failed with result " + result);
        this.commandLine = commandLine;
        this.result = result;
        this.output = output;
    }

    public String getCommandLine() {
        return this.commandLine;
    }

    public int getError() {
        return this.result;
    }

    public String[] getOutput() {
        return this.output;
    }

    @Override
    public String getMessage() {
        // use by default vboxmanage console output if available
        String details = getDetails();
        // A null from getDetails means no output line carried a recognised prefix.
        if (details != null) {
            return details;
        }
        return super.getMessage();
    }

    @Override
    public String getDetails() {
        StringBuilder buf = new StringBuilder();
        // output must be non-null and hold no null lines, or this loop throws
        // NullPointerException, and getMessage with it.
        for (int i = 0; i < output.length; i++) {
            String line = output[i].trim();
            if (line.length() == 0) {
                continue;
            }

            String lineLower = line.toLowerCase();
            // The test runs on the lower-cased line, so "ERROR: VM not found" matches and appends
            // "VM not found\n". The three prefixes exclude one another, so each line adds at most
            // one entry.
            if (lineLower.startsWith("error:") || lineLower.startsWith("syntax error:")) {
                int sep = line.indexOf(':');
                if (sep != -1 && line.length() > sep) {
                    String errorLine = line.substring(sep + 1).trim();
                    buf.append(errorLine + "\n");
                }
            }

            if (lineLower.startsWith("details:")) {
                int sep = line.indexOf(':');
                if (sep != -1 && line.length() > sep) {
                    String errorLine = line.substring(sep + 1).trim();
                    buf.append(errorLine + "\n");
                }
            }

            // Strips the three marker characters, so "[!] Disk busy" becomes "Disk busy".
            if (lineLower.startsWith("[!]")) {
                String errorLine = line.substring(3).trim();
                buf.append(errorLine + "\n");
            }
        }

        if (buf.length() == 0) {
            return null;
        }

        // Each kept line ends in "\n", so a non-null result always ends with a newline.
        return buf.toString();
    }
}
