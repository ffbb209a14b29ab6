package com.belraria.vbox;

/**
 * VBoxException is the root exception class for all system level exceptions indicating
 * an error discovered during virtualbox system execution.
 *
 */
public class VBoxException extends Exception {
    private static final long serialVersionUID = 3514785062473563414L;

    public VBoxException(String message) {
        super(message);
    }

    /**
     * Reuses the wrapped throwable's message, which may be null, and keeps it as the cause.
     */
    public VBoxException(Throwable e) {
        super(e.getMessage(), e);
    }

    /**
     * Returns the vboxmanage details, if any. A return value of <code>null</code> means
     * there is no detailed information.
     * 
     * @return the detailed error message or <code>null</code>
     */
    public String getDetails() {
        // The base class has no details; VBoxCommandFailedException overrides this with text taken
        // from vboxmanage output.
        return null;
    }
}
