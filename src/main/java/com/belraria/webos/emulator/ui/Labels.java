package com.belraria.webos.emulator.ui;

/**
 * <p>The Labels class is a utility class that returns application strings
 * and other text labels.</p>
 */
public class Labels {

    /** The application title. */
    private final static String APP_NAME = "HP webOS Emulator";

    /**
     * Private so the class is never instantiated; all members are static.
     */
    private Labels() {
    }
    
    /**
     * <p>Returns the application name.</p>
     * 
     * @return The application name.
     */
    public static String getAppName() {
        return APP_NAME;
    }
    
    /**
     * <p>Returns the application version number.</p>
     * 
     * @return The application version number.
     */
    public static String getAppVersion() {
        // Fixed version string, independent of the application name above.
        return "2.0";
    }
    
    /**
     * <p>Returns the "About" menu item label.</p>
     * 
     * @return The "About" menu item label.
     */
    public static String getAboutLabel() {
        return "About HP webOS Emulator";
    }
}
