/*
 * Holds one NAT port-forwarding rule as a mutable value object: a rule name, a protocol string and
 * the guest and host port numbers, each read and replaced through plain getters and setters with
 * no checks.
 */
package com.belraria.vbox;

/**
 * PortMap is a simple class for storing VirtualBox NAT port mapping values.
 *
 */
public class PortMap {
    /**
     * TCP and UDP are the protocol values meant for setProtocol, but any string, including null,
     * is stored as given.
     */
    public static final String TCP = "TCP";
    public static final String UDP = "UDP";

    private String name, protocol;
    private int guestPort, hostPort;

    /**
     * Leaves protocol null and both ports at zero until the setters fill them in.
     */
    public PortMap(String name) {
        this.name = name;
    }

    public PortMap(String name, String protocol, int guestPort, int hostPort) {
        this.name = name;
        this.protocol = protocol;
        this.guestPort = guestPort;
        this.hostPort = hostPort;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setGuestPort(int guestPort) {
        this.guestPort = guestPort;
    }

    public void setHostPort(int hostPort) {
        this.hostPort = hostPort;
    }

    public String getName() {
        return name;
    }

    public String getProtocol() {
        return protocol;
    }

    public int getGuestPort() {
        return guestPort;
    }

    public int getHostPort() {
        return hostPort;
    }
}
