/*
 * Turns command-line arguments into emulator options, or runs a one-shot command and exits. main
 * drops a leading word that matches the command name. parseArgs then registers the switches and
 * logging options, parses them, and acts in a fixed order: help, the images folder from a system
 * property, version, the converter and check switches, leftover arguments, and finally list, reset
 * or start, each of which ends the process. Only when none of these applies are the options
 * returned to main, which hands them to the application and starts it. Errors and messages go
 * through shared print helpers under the same command name, and reset reports its progress as a
 * row of dots.
 */
package com.belraria.webos.emulator.ui;

import com.belraria.osutil.BasicProgressReporter;
import com.belraria.osutil.CmdLineUtil;
import com.belraria.osutil.FileUtil;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxManage;
import com.belraria.vbox.VBoxSystem;
import com.belraria.webos.emulator.EmulatorException;
import com.belraria.webos.emulator.EmulatorOptions;
import com.belraria.webos.emulator.EmulatorVM;
import com.belraria.webos.emulator.ImageManager;
import com.belraria.webos.emulator.VersionInfo;
import com.belraria.webos.emulator.internal.EmulatorInstall;
import com.belraria.webos.emulator.internal.Logging;

import jargs.gnu.CmdLineParser;

import java.io.IOException;
import java.util.logging.Level;

public class CommandLineParser {

	/**
	 * Prints the begin message, then a dot for each multiple of ten percent passed, and " done" at
	 * the end.
	 */
	private static class ConsoleProgress extends BasicProgressReporter {
		/**
		 * Latest whole percent computed by worked(); it is only read there.
		 */
		private int percent;
		/**
		 * Highest percent already drawn as dots. It starts at 0, so the first dot prints once work
		 * reaches 10 percent: percent 10 runs the loop once, while percent 9 runs it zero times.
		 */
		private int lastPercent;
		
		@Override
		public void worked(long work) {
			super.worked(work);
			// Whole percent of the total, truncated; e.g. 25 of 200 worked gives 12. A total of
			// zero is done from the start.
			percent = (getTotal() > 0) ? (int) (getWorked() * 100L / getTotal()) : 100;
			if (percent > lastPercent) {
				// A jump from 5 to 15 prints one dot.
				for (int i = lastPercent / 10; i < percent / 10; i++)
					System.out.print(".");
				// Only ever raised, so a drop in percent prints nothing, and done() pads from the
				// highest value reached.
				lastPercent = percent;
			}
		}
		
		@Override
		public void done() {
			super.done();
			// Pads the dot line to ten dots when work stopped short; lastPercent 45 adds 10 - 4 = 6
			// dots, and lastPercent 0 adds 10.
			if (lastPercent < 100) {
				for (int i = 0; i < 10 - lastPercent / 10; i++)
					System.out.print(".");
			}
			System.out.println(" done");
		}
		
		@Override
		public void begin(String message, long total) {
			super.begin(message, total);
			// The message and a trailing space open the dot line; no newline is printed until
			// done().
			System.out.print(message + " ");
		}
	}
	
	
	public static void main(String[] args) {
	    // A first argument equal to the command name, ignoring case, is dropped, so "emulator
	    // --list" and "--list" parse the same way under the default name.
	    if (args.length > 0) {
	        String cmd = args[0];
	        if (cmd.equalsIgnoreCase(COMMAND)) {
	            String[] restOfArgs = new String[args.length-1];
	            System.arraycopy(args, 1, restOfArgs, 0, args.length-1);
	            args = restOfArgs;
	        }
	        
	    }
		// parseArgs exits by itself for help, version, list, reset, start, parse errors and
		// leftover arguments, so reaching the next line means a plain launch.
		EmulatorOptions options = parseArgs(args);
		PalmEmulatorApp app = new PalmEmulatorApp(options);
		app.start();
	}
	
	private static final String PALM_EMULATOR_IMAGES = "palm.emulator.images";
	/**
	 * Command name used in usage and error output and matched against the first argument in main;
	 * a system property can replace the default "emulator".
	 */
	private static final String COMMAND = System.getProperty("palm.command", "emulator");
	
	
	public static void usage() {
		// The usage text is read from a classpath resource in this class's package.
		CmdLineUtil.printUsage(COMMAND, CommandLineParser.class.getResourceAsStream("/com/belraria/webos/emulator/ui/Usage.txt"));
	}

	public static void error(String message, boolean showUsage) {
		CmdLineUtil.printError(COMMAND, message, showUsage);
	}

	public static void error(Throwable t, boolean showUsage) {
		CmdLineUtil.printError(COMMAND, t, showUsage);
	}

	public static void message(String message) {
		CmdLineUtil.printMessage(COMMAND, message);
	}
	
	public static void version() {
		// The build version prints first, when present, followed by one line about the VM manager.
		String version = VersionInfo.BUILD_INFO.getVersionString();
		if (version != null)
			System.out.println(version);
		
		// determine VirtualBox version
		VBoxSystem vbox = EmulatorInstall.getInstance().getVBox();
		if (vbox.isInstalled()) {
			try {
				String vboxVersion = vbox.getVersionString();
				System.out.println("VirtualBox: " + vboxVersion);
			} catch (VBoxException e) {
				System.out.println("VirtualBox: unknown");
			}
		} else {
			System.out.println("VirtualBox: not installed");
		}
	}
	
	private static EmulatorOptions parseArgs(String[] args) {
		CmdLineParser parser = new CmdLineParser();
		CmdLineParser.Option helpOption = parser.addBooleanOption("help");
		CmdLineParser.Option versionOption = parser.addBooleanOption("version");
		CmdLineParser.Option vboxCheckOption = parser.addBooleanOption("no-vbox-check");
		CmdLineParser.Option novacomCheckOption = parser.addBooleanOption("no-novacom-check");
		CmdLineParser.Option startImageOption = parser.addStringOption("start");
		CmdLineParser.Option resetImageOption = parser.addStringOption("reset");
		CmdLineParser.Option listImagesOption = parser.addBooleanOption("list");
		CmdLineParser.Option vboxMgrConvertSettingsOption = parser.addBooleanOption("convertSettings");
		CmdLineParser.Option vboxMgrConvertSettingsBackupOption = parser.addBooleanOption("convertSettingsBackup");
		CmdLineParser.Option vboxMgrConvertSettingsIgnoreOption = parser.addBooleanOption("convertSettingsIgnore");
		
		// Logging is reset and its switches are registered on the same parser before parsing,
		// because parseLoggingOptions reads their values from that parser afterwards.
		Logging.resetLogging();
		CmdLineParser.Option[] loggingOptions = Logging.addLoggingOptions(parser);
		try {
			parser.parse(args);
			Logging.parseLoggingOptions(parser, loggingOptions);
		} catch (CmdLineParser.OptionException e) {
			Logging.getLogger().log(Level.SEVERE, "error parsing command line options", e);
			error(e, true);
			// Exit code 2 is used for bad usage, here and for leftover arguments; 1 is used when
			// list, reset or start fails, and 0 on success.
			System.exit(2);
		}
		
		if (Logging.getLogger().isLoggable(Level.CONFIG)) {
			Logging.getLogger().log(Level.CONFIG, VersionInfo.BUILD_INFO.getVersionString());
		}
		
		// Help is checked before the images folder, version or any action, so --help overrides
		// every other valid switch.
		boolean help = (Boolean) parser.getOptionValue(helpOption, Boolean.FALSE);
		if (help) {
			usage();
			System.exit(0);
		}

		// Check for images folder specified in system properties
		String imagesDir = System.getProperty(PALM_EMULATOR_IMAGES);
		if (imagesDir != null) {
			try {
				imagesDir = FileUtil.getCanonicalPath(imagesDir, true);
				ImageManager.getInstance().addImagesFolder(imagesDir);
			} catch (IOException e) {
				// ignore
			}
		}
		
		boolean showVersion = (Boolean) parser.getOptionValue(versionOption, Boolean.FALSE);
		if (showVersion) {
			version();
			System.exit(0);
		}

		EmulatorOptions options = new EmulatorOptions();
		// These three switches set static fields on VBoxManage, so they apply to the whole process
		// rather than passing through the options object.
		VBoxManage.CONVERT_SETTINGS = (Boolean) parser.getOptionValue(vboxMgrConvertSettingsOption, Boolean.FALSE);
		VBoxManage.CONVERT_SETTINGS_BACKUP = (Boolean) parser.getOptionValue(vboxMgrConvertSettingsBackupOption, Boolean.FALSE);
		VBoxManage.CONVERT_SETTINGS_IGNORE = (Boolean) parser.getOptionValue(vboxMgrConvertSettingsIgnoreOption, Boolean.FALSE);
		options.vboxCheckDisabled = (Boolean) parser.getOptionValue(vboxCheckOption, Boolean.FALSE);
		options.novacomCheckDisabled = (Boolean) parser.getOptionValue(novacomCheckOption, Boolean.FALSE);
		String resetImage = (String) parser.getOptionValue(resetImageOption, null);
		String startImage = (String) parser.getOptionValue(startImageOption, null);
		boolean listImages = (Boolean) parser.getOptionValue(listImagesOption, Boolean.FALSE);
		// Any word that is neither a known switch nor its value lands here. For example, "foo bar"
		// prints "illegal arguments: foo bar" and exits with 2, before list, reset or start can
		// run.
		String[] restOfArgs = parser.getRemainingArgs();
		if (restOfArgs.length > 0) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < restOfArgs.length; i++) {
				if (i > 0)
					buf.append(' ');
				buf.append(restOfArgs[i]);
			}
			Logging.getLogger().log(Level.SEVERE, "illegal arguments: " + buf.toString());
			error("illegal arguments: " + buf.toString(), true);
			System.exit(2);
		}
		
		// The one-shot actions run in the order list, reset, start; since each one exits, giving
		// several runs only the first.
		if (listImages) {
			try {
				EmulatorVM[] vms = ImageManager.getInstance().getAllVMs();
				if (vms.length > 0) {
					System.out.println("Available images:");
					for (EmulatorVM vm : vms) {
						System.out.println(vm.getName());
					}
				} else {
					System.out.println("No images available");
				}
			} catch (EmulatorException e) {
				Logging.getLogger().log(Level.SEVERE, "Emulator exception", e);
				error(e, false);
				System.exit(1);
			}
			System.exit(0);
		}
		
		if (resetImage != null) {
			try {
				EmulatorVM vm = ImageManager.getInstance().findImage(resetImage);
				
				// The exit stops the method before vm.reset could be called on null.
				if (vm == null) {
					error("Image " + resetImage + " not found", false);
					System.exit(1);
				}
				
				// A new reporter is created for each reset, so its dot state starts from zero.
				vm.reset(new ConsoleProgress());
			} catch (EmulatorException e) {
				Logging.getLogger().log(Level.SEVERE, "Emulator exception", e);
				error(e, false);
				System.exit(1);
			}
			System.exit(0);
		}
		
		if (startImage != null) {
			EmulatorVM vm = null;
			try {
				vm = ImageManager.getInstance().findImage(startImage);
				
				if (vm == null) {
					error("Image " + startImage + " not found", false);
					System.exit(1);
				}
				// A VM that is already running is refused before the application is built for it.
				if (vm.isRunning()) {
					error("The virtual machine \"" + vm.getName() + "\" is already in use", false);
					System.exit(1);
				}
				
				PalmEmulatorApp app = new PalmEmulatorApp(options);
				// Once startWithImage returns, the process exits with 0 instead of returning
				// options to main.
				app.startWithImage(vm);
			} catch (EmulatorException e) {
				Logging.getLogger().log(Level.SEVERE, "Emulator exception", e);
				error(e, false);
				System.exit(1);
			}
			System.exit(0);
		}
		
		// Reached only when no one-shot switch was given.
		return options;
	}

	
	
	
}
