/*
 * Each getter returns the raw value of one Windows environment variable, or null when that
 * variable is unset. None of them checks that the folder exists.
 */
package com.belraria.osutil.windows;

/**
 * Windows environment utility: folders named by environment variables, null where unset.
 */
public class WindowsEnvironment {

    private WindowsEnvironment() {
    }

    public static String getProgramFilesFolder() {
        return System.getenv("ProgramFiles");
    }

    public static String getProgramFilesx86Folder() {
        // The variable name includes the parentheses and must match exactly.
        return System.getenv("ProgramFiles(x86)");
    }

    public static String getProgramFilesW6432Folder() {
        return System.getenv("ProgramW6432");
    }

    public static String getLocalAppDataFolder() {
        return System.getenv("LOCALAPPDATA");
    }
}
