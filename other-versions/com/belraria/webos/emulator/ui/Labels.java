/*
 * Supplies fixed text for the user interface: the application name, a version string, and an About
 * label built from that name.
 */
package com.belraria.webos.emulator.ui;

/**
 Renders various text properties.
*/
public class Labels
{
	private static final String APP_NAME = "Palm webOS Emulator";  
	
	private Labels()
	{
		
	}
	
	public static String getAppName()
	{
		return APP_NAME;
	}
	
	public static String getAppVersion()
	{
		return "2.0";
	}
	
	public static String getAboutLabel()
	{
		return "About " + getAppName();
	}
}
