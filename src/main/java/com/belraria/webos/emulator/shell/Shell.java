/*
 * Entry point for the emulator command line. It works out the command name, adds the images
 * directory from a system property when set, and builds a CommandSet from the command.properties
 * resource. It then hands the command and remaining arguments to a CommandShell and exits with its
 * result. Only entries whose id maps to a class through getCommandClass are registered.
 */
package com.belraria.webos.emulator.shell;

import com.belraria.webos.sdk.SDK;
import com.belraria.webos.shell.AbstractCommand;
import com.belraria.webos.shell.CommandSet;
import com.belraria.webos.shell.CommandShell;
import com.belraria.webos.util.ResourceLoader;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>Shell</code> is a command-line shell for parsing and executing
 * emulator commands.
 * 
 */
public class Shell {

    protected static final String PALM_COMMAND = "palm.command";

    protected static final String COMMAND_PROPERTIES = "command.properties";
    protected static final String PALM_EMULATOR_IMAGES = "palm.emulator.images";

    protected static final String EMULATOR = "emulator";

    protected Logger getLogger() {
        return Logger.getLogger("com.belraria.webos.emulator.shell");
    }

    /**
     * Get the command class based on the command id.
     * @param id the command id
     */
    protected Class<? extends AbstractCommand> getCommandClass(String id) {
        // Only the "emulator" id is known here; any other id returns null, and parse skips that
        // properties entry.
        if (id.equals(EMULATOR)) {
            return Emulator.class;
        }
        return null;
    }


    public static void main(String[] args) {
        new Shell().parse(args);
    }

    public void parse(String[] args) {
        // A command given through the palm.command property takes precedence, and then every
        // argument is kept as an argument.
        String command = System.getProperty(PALM_COMMAND);

        // Otherwise the first argument is the command and is dropped from the list; e.g.
        // {"emulator", "-x"} becomes command "emulator" with args {"-x"}. With no arguments and no
        // property, the command stays null.
        if (command == null && args.length > 0) {
            command = args[0];
            String[] restOfArgs = new String[args.length - 1];
            System.arraycopy(args, 1, restOfArgs, 0, args.length - 1);
            args = restOfArgs;
        }

        // Look for the system property 'palm.emulator.images'. If it's set, pass it in rather
        // than forcing the user to pass in the command line option.
        String imagesDir = System.getProperty(PALM_EMULATOR_IMAGES);
        if (imagesDir != null) {
            // The option goes in front of the existing arguments; e.g. with the property set to
            // /imgs, {"-x"} becomes {"--images-dir", "/imgs", "-x"}.
            String newArgs[] = new String[args.length + 2];
            System.arraycopy(args, 0, newArgs, 2, args.length);

            newArgs[0] = "--images-dir";
            newArgs[1] = imagesDir;

            args = newArgs;
        }

        // Parse the command args
        CommandSet commands = new CommandSet();
        try {
            Properties properties = new ResourceLoader(Shell.class).getResourceAsProperties(COMMAND_PROPERTIES);
            Set<Map.Entry<Object, Object>> propSet = properties.entrySet();
            for (Map.Entry<Object, Object> prop : propSet) {
                // The key becomes the command name and the value its id, both trimmed of
                // surrounding whitespace.
                String name = ((String)prop.getKey()).trim();
                String id = ((String)prop.getValue()).trim();

                Class<? extends AbstractCommand> clazz = getCommandClass(id);
                if (clazz != null) {
                    commands.addCommand(id, name, clazz);
                }
            }
        } catch (IOException e) {
            // A missing or unreadable resource ends the process with status 1 before any command
            // runs.
            getLogger().log(Level.SEVERE, "error parsing commands: " + e);
            System.exit(1);
        }

        CommandShell shell = new CommandShell(SDK.getInfo(), commands, getLogger());
        int result = shell.parseCommand(command, args);
        // The process exit status is whatever the command shell returned.
        System.exit(result);
    }
}
