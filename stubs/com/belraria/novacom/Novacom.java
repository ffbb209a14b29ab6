// Stand-in for the device maker's novacom client library, which is not to be had: only what
// NovacomChecker calls. It talks to the novacom service (or stubs/novacomd) over TCP.
package com.belraria.novacom;

public class Novacom {

    private Novacom() {
    }

    public static INovacomController getController(String host, int port) {
        return new SocketController(host, port);
    }
}
