/*
 * Error raised when command output holds nothing parsable, such as blank version output.
 */
package com.belraria.vbox;

public class VBoxParseException extends VBoxErrorResult {

    private static final long serialVersionUID = 798595538207106030L;

    public VBoxParseException(String[] result) {
        super(result);
    }

}
