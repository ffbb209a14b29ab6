package com.belraria.osutil.macosx;

import com.belraria.osutil.ShellCommand;
import com.belraria.osutil.linux.LinuxEnvironment;

/**
 * Mac OS X environment utility
 */
public class MacOSXEnvironment {

    private MacOSXEnvironment() {
    }

    /**
     * Searches PATH the same way as on Linux.
     */
    public static String findCommandInPath(String command) throws ShellCommand.CommandException {
        return LinuxEnvironment.findCommandInPath(command);
    }

    public static String getApplicationSupportFolder() {
        return System.getProperty("user.home") + "/Library/Application Support";
    }
}
