package com.belraria.webos.shell;

/**
 * Where the device-connection service listens. A null host or a port of 0 means the default.
 */
public class TransportOptions {

    private String protocol;
    private String host;
    private int port;

    public TransportOptions(String protocol, String host, int port) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
