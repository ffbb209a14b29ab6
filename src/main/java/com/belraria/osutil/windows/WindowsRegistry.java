package com.belraria.osutil.windows;

import com.belraria.osutil.ShellCommand;

import java.io.File;

/**
 * Windows registry utility, through the system's reg tool.
 */
public class WindowsRegistry {

    private WindowsRegistry() {
    }

    /**
     * Returns the data of valueName under key, or null when the key or value is absent. A line of
     * "reg query" output reads "    InstallDir    REG_SZ    C:\Program Files\Oracle\VirtualBox\".
     */
    public static String queryKeyValue(String key, String valueName) throws ShellCommand.CommandException {
        ShellCommand command = new ShellCommand(new File("reg"), new String[] { "query", key, "/v", valueName });
        command.run();
        if (command.waitForResult() != 0)
            return null;

        for (String line : command.getOutput()) {
            String[] fields = line.trim().split("\\s+", 3);
            if (fields.length == 3 && fields[0].equalsIgnoreCase(valueName) && fields[1].startsWith("REG_"))
                return fields[2];
        }
        return null;
    }
}
