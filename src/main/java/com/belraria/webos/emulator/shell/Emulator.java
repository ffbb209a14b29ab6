/*
 * Implements the emulator command: addParserOptions registers the flags, then parse reads them,
 * applies global settings, checks option combinations and runs one action, returning an exit code.
 * Actions are tried in a fixed order (list, delete, create, reset, start, stop, install, remove,
 * remove-all, configure) and the first one requested wins; with none requested, the GUI app
 * starts. The ImageManager built in the constructor is shared state that parse fills with folders
 * and resolutions before any action queries it. One EmulatorRequirements object carries the VBox
 * and novacom checks into every action and the GUI. Exit codes are 0 on success, 1 on emulator
 * errors and 2 on illegal arguments.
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
import com.belraria.osutil.FileUtil;
import com.belraria.webos.util.ResourceLoader;
import com.belraria.osutil.SubprogressReporter;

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
 * The Emulator command line implementation.
 */
public class Emulator extends Command {
	//**************************************************************************************************************
	// Fields
	//**************************************************************************************************************

    protected static final String USAGE_PATH = "emulator-usage.txt";

    /**
     * Matches WIDTHxHEIGHT with an optional xDEPTH, anchored at both ends, so "1024x768" fills
     * groups 1 and 2 and leaves group 4 null, while "1024x768x16" also puts "16" in group 4; the x
     * may be upper case.
     */
    protected static final Pattern RESOLUTION_PATTERN =
    	Pattern.compile("^([0-9]+)x([0-9]+)(x([0-9]+)){0,1}$", Pattern.CASE_INSENSITIVE);
    
    /**
     * Matches [proto:]devicePort:hostPort[[bind]][:name] followed by a literal "!" that parse
     * appends, so the "!" acts as the end anchor; group 2 is the protocol, 3 and 4 the ports, 5
     * the bracketed part and 7 the name, which may hold digits, letters, '-' and '_'.
     */
    protected static final Pattern PORTMAP_PATTERN =
    	Pattern.compile("^((tcp|udp):){0,1}([0-9]+):([0-9]+)(\\[.*\\]){0,1}(:([0-9\\-_a-z]+)){0,1}!", Pattern.CASE_INSENSITIVE);

	/**
	 * SDK information, used only to build the image manager in the constructor.
	 */
	protected SDKInfo sdk;

	/**
	 * VBox system handle shared with the manager, the requirements checker and version(); parse
	 * may change its settings-conversion mode and assumed version before any action runs.
	 */
	protected IVBoxSystem vbox;

	/**
	 * Holds image folders and resolutions; parse adds to it before running actions so that lookups
	 * see the command-line additions.
	 */
	protected ImageManager manager;


    /**
     * Registers and later reads the transport flags; created in addParserOptions on the same
     * parser.
     */
    protected TransportOptionsParser transportOptionsParser;
    
    /**
     * These Option handles stay null until addParserOptions runs, and parse reads their values
     * back from the parser.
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
    



	//**************************************************************************************************************
	// Constructors
	//**************************************************************************************************************

	public Emulator() {
		// SDK info and the VBox system are looked up once per command, so the manager and later
		// checks all work on the same system object.
		this.sdk = SDK.getInfo();

		this.vbox = VBox.getSystem();

        this.manager = new ImageManager(sdk, vbox);
	}

	

	//**************************************************************************************************************
	// Getters
	//**************************************************************************************************************

	@Override
    protected String getUsageText() {
		try {
			// Loads the usage resource next to this class and replaces each ${command} placeholder
			// with the invoked command name; an unreadable resource is logged and yields null.
			String usage = new ResourceLoader(Emulator.class).getResourceAsString(USAGE_PATH).trim();
			usage = usage.replaceAll("\\$\\{command\\}", getCommand());
			return usage;
		} catch (IOException ex) {
			getLogger().log(Level.SEVERE, "error reading usage", ex);
			return null;
		}
	}

	@Override
    protected void addParserOptions(CmdLineParser parser) {
		// Superclass options are registered first, then transport flags, then the emulator's own;
		// string options such as start take an image name and boolean ones are plain switches.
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
        // The --addportmap value is the mapping text matched by PORTMAP_PATTERN, and parse accepts
        // it only together with --configure.
        this.portMapOption = parser.addStringOption("addportmap");
        
        this.headlessOption = parser.addBooleanOption("headless");
        
        this.vrdpOption = parser.addBooleanOption("vrdp");
        
        // parse applies just one of the three conversion switches: convertSettings wins over
        // convertSettingsBackup, which wins over convertSettingsIgnore.
        this.vboxConvertSettingsOption = parser.addBooleanOption("convertSettings");
        
        this.vboxConvertSettingsBackupOption = parser.addBooleanOption("convertSettingsBackup");
        
        this.vboxConvertSettingsIgnoreOption = parser.addBooleanOption("convertSettingsIgnore");
     
	}

	@Override
    @SuppressWarnings("unchecked")
	public int parse(String[] args) throws OptionException {
		// The superclass handles common options; any value other than Integer.MIN_VALUE means it
		// already finished and its code is returned unchanged.
		int result = super.parse(args);
		
		if (result != Integer.MIN_VALUE) return result;

		Logger logger = getLogger();
		
		CmdLineParser parser = getParser();
		
		MessageConsole console = getConsole();

		NovacomChecker novacomChecker = null;
		
        // With no transport options a default novacom checker is used; options naming the novacom
        // protocol aim the checker at the given host and port; any other protocol leaves it null,
        // which later disables the novacom check.
        TransportOptions transportOptions = this.transportOptionsParser.parse();

        if (transportOptions != null) {
        	if ("novacom".equals(transportOptions.getProtocol())) {
        		novacomChecker = new NovacomChecker(transportOptions.getHost(), transportOptions.getPort());
        	}
        } else {
            novacomChecker = new NovacomChecker();
        }

        EmulatorOptions options = new EmulatorOptions();

        // Passing Boolean.FALSE as the default keeps these unboxing casts from seeing null when a
        // switch is absent.
        boolean vboxConvertSettings = (Boolean)parser.getOptionValue(this.vboxConvertSettingsOption, Boolean.FALSE);
        boolean vboxConvertSettingsBackup = (Boolean)parser.getOptionValue(this.vboxConvertSettingsBackupOption, Boolean.FALSE);
        boolean vboxConvertSettingsIgnore = (Boolean)parser.getOptionValue(this.vboxConvertSettingsIgnoreOption, Boolean.FALSE);
        // When none of the three switches is set, the VBox system keeps whatever conversion mode
        // it already has.
        if (vboxConvertSettings) {
        	this.vbox.setConvertSettings(IVBoxSystem.CONVERT_SAVE);
        	
        } else if (vboxConvertSettingsBackup) {
        	this.vbox.setConvertSettings(IVBoxSystem.CONVERT_BACKUP);
        	
        } else if (vboxConvertSettingsIgnore) {
        	this.vbox.setConvertSettings(IVBoxSystem.CONVERT_IGNORE);
        }
        
	options.vboxCheckDisabled = (Boolean)parser.getOptionValue(this.vboxCheckOption, Boolean.FALSE);
	// Skipping the check makes the VBox system assume LATEST_VERSION, and every action below then
	// skips requirements.checkVBox.
	if (options.vboxCheckDisabled) {
        	VBoxVersion assumedVersion = VBoxVersion.LATEST_VERSION;

	        vbox.assumeVersion(assumedVersion);
		logger.log(Level.WARNING, "warning: VirtualBox version check skipped -- assuming " + assumedVersion);
        }

        // Disabled when there is no checker (a non-novacom transport) or when --no-novacom-check
        // is given.
        options.novacomCheckDisabled = (novacomChecker == null) || (Boolean)parser.getOptionValue(this.novacomCheckOption, Boolean.FALSE);

        // One entry per --images-dir occurrence; each path is canonicalized and registered, and a
        // path that fails is logged and skipped without stopping the others.
        Vector<String> imagesDirList = parser.getOptionValues(this.imagesDirOption);
	for (int i = 0; i < imagesDirList.size(); i++) {
            String imagesDir = imagesDirList.get(i);

            try {
                imagesDir = FileUtil.getCanonicalPath(imagesDir, true);
                
                this.manager.addImagesFolder(imagesDir);
			} catch (IOException ex) {
				logger.log(Level.WARNING, "error: " + ex + " -- ignoring " + imagesDir);
			}
		}
        
		// Each --resolutions value may hold comma-separated sizes, e.g. "320x480,1024x768x16" adds
		// 320x480 at DEFAULT_COLOR_DEPTH and 1024x768 at depth 16. A size that fails the pattern,
		// or whose digits overflow int such as "99999999999x480", ends parsing with code 2, while
		// sizes earlier in the list stay added to the manager.
		Vector<String> resolutionList = parser.getOptionValues(this.resolutionsOption);
		for (int i = 0; i < resolutionList.size(); i++) {
			String resolutionStr = resolutionList.get(i);
			String[] resolutions = resolutionStr.split(",");
			for (String res : resolutions) {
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

        // Every action option is read up front so the combination rules below are checked before
        // anything runs.
        String createImage = (String)parser.getOptionValue(this.createImageOption, null);
        String deleteImage = (String)parser.getOptionValue(this.deleteImageOption, null);
        String resetImage = (String)parser.getOptionValue(this.resetImageOption, null);
        String startImage = (String)parser.getOptionValue(this.startImageOption, null);
        String stopImage = (String)parser.getOptionValue(this.stopImageOption, null);
        String installImage = (String)parser.getOptionValue(this.installImageOption, null);
        String removeImage = (String)parser.getOptionValue(this.removeImageOption, null);
        boolean removeAllImages = (Boolean)parser.getOptionValue(this.removeAllImagesOption, Boolean.FALSE);
        boolean listImages = (Boolean)parser.getOptionValue(this.listImagesOption, Boolean.FALSE);
        String configureImage = (String)parser.getOptionValue(this.configureImageOption, null);
        String portMapString = (String)parser.getOptionValue(this.portMapOption, null);
        // The port-map text is used only by the configure action, so giving it alone is rejected
        // with code 2.
        if (configureImage == null && portMapString != null) {
			console.error("illegal arguments: option --" + this.portMapOption.longForm() + " can only be used with --" + this.configureImageOption.longForm(), true, true);
			return 2;
        }

        boolean headless = (Boolean)parser.getOptionValue(this.headlessOption, Boolean.FALSE);
        // Headless mode applies only to starting a named image.
        if (headless && (startImage == null)) {
			console.error("illegal arguments: option --" + this.headlessOption.longForm() + " can only be used with --" + this.startImageOption.longForm(), true, true);
			return 2;
        }
        
        boolean vrdpEnabled = (Boolean)parser.getOptionValue(this.vrdpOption, Boolean.FALSE);
        // VRDP needs headless, and so, by the previous check, also --start.
        if (vrdpEnabled && !headless) {
			console.error("illegal arguments: option --" + this.vrdpOption.longForm() + " can only be used with --" + this.headlessOption.longForm(), true, true);
			return 2;
        }
        

        // Leftover non-option arguments are joined with single spaces, logged, reported, and end
        // parsing with code 2.
        String restOfArgs[] = parser.getRemainingArgs();
        if (restOfArgs.length > 0) {
        	StringBuilder buf = new StringBuilder();

        	for (int i = 0; i < restOfArgs.length; i++) {
        		if (i > 0) {
        			buf.append(' ');
        		}
        		
        		buf.append(restOfArgs[i]);
        	}
        	
        	logger.log(Level.SEVERE, "illegal arguments: " + buf.toString());
        	console.error("illegal arguments: " + buf.toString(), true, true);
        	return 2;
        }
        
        // Built after argument validation and shared by the actions and the GUI, so both run the
        // same VBox and novacom checks.
        EmulatorRequirements requirements = new EmulatorRequirements(this.vbox, novacomChecker);

        // Listing needs no VBox check; images are sorted with ImageComparator and each image's
        // resolutions with ResolutionComparator, and one VM name is printed per image and
        // resolution that passes the filter below.
        if (listImages) {
            try {
                EmulatorImage[] images = this.manager.getImages();
                Arrays.sort(images, new ImageComparator());
                
                if (images.length > 0) {
                	console.message("Available images:");
                	ResolutionComparator sorter = new ResolutionComparator();
                	for (EmulatorImage image : images) {
                		String imageName = image.getName();
                		// normalize the image name so its prefix can be matched below
                		imageName = imageName.replace("nova-cust-image-", "").replace("-", "").replace(" ", "").toUpperCase();
                		EmulatorResolution [] resolutions = image.getResolutions();
                		Arrays.sort(resolutions, sorter);
                		for (EmulatorResolution res : resolutions) {
                			// For example "nova-cust-image-sdk-3.0" normalizes to "SDK3.0". A
                			// resolution of the PRE3 size is listed only for names starting LOCAL,
                			// CAT or SDK22, and one of the TAB size only for names starting LOCAL,
                			// MAIN, DART, DUVAL, DUBO, DAIQ, SDK30 or SDK3.0.
                			if( (res.getWidth() == ImageManager.PRE3_WIDTH && res.getHeight() == ImageManager.PRE3_HEIGHT && (!(imageName.startsWith("LOCAL") || imageName.startsWith("CAT") || imageName.startsWith("SDK22"))))
                			        	|| 
                			   (res.getWidth() == ImageManager.TAB_WIDTH && res.getHeight() == ImageManager.TAB_HEIGHT && (!(imageName.startsWith("LOCAL") || imageName.startsWith("MAIN") || imageName.startsWith("DART") || imageName.startsWith("DUVAL") || imageName.startsWith("DUBO") || imageName.startsWith("DAIQ") || imageName.startsWith("SDK30") || imageName.startsWith("SDK3.0")))))
                				continue;
                			// Conversely, the DEFAULT and ALT sizes are hidden for names starting
                			// SDK30 or SDK3.0, so such an image lists only its other sizes.
                			if( (res.getWidth() == ImageManager.DEFAULT_WIDTH && res.getHeight() == ImageManager.DEFAULT_HEIGHT) || (res.getWidth() == ImageManager.ALT_WIDTH && res.getHeight() == ImageManager.ALT_HEIGHT)  )  {
                				if(imageName.startsWith("SDK30") || imageName.startsWith("SDK3.0")) {
                					continue;
                				}
                				
                			}
                			
                			// A null VM name is skipped rather than printed.
                			String name = EmulatorVM.getVMName(image, res);
                			if (name != null) {
                				console.message(name);
                			}
                		}
                	}
                } else {
                	console.message("No images available");
                }
                // Listing ends the command even when other actions were also requested.
                return 0;
            } catch (EmulatorException ex) {
				logger.log(Level.SEVERE, "Emulator exception", ex);
				console.error(ex, true, false);
				return 1;
            }
        }
        
        // delete, create, reset, start and configure each run the VBox check unless it is
        // disabled, then refuse with code 1 when the image is unknown or its VM is running.
        if (deleteImage != null) {
            try {
                if (!options.vboxCheckDisabled) {
                	requirements.checkVBox();
                }
                EmulatorVM vm = this.manager.findVM(deleteImage);
                if (vm == null) {
                    console.error("Image \"" + deleteImage + "\" not found", true, false);
					return 1;
                } else if (vm.isRunning()) {
                	console.error("The virtual machine \"" + vm.getName() + "\" is currently in use", true, false);
					return 1;
                }

				// Deletion progress is written to the console as it runs.
				vm.delete(new ConsoleProgress(console));

                return 0;
            } catch (EmulatorException ex) {
				logger.log(Level.SEVERE, "Emulator exception", ex);
				console.error(ex, true, false);
				return 1;
            }
        }
        
        if (createImage != null) {
            try {
                if (!options.vboxCheckDisabled) {
                	requirements.checkVBox();
                }
                EmulatorVM vm = this.manager.findVM(createImage);
                if (vm == null) {
                    console.error("Image \"" + createImage + "\" not found", true, false);
					return 1;
                } else if (vm.isRunning()) {
                	console.error("The virtual machine \"" + vm.getName() + "\" is currently in use", true, false);
					return 1;
                }

				vm.create(new ConsoleProgress(console));
				
				return 0;
            } catch (EmulatorException ex) {
				logger.log(Level.SEVERE, "Emulator exception", ex);
				console.error(ex, true, false);
				return 1;
            }
        }
        
        if (resetImage != null) {
            try {
                if (!options.vboxCheckDisabled) {
                	requirements.checkVBox();
                }
                EmulatorVM vm = manager.findVM(resetImage);
                if (vm == null) {
                    console.error("Image \"" + resetImage + "\" not found", true, false);
					return 1;
                } else if (vm.isRunning()) {
                	console.error("The virtual machine \"" + vm.getName() + "\" is currently in use", true, false);
					return 1;
                }

				// Reset deletes and then recreates the same VM object; if deletion throws, the
				// create step never runs and code 1 is returned.
				vm.delete(new ConsoleProgress(console));

				vm.create(new ConsoleProgress(console));
				
				return 0;
            } catch (EmulatorException ex) {
				logger.log(Level.SEVERE, "Emulator exception", ex);
				console.error(ex, true, false);
				return 1;
            }
        }
        
        if (startImage != null) {
        	EmulatorVM vm = null;
            try {
                if (!options.vboxCheckDisabled) {
                	requirements.checkVBox();
                }
                vm = this.manager.findVM(startImage);
                if (vm == null) {
                    console.error("Image \"" + startImage + "\" not found", true, false);
                    return 1;
                } else if (vm.isRunning()) {
                	console.error("The virtual machine \"" + vm.getName() + "\" is already in use", true, false);
					return 1;
                } else {
                	// A found, idle VM starts headless or in the GUI depending on --headless; code
                	// 0 follows once start returns without throwing.
                	start(console, options, headless, vrdpEnabled, requirements, vm);
                }
                return 0;
            } catch (EmulatorException ex) {
				logger.log(Level.SEVERE, "Emulator exception", ex);
				console.error(ex, true, false);
				return 1;
            }
        }
        
        if (stopImage != null) {
        	EmulatorVM vm = null;
            try {
                if (!options.vboxCheckDisabled) {
                	requirements.checkVBox();
                }
                vm = this.manager.findVM(stopImage);
                if (vm == null) {
                    console.error("Image \"" + stopImage + "\" not found", true, false);
					return 1;
                } else if (vm.isRunning()) {
						// Stopping an image whose VM is not running is not an error: nothing is
						// done and 0 is returned.
						vm.stop(new ConsoleProgress(console));
                }

                return 0;
            } catch (EmulatorException ex) {
				logger.log(Level.SEVERE, "Emulator exception", ex);
				console.error(ex, true, false);
				return 1;
            }
        }
        
        if (installImage != null) {
            try {
				// Install, remove and remove-all skip the VBox check and work only through the
				// manager.
				this.manager.installImage(new File(installImage), new ConsoleProgress(console));
				return 0;
            } catch (EmulatorException ex) {
				logger.log(Level.SEVERE, "Emulator exception", ex);
				console.error(ex, true, false);
				return 1;
            }
        }

        if (removeImage != null) {
            try {
                EmulatorImage image = this.manager.findImage(removeImage);
                if (image == null) {
                    console.error("Image \"" + removeImage + "\" not found", true, false);
					return 1;
                } else if (!this.manager.isRemovable(image)) {
                    console.error("Image \"" + removeImage + "\" is not removable", true, false);
					return 1;
                }

            	this.manager.removeImage(image, new ConsoleProgress(console));
            	
				return 0;
            } catch (EmulatorException ex) {
				logger.log(Level.SEVERE, "Emulator exception", ex);
				console.error(ex, true, false);
				return 1;
            }
        }

        if (removeAllImages) {
            try {
            	this.manager.removeAllImages(new ConsoleProgress(console));
                return 0;
            } catch (EmulatorException ex) {
				logger.log(Level.SEVERE, "Emulator exception", ex);
				console.error(ex, true, false);
				return 1;
            }
        }

        if (configureImage != null) {
        	EmulatorVM vm = null;
            try {
                if (!options.vboxCheckDisabled) {
                	requirements.checkVBox();
                }
                vm = this.manager.findVM(configureImage);
                if (vm == null) {
                    console.error("Image \"" + configureImage + "\" not found", true, false);
					return 1;
                } else if (vm.isRunning()) {
                	console.error("The virtual machine \"" + vm.getName() + "\" is in use", true, false);
					return 1;
                }

				// Configuring without a port map only confirms that the image exists and is idle,
				// then returns 0.
				if (portMapString == null) {
					return 0;
				}

				// force the regexp to always end in "!" so we can match it properly
				String map = portMapString.trim() + "!";
				// For example "udp:5858:5859:dbg" becomes "udp:5858:5859:dbg!", giving protocol
				// udp, device port 5858, host port 5859 and name "dbg"; "5858:5859" gets protocol
				// tcp.
				Matcher pmapMatcher = PORTMAP_PATTERN.matcher(map);
				if (pmapMatcher.find()) {
					// Ports too large for int throw NumberFormatException, which is reported as
					// illegal arguments with code 2.
					try {
						String protocol = pmapMatcher.group(2);
						if (protocol == null) {
							protocol = "tcp";
						}
						int devicePort = Integer.parseInt(pmapMatcher.group(3));
						int hostPort = Integer.parseInt(pmapMatcher.group(4));
						String bindAddress = pmapMatcher.group(5);
						String name  = pmapMatcher.group(7);
						if (name == null) {
							// Without a name one is built from the parts, e.g. "tcp_5858_5859".
							name = protocol+"_"+devicePort+"_"+hostPort;
						}
						vm.addPortMap(name, protocol, devicePort, hostPort);
						// TODO *BIND ADDRESS*
						return 0;
					} catch (NumberFormatException e) {
						console.error("illegal arguments: --" + this.portMapOption.longForm() + " " + portMapString, true, true);
						return 2;
					}
				} else {
					console.error("illegal arguments: --" + this.portMapOption.longForm() + " " + portMapString, true, true);
					return 2;
				}

            } catch (EmulatorException ex) {
				logger.log(Level.SEVERE, "Emulator exception", ex);
				console.error(ex, true, false);
				return 1;
            }
        }
        
        try {
        	// With no action option the GUI starts without a preselected image.
        	start(console, options, false, false, requirements, null);

        	return 0;
		} catch (EmulatorException ex) {
			logger.log(Level.SEVERE, "Emulator exception", ex);
			console.error(ex, true, false);
			return 1;
		}
	}

	@Override
	public void version() {
		// After the superclass version output, also reports the VBox version, telling a missing
		// installation apart from one whose version cannot be read.
		super.version();
		
    	try {
    		VBoxVersion version = this.vbox.getVersion();
    		
    		this.console.message("VirtualBox: " + version.toString());
    	} catch(VBoxNotFoundException ex) {
    		this.console.message("VirtualBox: not installed");
		} catch(VBoxException ex) {
			this.console.message("VirtualBox: unknown");
		}
	}

	//====================================================================
	// Protected interface
	//====================================================================

	protected void start(MessageConsole console, EmulatorOptions options, boolean headless, boolean vrdpEnabled, EmulatorRequirements requirements, EmulatorVM vm) throws EmulatorException {
    	// The headless path needs a non-null vm, and parse passes headless true only together with
    	// a found VM. Otherwise the GUI app runs with the manager, options and requirements,
    	// opening the given VM or none.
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

    protected void startHeadless(MessageConsole console, EmulatorOptions options, boolean vrdpEnabled, EmulatorRequirements requirements, EmulatorVM vm) throws EmulatorException {
    	// Progress runs to a total of 110 units; the preparation step gets an 80-unit share and
    	// the start step a 20-unit share.
    	ConsoleProgress progress = new ConsoleProgress(console);

		int total = 110;
        progress.begin("Starting Emulator...", total);
        try {
			// A missing VM is created, a running one is refused, and an existing idle one is
			// repaired before starting.
			if (!vm.exists()) {
				vm.create(new SubprogressReporter(progress, 80, true));
			} else if (vm.isRunning()) {
            	throw new EmulatorException("The virtual machine \"" + vm.getName() + "\" is already in use");
            } else {
				vm.repair(new SubprogressReporter(progress, 80, true));
			}

   			vm.startHeadless(vrdpEnabled, new SubprogressReporter(progress, 20, true));
        } finally {
        	// done sits in finally so the console progress is closed even when creation, repair or
        	// start throws.
        	progress.done();
        }
    }
}
