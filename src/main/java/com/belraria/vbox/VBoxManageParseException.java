package com.belraria.vbox;

/**
 * VBoxManageParseException exception object is created whenever a script that executes the virtualbox
 * vboxmanage binary returns an unexpected or incorrect output.
 *
 */

public class VBoxManageParseException extends VBoxException {
    private static final long serialVersionUID = -7385877792229024175L;
    private String parseError;
    private String[] output;

    /**
     * Uses an empty array rather than null, so getOutput does not return null for this
     * constructor.
     */
    public VBoxManageParseException(String parseError) {
        super("VBoxManage returned unexpected output: " + parseError);
        this.parseError = parseError;
        this.output = new String[0];
    }

    /**
     * output is stored as given, so getOutput returns whatever was passed here, including null.
     */
    public VBoxManageParseException(String parseError, String[] output) {
        super("VBoxManage returned unexpected output: " + parseError);
        this.parseError = parseError;
        this.output = output;
    }

    public String getParseError() {
        return this.parseError;
    }

    public String[] getOutput() {
        return this.output;
    }
}
