/*
 * Probes a Novacom service by requesting its device list on a separate daemon thread and waiting a
 * bounded time for the answer. The worker records "success" or the text of any exception in a
 * one-element array shared with the caller, and the caller reads it after the wait.
 */
package com.belraria.webos.emulator.shell;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;

public class NovacomChecker {

    private String host;
    private int port;

    /**
     * Milliseconds the caller waits for the probe, i.e. ten seconds.
     */
    private static final int NOVACOM_TIMEOUT = 10000;

    public NovacomChecker() {
        this(null, 0);
    }

    /**
     * A null host and a zero port each fall back to the built-in local defaults, so the
     * no-argument constructor probes the local machine.
     */
    public NovacomChecker(String host, int port) {
        if(host == null) {
            this.host = "127.0.0.1";
        } else {
            this.host = host;
        }

        if(port == 0) {
            this.port = 6968;
        } else {
            this.port = port;
        }
    }

    private INovacomController getController() {
        return Novacom.getController(host, port);
    }

    public boolean isNovacomRunning() throws IOException {
        // Stays null until the worker finishes; any value then means the service answered, either
        // successfully or with an error.
        final String[] result = new String[] { null };
        final String SUCCESS = "success";
        Runnable r = new Runnable() {
            public void run() {
                try {
                    INovacomController controller = getController();
                    controller.getDeviceList();
                    result[0] = SUCCESS;
                } catch (IOException e) {
                    result[0] = e.toString();
                } catch (NovacomException e) {
                    result[0] = e.toString();
                } catch(Exception e) {
                    result[0] = e.toString();
                }
            }
        };
        try {
            Thread t = new Thread(r);
            // A service that never answers leaves the thread blocked, so it must not keep the
            // program alive.
            t.setDaemon(true);
            t.start();
            // Returns after at most NOVACOM_TIMEOUT ms even if the worker is still blocked; an
            // interrupt ends the wait early and is then treated like a timeout.
            t.join(NOVACOM_TIMEOUT);
        } catch(InterruptedException e) {
        }
        // A null result means no answer in time and is reported as an IOException; an answer that
        // was an exception yields false rather than a throw.
        if(result[0] == null) {
            throw new IOException("novacom not responding");
        } else {
            return result[0].equals(SUCCESS);
        }
    }
}
