package com.belraria.vbox.internal;

import com.belraria.osutil.ShellCommand;
import com.belraria.vbox.VBoxErrorResult;
import com.belraria.vbox.VBoxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that supports the extra data commands of the VBoxManage executable.
 */
public class ExtraDataCommands extends VBoxManageCommand
{
	
	/**
	 *  REGEX for parsing the getextradata VBoxManage output messages
	 */
	private final static String REGEX_KEY_VALUE = "^Key:\\s+(.+),\\s+Value:\\s+(.+)";
	/**
	 * The key group is greedy: "Key: a, b, Value: c" gives key "a, b" and value "c".
	 */
	private final static Pattern PATTERN_KEY_VALUE = Pattern.compile(REGEX_KEY_VALUE);
	private final static String REGEX_VALUE_ONLY = "^Value:\\s+(.+)";
	private final static Pattern PATTERN_VALUE_ONLY = Pattern.compile(REGEX_VALUE_ONLY);

	public Map<String, String> getExtraData(String configuration, String key)
			throws VBoxException
	{
		// build command arguments
		ArrayList<String> args = new ArrayList<String>();
		// Global options from addDefaultArgs must come before the getextradata subcommand.
		addDefaultArgs(args);
		args.add("getextradata");
		args.add(configuration);
		args.add(key);
		ShellCommand command = new ShellCommand(this.getExecutable(),
				args.toArray(new String[args.size()]));

		// run the command
		try
		{
			command.run();

			// wait for the command to complete
			int result = command.waitForResult();
			// A nonzero exit status throws before the output is parsed.
			if (result != 0)
				throw new VBoxErrorResult(result, command.getOutput());

			return parseGetExtraData(key, command.getOutput());

		}
		catch (ShellCommand.CommandException ex)
		{
			throw new VBoxException(ex);
		}
	}

	/**
	 * Parses the getextradata command output text.
	 * 
	 * @param key
	 *            Requested key, or "enumerate" for all keys
	 * @param commandOutput
	 *            Output lines
	 * @throws VBoxException
	 *             Could not parse output
	 */
	public Map<String, String> parseGetExtraData(String key,
			String[] commandOutput) throws VBoxException
	{
		// Error-looking lines throw before any parsing, even when key/value lines are also
		// present.
		detectErrors(commandOutput);
		
		Map<String,String> map = new HashMap<String,String>();
		// With "enumerate", every matching line becomes an entry and a repeated key keeps its last
		// value. Lines that don't match are skipped, so output with no matches gives an empty map.
		if(key.equals("enumerate"))
		{
			// parse output
			Matcher matcher = PATTERN_KEY_VALUE.matcher("");
			for (int i = 0; i < commandOutput.length; i++)
			{
				String line = commandOutput[i];

				// match regex line to line input
				matcher.reset(line);
				if (!matcher.find())
				{
					continue;
				}

				// must have 2 patterns detected, "key" is in group 1, "value" is in group 2
				if (matcher.groupCount() != 2)
				{
					continue;
				}
				
				// add key, value to map
				map.put(matcher.group(1), matcher.group(2));
			}
		}
		else
		{
			// parse output
			Matcher matcher = PATTERN_VALUE_ONLY.matcher("");
			for (int i = 0; i < commandOutput.length; i++)
			{
				String line = commandOutput[i];
	
				// match regex line to line input
				matcher.reset(line);
				if (!matcher.find())
				{
					continue;
				}
	
				// must have 1 pattern detected, "value" is in group 1
				if (matcher.groupCount() != 1)
				{
					continue;
				}
	
				// add key=requested key, value to map
				map.put(key, matcher.group(1));
			}
		}
		
		return map;
	}
	
	public void setExtraData(String configuration, String key, String value)
		throws VBoxException
	{
		// build command arguments
		ArrayList<String> args = new ArrayList<String>();
		addDefaultArgs(args);
		args.add("setextradata");
		args.add(configuration);
		args.add(key);
		
		// With a null value the command is sent with no value argument.
		if(value != null)
			args.add(value);
		
		ShellCommand command = new ShellCommand(this.getExecutable(),
				args.toArray(new String[args.size()]));
		
		// run the command
		try
		{
			command.run();

			// wait for the command to complete
			int result = command.waitForResult();
			if (result != 0)
				throw new VBoxErrorResult(result, command.getOutput());

			parseSetExtraData(command.getOutput());

		}
		catch (ShellCommand.CommandException ex)
		{
			throw new VBoxException(ex);
		}
	}
	
	private void parseSetExtraData(String[] commandOutput) throws VBoxException
	{
		// The setextradata output is only checked for error lines; nothing is read from it.
		detectErrors(commandOutput);
	}
}
