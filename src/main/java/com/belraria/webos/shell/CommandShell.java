package com.belraria.webos.shell;

import com.belraria.webos.emulator.internal.Logging;
import com.belraria.webos.sdk.SDKInfo;

import jargs.gnu.CmdLineParser.OptionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a command of a command set by the name it was started with.
 */
public class CommandShell {

    private CommandSet commands;
    private Logger logger;

    public CommandShell(SDKInfo sdk, CommandSet commands, Logger logger) {
        this.commands = commands;
        this.logger = logger;
    }

    /**
     * Returns the command's exit code: 2 for a missing or unknown command or a bad option.
     */
    public int parseCommand(String command, String[] args) {
        // Logging is quiet until the command's own options turn it on. It is reset before the
        // command is created, since its constructor may log already.
        Logging.resetLogging();

        MessageConsole console = new MessageConsole(command == null ? "Shell" : command);
        Class<? extends AbstractCommand> clazz = (command == null) ? null : commands.getCommandClass(command);
        if (clazz == null) {
            console.error(command == null ? "no command given" : "unknown command", true, false);
            return 2;
        }

        AbstractCommand cmd;
        try {
            cmd = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            logger.log(Level.SEVERE, "error creating command " + command, e);
            console.error(e, true, false);
            return 1;
        }
        cmd.init(command, console, logger);

        try {
            return cmd.parse(args);
        } catch (OptionException e) {
            logger.log(Level.SEVERE, "error parsing command line options", e);
            console.error(e.getMessage(), true, true);
            return 2;
        }
    }
}
