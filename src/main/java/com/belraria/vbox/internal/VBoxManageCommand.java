package com.belraria.vbox.internal;

import com.belraria.vbox.VBoxErrorResult;
import com.belraria.vbox.VBoxException;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class that supports command of the VBoxManage executable.
 */
public class VBoxManageCommand
{
	//
	// REGEX patterns for parsing the text output messages
	//

	/**
	 * REGEX for parsing lines with "Error Message"
	 */
	private final static String REGEX_ERROR_MSG = "^(syntax error:|error:|\\[!\\])";
	/**
	 * Matches only at the start of a line, in any case: "Error: x", "SYNTAX ERROR:" and "[!] x"
	 * match, but an indented "  error:" does not.
	 */
	private final static Pattern PATTERN_ERROR_MSG = Pattern.compile(REGEX_ERROR_MSG, Pattern.CASE_INSENSITIVE);
	
	/**
	 * REGEX for parsing lines with "Warning Message"
	 */
	private final static String REGEX_WARNING_MSG = "^(warning:)";
	private final static Pattern PATTERN_WARNING_MSG = Pattern.compile(REGEX_WARNING_MSG, Pattern.CASE_INSENSITIVE);

	/**
	 * Optional flag to convert settings.
	 */
	public boolean CONVERT_SETTINGS = false;
	
	/**
	 * Optional flag to backup and convert settings.
	 */
	public boolean CONVERT_SETTINGS_BACKUP = false;
	
	/**
	 * Optional flag to ignore/leave settings alone.
	 */
	public boolean CONVERT_SETTINGS_IGNORE = false;
	
	/**
	 * VBoxManage executable path.
	 */
	private File exe;
	
	/**
	 * Gets the VBoxManage executable.
	 */
	public File getExecutable() throws VBoxException
	{
		// Looked up once per instance; a failed lookup throws and is tried again on the next call.
		if(exe == null)
			exe = VBoxInstallation.getVBoxManageExecutable();
		return exe;
	}
	
	/**
	 * --nologo always goes first. Only one conversion flag is added, chosen in the order
	 * CONVERT_SETTINGS, CONVERT_SETTINGS_BACKUP, CONVERT_SETTINGS_IGNORE, even when several are
	 * true.
	 */
	public void addDefaultArgs(List<String> args)
	{
		args.add("--nologo");
		
		// add conversion parameter if specified
		if(CONVERT_SETTINGS)
			args.add("--convertSettings");
		else if(CONVERT_SETTINGS_BACKUP)
			args.add("--convertSettingsBackup");
		else if(CONVERT_SETTINGS_IGNORE)
			args.add("--convertSettingsIgnore");
	}
	
	/**
	 * Generic error check for unexpected output of a command. Checks to make
	 * sure that output does not look like an unexpected error message.
	 * @param commandOutput Output lines of command
	 * @throws VBoxErrorResult Error detected
	 */
	public void detectErrors(String[] commandOutput) throws VBoxException
	{
		Matcher matcher = PATTERN_ERROR_MSG.matcher("");
		for (int i = 0; i < commandOutput.length; i++)
		{
			String line = commandOutput[i];

			// match regex line to line input
			matcher.reset(line);
			// The first matching line throws with the whole output attached; empty output passes.
			if (matcher.find())
				throw new VBoxErrorResult(commandOutput);
		}
	}
	
	/**
	 * Generic warning detection for unexpected output of a command. Checks to
	 * make sure that output does not look like a warning message.
	 * @param commandOutput Output lines of command
	 * @throws VBoxErrorResult Warning detected
	 */
	public void detectWarnings(String[] commandOutput) throws VBoxException
	{
		Matcher matcher = PATTERN_WARNING_MSG.matcher("");
		for (int i = 0; i < commandOutput.length; i++)
		{
			String line = commandOutput[i];

			// match regex line to line input
			matcher.reset(line);
			// Same rule as detectErrors, for lines starting with "warning:" in any case.
			if (matcher.find())
				throw new VBoxErrorResult(commandOutput);
		}
	}
}
