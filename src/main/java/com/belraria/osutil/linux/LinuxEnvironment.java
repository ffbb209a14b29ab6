package com.belraria.osutil.linux;

import com.belraria.osutil.ShellCommand;

import java.io.File;

/**
 * Linux environment utility
 */
public class LinuxEnvironment {

    private LinuxEnvironment() {
    }

    /**
     * Returns the path of the first executable named command in the folders of PATH, or null when
     * there is none. Throws when PATH is not set, so no look-up can be made.
     */
    public static String findCommandInPath(String command) throws ShellCommand.CommandException {
        String path = System.getenv("PATH");
        if (path == null)
            throw new ShellCommand.CommandException("PATH not set", null);

        for (String folder : path.split(File.pathSeparator)) {
            File exe = new File(folder.length() == 0 ? "." : folder, command);
            if (exe.isFile() && exe.canExecute())
                return exe.getPath();
        }
        return null;
    }

    public static String getHomeFolder() {
        return System.getProperty("user.home");
    }
}
