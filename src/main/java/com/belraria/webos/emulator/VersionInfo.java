/*
 * Holds build metadata that is read once, at class initialization, from a build.properties
 * resource on the classpath into the shared BUILD_INFO instance. When the resource is missing or
 * unreadable, the failure is logged as SEVERE and the field defaults stay in place.
 * getVersionString joins the values into a two-line summary.
 */
package com.belraria.webos.emulator;

import com.belraria.webos.emulator.internal.Logging;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

public class VersionInfo
{
	// properties files
	private static final String BUILD_PROPERTIES = "/com/belraria/webos/emulator/build.properties";

	private static final String BUILD_TAG = "build.tag";
	private static final String BUILD_TIME = "build.time";
	private static final String BUILD_NUMBER = "build.number";
	private static final String BUILD_VERSION = "build.version";

	/**
	 * Built during static initialization, so the properties resource is read only once per loaded
	 * class.
	 */
	public static VersionInfo BUILD_INFO = loadVersionInfo();

	private String buildVersion = "unknown";
	private String buildNumber = "0";
	private String buildTime = "0";
	private String buildTag = "0";

	private VersionInfo()
	{
	}

	public String getVersion()
	{
		return buildVersion;
	}
	
	public String getBuildNumber()
	{
		return buildNumber;
	}
	
	public String getBuildTime()
	{
		return buildTime;
	}
	
	public String getBuildTag()
	{
		return buildTag;
	}
	
	public String getVersionString()
	{
		StringBuilder buf = new StringBuilder();
		
		if (buildVersion != null) {
			buf.append("Version: " + buildVersion + "\n");
		}
		
		// Example: number 42 with no build.time and tag rc gives "Build: 42 (rc)". buildTime and
		// buildTag are null whenever their keys are absent from the file.
		String build = buildNumber;
		if (buildTime != null) {
			build += "-" + buildTime;
		}
		if (buildTag != null) {
			build += " (" + buildTag + ")";
		}
		
		buf.append("Build: " + build);
		
		return buf.toString();
	}
	
	private static VersionInfo loadVersionInfo()
	{
		VersionInfo info = new VersionInfo();

		InputStream in = null;
		try {
			in = VersionInfo.class.getResourceAsStream(BUILD_PROPERTIES);
			if (in == null) {
				// A missing resource is turned into an IOException, so it takes the same logged
				// path as a read error.
				throw new FileNotFoundException(BUILD_PROPERTIES);
			}
			Properties manifest = new Properties();
			manifest.load(in);
			
			// Absent keys fall back to "0" for version and number, unlike the "unknown" version
			// kept when the file itself cannot be read.
			info.buildVersion = manifest.getProperty(BUILD_VERSION, "0");
			info.buildNumber = manifest.getProperty(BUILD_NUMBER, "0");
			info.buildTime = manifest.getProperty(BUILD_TIME);
			info.buildTag = manifest.getProperty(BUILD_TAG);
		}
		catch (IOException e) {
			Logging.getLogger().log(Level.SEVERE, "failed to read version info", e);
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {}				
			}
		}

		return info;
	}
}
