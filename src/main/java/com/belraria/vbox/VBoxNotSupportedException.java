package com.belraria.vbox;

/**
 * VBoxNotSupportedException exception object is created when a feature is not supported in the
 * used version of the virtualbox system.
 *
 */

public class VBoxNotSupportedException extends VBoxException {
    private static final long serialVersionUID = 661659937803206466L;

    /**
     * Fixed message that names no command, so callers must add that context themselves.
     */
    public VBoxNotSupportedException() {
        super("command not supported");
    }
}
