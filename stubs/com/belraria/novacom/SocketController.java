// Stand-in for the device maker's novacom client library: reads the device list that the
// service sends to each connection, until it closes the connection.
package com.belraria.novacom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

class SocketController implements INovacomController {
    private final String host;
    private final int port;

    SocketController(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public NovaDeviceInfo[] getDeviceList() throws IOException, NovacomException {
        List<NovaDeviceInfo> devices = new ArrayList<NovaDeviceInfo>();
        Socket socket = new Socket(host, port);
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 4) {
                    throw new NovacomException("bad device line: " + line);
                }
                devices.add(new NovaDeviceInfo(fields));
            }
        } finally {
            socket.close();
        }
        return devices.toArray(new NovaDeviceInfo[devices.size()]);
    }
}
