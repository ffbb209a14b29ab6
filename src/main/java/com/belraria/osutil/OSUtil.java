package com.belraria.osutil;

/**
 * Operating system utility
 */
public class OSUtil {

    private OSUtil() {
    }

    /**
     * Returns 1 on Linux, 2 on Mac OS X, 3 on Windows and 0 on any other system.
     */
    public static int getOS() {
        String name = System.getProperty("os.name", "");
        if (name.startsWith("Linux"))
            return 1;
        if (name.startsWith("Mac"))
            return 2;
        if (name.startsWith("Windows"))
            return 3;
        return 0;
    }

    public static boolean isLinux() {
        return getOS() == 1;
    }

    public static boolean isMacOSX() {
        return getOS() == 2;
    }

    public static boolean isWindows() {
        return getOS() == 3;
    }
}
