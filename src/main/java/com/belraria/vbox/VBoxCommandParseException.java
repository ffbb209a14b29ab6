package com.belraria.vbox;

/**
 * VBoxCommandParseException exception object is created whenever a virtualbox command
 * line method is called and an unexpected output is encountered.
 *
 */
public class VBoxCommandParseException extends VBoxException {
    private static final long serialVersionUID = 5520200335565501861L;
    private String commandLine;
    private String parseError;
    private String[] output;

    /**
     * Keeps the raw output so callers can show what failed to parse. getDetails stays null here,
     * so getMessage is the constructor text.
     */
    public VBoxCommandParseException(String commandLine, String parseError, String[] output) {
        super(commandLine + " returned unexpected output: " + parseError);
        this.commandLine = commandLine;
        this.parseError = parseError;
        this.output = output;
    }

    public String getCommandLine() {
        return this.commandLine;
    }

    public String getParseError() {
        return this.parseError;
    }

    public String[] getOutput() {
        return this.output;
    }
}
