// Stand-in for the device maker's novacom client library: a reply the service should not send.
package com.belraria.novacom;

public class NovacomException extends Exception {
    private static final long serialVersionUID = 1L;

    public NovacomException(String message) {
        super(message);
    }
}
