// Stand-in for the device maker's novacom client library: one device line of the service,
// "port nduid connection name".
package com.belraria.novacom;

public class NovaDeviceInfo {
    private final String[] fields;

    NovaDeviceInfo(String[] fields) {
        this.fields = fields;
    }
}
