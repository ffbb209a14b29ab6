/*
 * Parses the emulator's command line, applies global settings to the VirtualBox system and the
 * image manager, then performs a single requested action and returns its exit code. The
 * constructor builds the shared SDK info, VirtualBox system and ImageManager. addParserOptions
 * registers every option, and parse later reads them back from the same parser. parse first sets
 * the settings conversion mode, the version-check mode, the image folders and the resolutions,
 * then rejects invalid option combinations. It then runs the first action it finds in a fixed
 * order: list, delete, create, reset, start, stop, install, remove, remove-all, configure, and
 * otherwise opens the UI; it returns 0 on success, 1 on an emulator error or missing image, and 2
 * on bad arguments.
 */
package com.belraria.webos.emulator.shell;

import com.belraria.vbox.IVBoxSystem;
import com.belraria.vbox.VBox;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxNotFoundException;
import com.belraria.vbox.VBoxVersion;
import com.belraria.webos.emulator.EmulatorException;
import com.belraria.webos.emulator.EmulatorImage;
import com.belraria.webos.emulator.EmulatorOptions;
import com.belraria.webos.emulator.EmulatorResolution;
import com.belraria.webos.emulator.EmulatorVM;
import com.belraria.webos.emulator.ImageManager;
import com.belraria.webos.emulator.ui.PalmEmulatorApp;
import com.belraria.webos.sdk.SDK;
import com.belraria.webos.sdk.SDKInfo;
import com.belraria.webos.shell.MessageConsole;
import com.belraria.webos.shell.TransportOptions;
import com.belraria.webos.shell.TransportOptionsParser;
import com.belraria.webos.util.FileUtil;
import com.belraria.webos.util.ResourceLoader;
import com.belraria.webos.util.progress.SubprogressReporter;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;
import jargs.gnu.CmdLineParser.OptionException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command-line entry point for the Palm Emulator.
 */
public class Emulator extends Command
{
	/**
	 * Loaded as a resource relative to Emulator by getUsageText, which also replaces each
	 * ${command} placeholder with the command name.
	 */
	protected static final String USAGE_PATH = "emulator-usage.txt";
	/**
	 * Anchored at both ends, so a whole token must match: "320x480x16" gives width 320 in group 1,
	 * height 480 in group 2 and depth 16 in group 4, while "320x480" leaves group 4 null and parse
	 * uses the default depth.
	 */
	protected static final Pattern RESOLUTION_PATTERN = Pattern.compile("^([0-9]+)x([0-9]+)(x([0-9]+))?$", Pattern.CASE_INSENSITIVE);
	/**
	 * Matches an optional "tcp:" or "udp:", then the device port, the host port, an optional
	 * bracketed part and an optional ":name", followed by a literal '!'; parse appends that '!' to
	 * the user's text. For example, "udp:5858:5859:dbg!" gives protocol udp in group 2, 5858 in
	 * group 3, 5859 in group 4 and the name dbg in group 7.
	 */
	protected static final Pattern PORTMAP_PATTERN = Pattern.compile("^((tcp|udp):)?([0-9]+):([0-9]+)(\\[.*\\])?(:([0-9\\-_a-z]+))?!", Pattern.CASE_INSENSITIVE);
	/**
	 * The constructor builds the manager from sdk and vbox, and parse adds image folders and
	 * resolutions to it before any action uses it.
	 */
	protected SDKInfo sdk;
	protected IVBoxSystem vbox;
	protected ImageManager manager;
	/**
	 * Created in addParserOptions with the same parser, so that method must run before parse reads
	 * transport options.
	 */
	protected TransportOptionsParser transportOptionsParser;
	/**
	 * Every Option field is assigned in addParserOptions and read back in parse; boolean options
	 * that were not given read as FALSE through the defaults passed to getOptionValue.
	 */
	protected Option vboxCheckOption;
	protected Option novacomCheckOption;
	protected Option imagesDirOption;
	protected Option listImagesOption;
	protected Option startImageOption;
	protected Option stopImageOption;
	protected Option createImageOption;
    protected Option deleteImageOption;
	protected Option resetImageOption;
    protected Option installImageOption;
    protected Option removeImageOption;
    protected Option removeAllImagesOption;
	protected Option resolutionsOption;
	protected Option configureImageOption;
	protected Option portMapOption;
	protected Option headlessOption;
	protected Option vrdpOption;
	protected Option vboxConvertSettingsOption;
	protected Option vboxConvertSettingsBackupOption;
	protected Option vboxConvertSettingsIgnoreOption;
	
	public Emulator() {
		super();
		// SDK info and the VirtualBox system are fetched once per command instance and shared by
		// every action.
		this.sdk = SDK.getInfo();
		this.vbox = VBox.getSystem();
		this.manager = new ImageManager(sdk, vbox);
	}
	
	@Override
    protected String getUsageText() {
		// On a read failure the error is logged and null is returned instead of usage text.
		try {
			ResourceLoader resourceLoader = new ResourceLoader(Emulator.class);
			String usage = resourceLoader.getResourceAsString(USAGE_PATH);
			usage = usage.trim();
			usage = usage.replaceAll("\\$\\{command\\}", getCommand());
			return usage;
        } catch (IOException e) {
			getLogger().log(Level.SEVERE, "error reading usage", e);
			return null;
        }
	}
	
	@Override
	protected void addParserOptions(CmdLineParser parser) {
		// Base-class options are registered first, and the transport options are attached to the
		// same parser before the emulator options.
		super.addParserOptions(parser);
		this.transportOptionsParser = new TransportOptionsParser(parser);
		this.vboxCheckOption = parser.addBooleanOption("no-vbox-check");
		this.novacomCheckOption = parser.addBooleanOption("no-novacom-check");
		this.imagesDirOption = parser.addStringOption("images-dir");
		this.listImagesOption = parser.addBooleanOption("list");
		this.startImageOption = parser.addStringOption("start");
		this.stopImageOption = parser.addStringOption("stop");
		this.createImageOption = parser.addStringOption("create");
        this.deleteImageOption = parser.addStringOption("delete");
		this.resetImageOption = parser.addStringOption("reset");
		this.installImageOption = parser.addStringOption("install");
		this.removeImageOption = parser.addStringOption("remove");
		this.removeAllImagesOption = parser.addBooleanOption("remove-all");
		this.resolutionsOption = parser.addStringOption("resolutions");
		this.configureImageOption = parser.addStringOption("configure");
		this.portMapOption = parser.addStringOption("addportmap");
		this.headlessOption = parser.addBooleanOption("headless");
		this.vrdpOption = parser.addBooleanOption("vrdp");
		this.vboxConvertSettingsOption = parser.addBooleanOption("convertSettings");
		this.vboxConvertSettingsBackupOption = parser.addBooleanOption("convertSettingsBackup");
		this.vboxConvertSettingsIgnoreOption = parser.addBooleanOption("convertSettingsIgnore");
	}
	
	@Override
    public int parse(String[] args) throws OptionException {
		// The base class handles its own options first; any result other than Integer.MIN_VALUE is
		// returned unchanged.
		int result = super.parse(args);
		// Integer.MIN_VALUE from the base class means parsing should continue here
		if (result != Integer.MIN_VALUE) {
			return result;
		}
		Logger logger = getLogger();
		CmdLineParser parser = getParser();
		MessageConsole console = getConsole();
		NovacomChecker novacomChecker = null;
		// A null result means no transport options were given, and the default novacom checker is
		// used; with transport options, a checker is only built from their host and port in the
		// novacom branch, so otherwise it stays null and the novacom check is later disabled.
		TransportOptions transportOptions = transportOptionsParser.parse();
		if (transportOptions != null) {
			if (transportOptions.getProtocol() == "novacom") {
				novacomChecker = new NovacomChecker(transportOptions.getHost(), transportOptions.getPort());
			}
		} else {
			novacomChecker = new NovacomChecker();
		}
		
		EmulatorOptions options = new EmulatorOptions();
		
		boolean vboxConvertSettings = ((Boolean)parser.getOptionValue(this.vboxConvertSettingsOption, Boolean.FALSE)).booleanValue();
		boolean vboxConvertSettingsBackup = ((Boolean)parser.getOptionValue(this.vboxConvertSettingsBackupOption, Boolean.FALSE)).booleanValue();
		boolean vboxConvertSettingsIgnore = ((Boolean)parser.getOptionValue(this.vboxConvertSettingsIgnoreOption, Boolean.FALSE)).booleanValue();
		// At most one conversion mode is set, with save taking precedence over backup and backup
		// over ignore; with none of the three flags the VirtualBox default is left alone.
		if (vboxConvertSettings) {
			this.vbox.setConvertSettings(IVBoxSystem.CONVERT_SAVE);
		} else if (vboxConvertSettingsBackup) {
			this.vbox.setConvertSettings(IVBoxSystem.CONVERT_BACKUP);
		} else if (vboxConvertSettingsIgnore) {
			this.vbox.setConvertSettings(IVBoxSystem.CONVERT_IGNORE);
		}

		options.vboxCheckDisabled = ((Boolean)parser.getOptionValue(this.vboxCheckOption, Boolean.FALSE)).booleanValue();
		// Skipping the check makes vbox assume the latest known version, and every action below
		// then also skips requirements.checkVBox.
		if (options.vboxCheckDisabled) {
			VBoxVersion assumedVersion = VBoxVersion.LATEST_VERSION;
			this.vbox.assumeVersion(assumedVersion);
			logger.log(Level.WARNING, "warning: VirtualBox version check skipped -- assuming " + assumedVersion);
		}
		// The novacom check counts as disabled when no checker exists or when the user asks for
		// it.
		options.novacomCheckDisabled = novacomChecker == null || ((Boolean)parser.getOptionValue(this.novacomCheckOption, Boolean.FALSE)).booleanValue();
		
		// Every --images-dir occurrence is canonicalized and added; a directory that fails with
		// IOException is logged and skipped, and parsing continues.
		Vector<String> imagesDirList = parser.getOptionValues(this.imagesDirOption);
		for (int i = 0; i < imagesDirList.size(); i ++) {
			String imagesDir = imagesDirList.get(i);
			try {
				imagesDir = FileUtil.getCanonicalPath(imagesDir, true);
				this.manager.addImagesFolder(imagesDir);
			} catch (IOException e) {
				logger.log(Level.WARNING, "error: " + e + " -- ignoring " + imagesDir);
			}
		}

		// Each --resolutions value is split on commas. For example, "320x480,480x800x32" adds
		// 320x480 at DEFAULT_COLOR_DEPTH and 480x800 at depth 32. The first bad token returns 2,
		// but resolutions added before it remain in the manager.
		Vector<String> resolutionList = parser.getOptionValues(this.resolutionsOption);
		for (int i = 0; i < resolutionList.size(); i ++) {
			String resolutionStr = resolutionList.get(i);
			String[] resolutions = resolutionStr.split(",");
			for (String res: resolutions) {
				try {
					Matcher resMatcher = RESOLUTION_PATTERN.matcher(res);
					if (resMatcher.find()) {
						int width = Integer.parseInt(resMatcher.group(1));
						int height = Integer.parseInt(resMatcher.group(2));
						int depth = ImageManager.DEFAULT_COLOR_DEPTH;
						String optRes = resMatcher.group(4);
						if (optRes != null) {
							depth = Integer.parseInt(optRes);
						}
						this.manager.addResolution(new EmulatorResolution(width, height, depth));
					} else {
						console.error("illegal arguments: --" + this.resolutionsOption.longForm() + " " + resolutionStr, true, true);
						return 2;
					}
				} catch (NumberFormatException e) {
					console.error("illegal arguments: --" + this.resolutionsOption.longForm() + " " + resolutionStr, true, true);
					return 2;
				}
			}
		}
					
		// All action options are read up front, but only one action runs; the order of the
		// if-blocks below decides which one wins when several are given.
		String createImage = (String)parser.getOptionValue(this.createImageOption, null);
        String deleteImage = (String)parser.getOptionValue(this.deleteImageOption, null);
		String resetImage = (String)parser.getOptionValue(this.resetImageOption, null);
		String startImage = (String)parser.getOptionValue(this.startImageOption, null);
		String stopImage = (String)parser.getOptionValue(this.stopImageOption, null);
		String installImage = (String)parser.getOptionValue(this.installImageOption, null);
		String removeImage = (String)parser.getOptionValue(this.removeImageOption, null);
		boolean removeAllImages = ((Boolean)parser.getOptionValue(this.removeAllImagesOption, Boolean.FALSE)).booleanValue();
		boolean listImages = ((Boolean)parser.getOptionValue(this.listImagesOption, Boolean.FALSE)).booleanValue();
		String configureImage = (String)parser.getOptionValue(this.configureImageOption, null);
		String portMapString = (String)parser.getOptionValue(this.portMapOption, null);
		// These three checks chain together: --addportmap needs --configure, --headless needs
		// --start, and --vrdp needs --headless, so --vrdp also implies --start.
		if (configureImage == null && portMapString != null) {
			console.error("illegal arguments: option --" + this.portMapOption.longForm() + " can only be used with --" + this.configureImageOption.longForm(), true, true);
			return 2;
		}
		boolean headless = ((Boolean)parser.getOptionValue(this.headlessOption, Boolean.FALSE)).booleanValue();
		if (headless && startImage == null) {
			console.error("illegal arguments: option --" + this.headlessOption.longForm() + " can only be used with --" + this.startImageOption.longForm(), true, true);
			return 2;
		}
		boolean vrdpEnabled = ((Boolean)parser.getOptionValue(this.vrdpOption, Boolean.FALSE)).booleanValue();
		if (vrdpEnabled && ! headless) {
			console.error("illegal arguments: option --" + this.vrdpOption.longForm() + " can only be used with --" + this.headlessOption.longForm(), true, true);
			return 2;
		}

		// Any leftover positional arguments are logged, shown and rejected with exit code 2.
		String[] restOfArgs = parser.getRemainingArgs();
		if (restOfArgs.length > 0) {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < restOfArgs.length; i ++) {
			    if (i > 0) {
			        buf.append(' ');
			    }
			    buf.append(restOfArgs[i]);
			}
			logger.log(Level.SEVERE, "illegal arguments: " + buf.toString());
			console.error("illegal arguments: " + buf.toString(), true, true);
			return 2;
		}

		// One requirements object is shared by the VirtualBox checks below and by start, which
		// passes it on to the UI or to headless startup.
		EmulatorRequirements requirements = new EmulatorRequirements(this.vbox, novacomChecker);

		// Listing does not check VirtualBox. Images are sorted, each image's resolutions are
		// sorted, and every non-null VM name is printed. An empty list still returns 0.
		if (listImages) {
			try {
				EmulatorImage[] images = this.manager.getImages();
				Arrays.sort(images, new ImageComparator());
				if (images.length > 0) {
					console.message("Available images:");
					ResolutionComparator sorter = new ResolutionComparator();
					for (EmulatorImage image: images) {
						EmulatorResolution[] resolutions = image.getResolutions();
						Arrays.sort(resolutions, sorter);
						for (EmulatorResolution res: resolutions) {
							String name = EmulatorVM.getVMName(image, res); 
							if (name != null) {
								console.message(name);
							}
						}
					}
				} else {
					console.message("No images available");
				}
				return 0;
			} catch (EmulatorException e) {
				logger.log(Level.SEVERE, "Emulator exception", e);
				console.error(e, true, false);
				return 1;
			}
		}
		
        // Deleting checks VirtualBox unless disabled, then refuses an unknown image or a VM that
        // is currently running.
        if (deleteImage != null) {
            try {
                if (! options.vboxCheckDisabled) {
                    requirements.checkVBox();
                }
                EmulatorVM vm = this.manager.findVM(deleteImage);
                if (vm == null) {
                    console.error("Image \"" + deleteImage + "\" not found", true, false);
                    return 1;
                }
                if (vm.isRunning()) {
                    console.error("The virtual machine \"" + vm.getName() + "\" is currently in use", true, false);
                    return 1;
                }
                vm.delete(new ConsoleProgress(console));
                return 0;
            } catch (EmulatorException e) {
                logger.log(Level.SEVERE, "Emulator exception", e);
                console.error(e, true, false);
                return 1;
            }
		}
		
		if (createImage != null) {
			try {
				if (! options.vboxCheckDisabled) {
					requirements.checkVBox();
				}
				EmulatorVM vm = this.manager.findVM(createImage);
				if (vm == null) {
					console.error("Image \"" + createImage + "\" not found", true, false);
					return 1;
				}
				if (vm.isRunning()) {
					console.error("The virtual machine \"" + vm.getName() + "\" is currently in use", true, false);
					return 1;
				}
				vm.create(new ConsoleProgress(console));
				return 0;
			} catch (EmulatorException e) {
				logger.log(Level.SEVERE, "Emulator exception", e);
				console.error(e, true, false);
				return 1;
			}
		}
		
		// Reset deletes and then recreates the VM, and each step prints its own progress line.
		if (resetImage != null) {
			try {
				if (!options.vboxCheckDisabled) {
					requirements.checkVBox();
				}
				EmulatorVM vm = this.manager.findVM(resetImage);
				if (vm == null) {
					console.error("Image \"" + resetImage + "\" not found", true, false);
					return 1;
				}
				if (vm.isRunning()) {
					console.error("The virtual machine \"" + vm.getName() + "\" is currently in use", true, false);
					return 1;
				}
				vm.delete(new ConsoleProgress(console));
				vm.create(new ConsoleProgress(console));
				return 0;
			} catch (EmulatorException e) {
				logger.log(Level.SEVERE, "Emulator exception", e);
				console.error(e, true, false);
				return 1;
			}
		}
		
		// Start refuses a running VM; start then chooses the headless or the UI path, with vrdp
		// only possible in headless mode.
		if (startImage != null) {
			EmulatorVM vm = null;
			try {
				if (! options.vboxCheckDisabled) {
					requirements.checkVBox();
				}
				vm = this.manager.findVM(startImage);
				if (vm == null) {
					console.error("Image \"" + startImage + "\" not found", true, false);
					return 1;
				}
				if (vm.isRunning()) {
					console.error("The virtual machine \"" + vm.getName() + "\" is already in use", true, false);
					return 1;
				}
				start(console, options, headless, vrdpEnabled, requirements, vm);
				return 0;
			} catch (EmulatorException e) {
				logger.log(Level.SEVERE, "Emulator exception", e);
				console.error(e, true, false);
				return 1;
			}
		}
		
		if (stopImage != null) {
			EmulatorVM vm = null;
			try {
				if (! options.vboxCheckDisabled) {
					requirements.checkVBox();
				}
				vm = this.manager.findVM(stopImage);
				if (vm == null) {
					console.error("Image \"" + stopImage + "\" not found", true, false);
					return 1;
				}
				// Stopping a VM that is not running is treated as success and does nothing.
				if (! vm.isRunning()) {
					return 0;
				}
				vm.stop(new ConsoleProgress(console));
				return 0;
			} catch (EmulatorException e) {
				logger.log(Level.SEVERE, "Emulator exception", e);
				console.error(e, true, false);
				return 1;
			}
		}
				
		// Installing does not check VirtualBox; the path is passed to the manager as given.
		if (installImage != null) {
			try {
				this.manager.installImage(new File(installImage), new ConsoleProgress(console));
				return 0;
			} catch (EmulatorException e) {
				logger.log(Level.SEVERE, "Emulator exception", e);
				console.error(e, true, false);
				return 1;
			}
		}

        if (removeImage != null) {
            try {
                // Removal works on images rather than VMs, looked up with findImage, and goes
                // ahead only if the manager reports the image as removable.
                EmulatorImage image = this.manager.findImage(removeImage);
                if (image == null) {
                    console.error("Image \"" + removeImage + "\" not found", true, false);
                    return 1;
                }
                if (! this.manager.isRemovable(image)) {
                    console.error("Image \"" + removeImage + "\" is not removable", true, false);
                    return 1;
                }
                this.manager.removeImage(image, new ConsoleProgress(console));
                return 0;
            } catch (EmulatorException e) {
                logger.log(Level.SEVERE, "Emulator exception", e);
                console.error(e, true, false);
                return 1;
            }
		}

        if (removeAllImages) {
            try {
                this.manager.removeAllImages(new ConsoleProgress(console));
                return 0;
            } catch (EmulatorException e) {
                logger.log(Level.SEVERE, "Emulator exception", e);
                console.error(e, true, false);
                return 1;
            }
        }
        
        if (configureImage != null) {
        	EmulatorVM vm = null;
        	try {
        		if (! options.vboxCheckDisabled) {
        			requirements.checkVBox();
        		}
        		vm = this.manager.findVM(configureImage);
        		if (vm == null) {
        			console.error("Image \"" + configureImage + "\" not found", true, false);
        			return 1;
        		}
        		if (vm.isRunning()) {
        			console.error("The virtual machine \"" + vm.getName() + "\" is in use", true, false);
        			return 1;
        		}
        		// Without a port map, configure only confirms that the VM exists and is not
        		// running, then returns 0.
        		if (portMapString == null) {
        			return 0;
        		}
        		// the trailing "!" marks the end of the port map for the pattern
        		String map = portMapString.trim() + "!";
				Matcher pmapMatcher = PORTMAP_PATTERN.matcher(map);
				if (pmapMatcher.find()) {
					try {
						// The protocol defaults to tcp when no prefix is given.
						String protocol = pmapMatcher.group(2);
						if (protocol == null) {
							protocol = "tcp";
						}
						int devicePort = Integer.parseInt(pmapMatcher.group(3));
						int hostPort = Integer.parseInt(pmapMatcher.group(4));
						pmapMatcher.group(5);
						// Without an explicit name, one is built from the parts: "8080:80" becomes
						// "tcp_8080_80", with device port 8080 and host port 80.
						String name = pmapMatcher.group(7);
						if (name == null) {
							name = protocol + "_" + devicePort + "_" + hostPort;
						}
						vm.addPortMap(name, protocol, devicePort, hostPort);
						return 0;
					} catch (NumberFormatException e) {
						console.error("illegal arguments: --" + this.portMapOption.longForm() + " " + portMapString, true, true);
						return 2;
					}
			    } else {
					console.error("illegal arguments: --" + this.portMapOption.longForm() + " " + portMapString, true, true);
					return 2;
			    }
        	} catch (EmulatorException e) {
        		logger.log(Level.SEVERE, "Emulator exception", e);
        		console.error(e, true, false);
        		return 1;
        	}
        }

		try {
			// When no action option is given, the UI opens without a preselected VM.
			start(console, options, false, false, requirements, null);
			return 0;
		} catch (EmulatorException e) {
			logger.log(Level.SEVERE, "Emulator exception", e);
			console.error(e, true, false);
			return 1;
		}
	}
	
	@Override
	public void version() {
		// After the base version output, the VirtualBox version is printed; a missing installation
		// and any other VirtualBox error are reported differently.
		super.version();
		try {
			VBoxVersion version = this.vbox.getVersion();
			console.message("VirtualBox: " + version.toString());
		} catch (VBoxNotFoundException e) {
			console.message("VirtualBox: not installed");
		} catch (VBoxException e) {
			console.message("VirtualBox: unknown");
		}
	}
	
	/**
	 * With headless set, the VM is started without the UI. Otherwise the UI app opens either on
	 * the given VM or, when vm is null, without one.
	 */
	protected void start(MessageConsole console, EmulatorOptions options, boolean headless, boolean vrdpEnabled, EmulatorRequirements requirements, EmulatorVM vm) throws EmulatorException {
		if (headless) {
			startHeadless(console, options, vrdpEnabled, requirements, vm);
		} else {
			PalmEmulatorApp app = new PalmEmulatorApp(this.manager, options, requirements);
			if (vm != null) {
				app.startWithImage(vm);
			} else {
				app.start();
			}
		}		
	}

	/**
	 * Only reached with headless true, which parse passes only from the --start branch, where vm
	 * has already been found non-null.
	 */
	protected void startHeadless(MessageConsole console, EmulatorOptions options, boolean vrdpEnabled, EmulatorRequirements requirements, EmulatorVM vm) throws EmulatorException {
		ConsoleProgress progress = new ConsoleProgress(console);
		// The progress total is 110: the create or repair step gets a sub-reporter with 80, and
		// the headless start gets one with 20.
		int total = 100 + 10;
		progress.begin("Starting Emulator...", total);
		try {
			// A missing VM is created; an existing one is refused if running and otherwise
			// repaired before it is started.
			if (! vm.exists()) {
				vm.create(new SubprogressReporter(progress, 80, true));
			} else {
				if (vm.isRunning()) {
					throw new EmulatorException("The virtual machine \"" + vm.getName() + "\" is already in use");
				}
				vm.repair(new SubprogressReporter(progress, 80, true));
			}
			vm.startHeadless(vrdpEnabled, new SubprogressReporter(progress, 20, true));
		} finally {
			// done runs even when a step throws, so ConsoleProgress still completes its dots and
			// prints " done" on the console line.
			progress.done();
		}
	}

}
