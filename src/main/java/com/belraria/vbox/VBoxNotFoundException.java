package com.belraria.vbox;

/**
 * VBoxNotFoundException exception object is created when running and referencing the virtualbox
 * system, but the virtualbox system could not be found.
 *
 */
public class VBoxNotFoundException extends VBoxException {
    private static final long serialVersionUID = 4386397384304284079L;

    /**
     * Fixed message; no path or cause is carried.
     */
    public VBoxNotFoundException() {
        super("VBoxManage not found");
    }
}
