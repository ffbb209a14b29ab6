package com.belraria.webos.shell;

import com.belraria.osutil.CmdLineUtil;

import java.io.OutputStream;

/**
 * Prints a command's messages on standard output and its errors on standard error.
 */
public class MessageConsole {

    private String command;

    public MessageConsole(String command) {
        this.command = command;
    }

    public OutputStream getOutputStream() {
        return System.out;
    }

    public void message(String message) {
        CmdLineUtil.printMessage(command, message);
    }

    /**
     * An error prints as "command: message" on standard error; otherwise the message is printed
     * as it is. showHelp adds the line that points to "command --help".
     */
    public void error(String message, boolean isError, boolean showHelp) {
        if (isError) {
            CmdLineUtil.printError(command, message, showHelp);
        } else {
            message(message);
        }
    }

    /**
     * Reports the innermost message of t.
     */
    public void error(Throwable t, boolean isError, boolean showHelp) {
        error(com.belraria.osutil.internal.Logging.getUnwindedMessage(t), isError, showHelp);
    }
}
