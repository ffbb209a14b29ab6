// Stand-in for the device maker's novacom client library: the controller of one novacom service.
package com.belraria.novacom;

import java.io.IOException;

public interface INovacomController {

    /**
     * Asks the service for the devices it knows, one per line it sends.
     */
    NovaDeviceInfo[] getDeviceList() throws IOException, NovacomException;
}
