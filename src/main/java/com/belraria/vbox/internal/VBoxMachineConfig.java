package com.belraria.vbox.internal;

/**
 * Represents the output from a VBox XML machine config file.
 */
public class VBoxMachineConfig
{
	/**
	 * Filled by VBoxConfigFileReader; hardware, bios and logo are always set, never null.
	 */
	public Machine machine;
	
	public static class Machine
	{
		public Hardware hardware;
	}
	
	public static class Hardware
	{
		public Bios bios;
	}

	public static class Bios
	{
		public Logo logo;
	}

	public static class Logo
	{
		public boolean fadeIn;
		public boolean fadeOut;
		public int displayTime;
		public String imagePath;
	}
}
