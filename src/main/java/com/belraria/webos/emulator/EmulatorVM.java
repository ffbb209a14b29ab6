/*
 * Wraps one named virtual machine in the vbox system as an emulator. create builds it from an
 * EmulatorImage: it copies the bootloader ISO and disk image into the hard-disk folder, records
 * their paths and image details as palm.emulator extra data, and applies machine, video, audio,
 * network, storage and port-forwarding settings. start, startHeadless, stop, repair and delete all
 * act on the vm field. That field stays null until create succeeds or a VM is passed to the
 * constructor, and delete or a failed create sets it back to null. Before each start, the six
 * recognized port maps are moved to the first free host port in their ranges. Most settings calls
 * branch on the vbox version and use older single-key modify calls below VERSION31.
 */
package com.belraria.webos.emulator;

import com.belraria.osutil.OSUtil;
import com.belraria.vbox.CustomVideoMode;
import com.belraria.vbox.IVBoxSystem;
import com.belraria.vbox.IVBoxVM;
import com.belraria.vbox.PortMap;
import com.belraria.vbox.StorageController;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxVersion;
import com.belraria.webos.sdk.SDKInfo;
import com.belraria.osutil.FileUtil;
import com.belraria.osutil.NullProgress;
import com.belraria.osutil.ProgressReporter;
import com.belraria.osutil.SubprogressReporter;
import com.belraria.osutil.TimedProgressReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EmulatorVM {
	
	// extra data 'namespace'
	private static final String PALM_PREFIX = "palm.emulator";
	
	// extra data keys
	static final String EXTRA_DATA_VERSION = PALM_PREFIX + ".version";
	/**
	 * These keys, with the version key above, are written once by writePalmInfo.
	 * detachAndRemoveDisks and repair return early when the version key is absent, so a VM lacking
	 * it is never cleaned up or repaired by this class.
	 */
	static final String EXTRA_DATA_CREATED = PALM_PREFIX + ".created";
	static final String EXTRA_DATA_IMAGE_NAME = PALM_PREFIX + ".image.name";
	static final String EXTRA_DATA_IMAGE_SCREEN = PALM_PREFIX + ".image.screen";
	static final String EXTRA_DATA_IMAGE_LOCATION = PALM_PREFIX + ".image.location";
	/**
	 * Absolute paths of the copied disk and ISO; detachAndRemoveDisks closes and deletes the files
	 * named here.
	 */
	static final String EXTRA_DATA_VMDK = PALM_PREFIX + ".vmdk";
	static final String EXTRA_DATA_ISO = PALM_PREFIX + ".iso";
	
	// port mappings
	
	// public ls2
	private static final String LS2_PUBLIC_PORTMAP = PALM_PREFIX + ".ls2.public";
	/**
	 * Each port map pairs a fixed guest port with a host port; create uses the host default, and
	 * updatePortMap later searches the host range.
	 */
	private static final int DEVICE_LS2_PUBLIC_PORT = 4411;
	private static final int HOST_LS2_PUBLIC_PORT_DEFAULT = 5511;
	/**
	 * Ranges are inclusive {lower, upper} pairs scanned in order by getNextPort. This one holds
	 * only the default, so if 5511 is busy no other port is tried and the map is left unchanged.
	 */
	private static final int[][] HOST_LS2_PUBLIC_PORT_RANGE = new int[][] {
		{ HOST_LS2_PUBLIC_PORT_DEFAULT, HOST_LS2_PUBLIC_PORT_DEFAULT },
	};
	
	// private ls2
	private static final String LS2_PRIVATE_PORTMAP = PALM_PREFIX + ".ls2.private";
	private static final int DEVICE_LS2_PRIVATE_PORT = 4412;
	private static final int HOST_LS2_PRIVATE_PORT_DEFAULT = 5512;
	private static final int[][] HOST_LS2_PRIVATE_PORT_RANGE = new int[][] {
		{ HOST_LS2_PRIVATE_PORT_DEFAULT, HOST_LS2_PRIVATE_PORT_DEFAULT },
	};
	
	// ssh
	private static final String SSH_PORTMAP = PALM_PREFIX + ".ssh";
	private static final int DEVICE_SSH_PORT = 22;
	private static final int HOST_SSH_PORT_DEFAULT = 5522;
	/**
	 * Example: if 5522 and 5523 accept local connections, getNextPort returns 5524 for the ssh
	 * map.
	 */
	private static final int[][] HOST_SSH_PORT_RANGE = new int[][] {
		{ HOST_SSH_PORT_DEFAULT, 5579 },
	};
	
	// hostmode
	private static final String HOSTMODE_PORTMAP = PALM_PREFIX + ".hostmode";
	private static final int DEVICE_HOSTMODE_PORT = 8080;
	private static final int HOST_HOSTMODE_PORT_DEFAULT = 5580;
	private static final int[][] HOST_HOSTMODE_PORT_RANGE = new int[][] {
		{ HOST_HOSTMODE_PORT_DEFAULT, 5599 },
	};
	
	// debugger
	private static final String DEBUGGER_PORTMAP = PALM_PREFIX + ".debugger";
	private static final int DEVICE_DEBUGGER_PORT = 5858;
	/**
	 * Here the host default equals the guest port, unlike the 55xx host ports used for the maps
	 * above.
	 */
	private static final int HOST_DEBUGGER_PORT_DEFAULT = 5858;
	private static final int[][] HOST_DEBUGGER_PORT_RANGE = new int[][] {
		{ HOST_DEBUGGER_PORT_DEFAULT, 5899 },
	};
	
	// inspector
	private static final String INSPECTOR_PORTMAP = PALM_PREFIX + ".inspector";
	private static final int DEVICE_INSPECTOR_PORT = 9991;
	private static final int HOST_INSPECTOR_PORT_DEFAULT = 9991;
	private static final int[][] HOST_INSPECTOR_PORT_RANGE = new int[][] {
		{ HOST_INSPECTOR_PORT_DEFAULT, 9999 },
	};
	
	/**
	 * Classpath resource holding a zip from which copyGrub extracts the entry named by GRUB_ISO.
	 */
	private static final String GRUB_ISO_ZIP = "/com/belraria/webos/emulator/grub.iso.zip";
	private static final String GRUB_ISO = "grub.iso";
	
	private static final String VM_NAME_FORMAT = "%s (%dx%d)";

	/**
	 * Builds the name from VM_NAME_FORMAT with width first, so a 320 by 480 resolution gives "name
	 * (320x480)" and the swapped resolution gives a different name.
	 */
	public static String getVMName(EmulatorImage image, EmulatorResolution resolution) {
		String name = image.getName();
		int w = resolution.getWidth();
		int h = resolution.getHeight();
		
		return String.format(VM_NAME_FORMAT, name, w, h);
	}
	
	/**
	 * default constructor
	 */
	private EmulatorVM() {}

	/**
	 * Emulator constructor
	 * @param sdk
	 * @param vbox
	 * @param name
	 * @param image
	 * @param resolution
	 * @param vm (may be null)
	 */
	protected EmulatorVM(SDKInfo sdk, IVBoxSystem vbox, String name, EmulatorImage image, EmulatorResolution resolution, IVBoxVM vm) {
		// A null vm means the machine has not been created yet; exists() and each lifecycle method
		// check this field.
		this.sdk = sdk;
		this.vbox = vbox;
		this.name = name;
		this.image = image;
		this.resolution = resolution;
		this.vm = vm;
	}
	
	public String getName() {
		return name;
	}
	
	public int getScreenWidth() {
		return resolution.getWidth();
	}
	
	public int getScreenHeight() {
		return resolution.getHeight();
	}
	
	/**
	 * Reflects only the cached vm field and does not query the vbox system, so a VM removed
	 * elsewhere still reports true here.
	 */
	public boolean exists() throws EmulatorException {
		return (vm != null);
	}
	
	/**
	 * Refreshes the VM before reading its state; any state other than poweroff, saved or aborted
	 * counts as running.
	 */
	public boolean isRunning() throws EmulatorException {
		if (vm == null) {
			return false;
		}
		
		try {
		  vm.refresh();
			String state = vm.getState();
			boolean offState = (state.equalsIgnoreCase("poweroff") || state.equalsIgnoreCase("saved") || state.equalsIgnoreCase("aborted"));
			return !offState;
		} catch (VBoxException e) {
			throw new EmulatorException(e);
		}
	}
	
	/**
	 * Adds a map under any name; only the six palm.emulator names are later reassigned by
	 * updatePortMap on start.
	 */
	public void addPortMap(String name, String protocol, int device, int host) throws EmulatorException {
		if (vm == null) {
			throw new EmulatorException("VM does not exist");
		}
		
		try {
			vm.addPortMap(new PortMap(name, protocol, device, host));
		} catch (VBoxException e) {
			throw new EmulatorException(e);
		}
	}
	
	/**
	 * Of the 100 units begun here, sub-reporters take 10 for the create timer, 10 for grub, 60 for
	 * the disk clone and 10 for the settings timer; the grub share is skipped when the image needs
	 * no ISO. Any failure rolls back the VM registration, disks and copied files in the finally
	 * block.
	 */
	public void create(ProgressReporter progress) throws EmulatorException {
		if (progress == null) {
			progress = new NullProgress();
		}
		
		// Refuses to run when a VM is already held, since createVM below would overwrite the vm
		// field.
		if (vm != null) {
			throw new EmulatorException("VM already exists");
		}
		
		progress.begin("Creating Virtual Machine...", 100);
		
		File destImageFile = null;
		File destIsoFile = null;
		boolean success = false;
		try {
			// check for vm with same name
			try {
				// The name is checked before createVM, so an existing machine is never touched.
				// This exception is thrown inside the try, so the finally block runs, but with vm
				// still null only the null file checks happen.
				IVBoxVM oldVM = vbox.findVM(name);
				if (oldVM != null) {
					throw new EmulatorException("A virtual machine named " + name + " already exists");
				}
			} catch (VBoxException e) {
				throw new EmulatorException(e);
			}
			
			// get current time
			Date now = new Date();
			// Fourteen-digit local timestamp, year through second, stored under the created
			// extra-data key.
			DateFormat form = new SimpleDateFormat("yyyyMMddHHmmss");
			String timestamp = form.format(now);
		
			// create vm
			ProgressReporter createProgress = new TimedProgressReporter(new SubprogressReporter(progress, 10, false), 5, 200);
			createProgress.begin("Creating VM...", 100);
	
			// From here on vm is non-null, so any later failure makes the finally block detach
			// disks and delete this VM.
			vm = vbox.createVM(name);
			
			// copy/locate/create hdd
			File hdFolder = new File(vbox.getHardDiskFolder());
			// Creates the folder, and any missing parents, when it is absent.
			if (!hdFolder.exists()) {
				hdFolder.mkdirs();
			}
			
			// get destination filenames
			String prefix = makeVMPrefix(name);
			
			// File names come from the sanitized VM name; for example "img (320x480)" gives the
			// prefix "img-320x480".
			destImageFile = new File(hdFolder.getAbsolutePath() + "/" + prefix + ".vmdk");
			destIsoFile = new File(hdFolder.getAbsolutePath() + "/" + prefix + ".iso");
			
			// Both names share one suffix so the disk and ISO stay paired. If img-320x480.vmdk
			// exists, both become img-320x480-1.*, then -2 and so on, until neither file exists.
			int count = 0;
			while (destImageFile.exists() || destIsoFile.exists()) {
				count++;
				
				String tmpName = prefix + "-" + count;
				
				destImageFile = new File(hdFolder.getAbsolutePath() + "/" + tmpName + ".vmdk");
				destIsoFile = new File(hdFolder.getAbsolutePath() + "/" + tmpName + ".iso");
			}
			
			// hdd creation
			if (image.grubIsoRequired()) {
				// copy grub.iso
				copyGrub(destIsoFile, new SubprogressReporter(progress, 10, false));
			}
			
			// Takes 60 of the 100 units, the largest share.
			cloneHD(image, destImageFile, new SubprogressReporter(progress, 60, false));
			
			// write palm info to vm
			writePalmInfo(image.getName(), image.getLocation(), resolution, getEmulatorVersion(), timestamp, destIsoFile, destImageFile);
			
			// Closed only after the disk copy and extra data, so this timer spans the whole copy
			// phase.
			createProgress.done();
			
			// modify vm settings
			ProgressReporter modifyProgress = new TimedProgressReporter(new SubprogressReporter(progress, 10, false), 5, 200);
			modifyProgress.begin("Setting VM Properties...", 100);
			
			// configure machine
			configureMachine("Linux26", 512);
			configureBios();
			configureVideo(16, resolution);
			configureAudio();
			configureNetworking();
			
			// The controller must be added before the HDD and DVD are attached. From VERSION31 on,
			// both look it up by this name and throw when it is missing.
			configureIDEController("IDE Controller");
			configureHDD("IDE Controller", 0, 0, destImageFile);
			configureDVD("IDE Controller", 0, 1, destIsoFile);
			
			// Only the DVD is listed, so the VM boots from the attached ISO.
			configureBootOrder();
			
			// misc global settings
			
			if (vm.getExtraDataGlobal("GUI/UpdateDate") == null) {
				// Global GUI defaults are written only while UpdateDate has never been set, so
				// later VMs keep existing values. UpdateDate itself is set only when the
				// major/minor version equals VERSION32.
				if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION32) == 0) {
					vm.setExtraDataGlobal("GUI/UpdateDate", "never");
				}
				vm.setExtraDataGlobal("GUI/SuppressMessages", ",remindAboutAutoCapture,remindAboutMouseIntegrationOff,remindAboutMouseIntegrationOn,confirmInputCapture");
			}
			
			// misc local settings
			vm.setExtraData("GUI/LastCloseAction", "powerOff");
			
			// add ports 

			vm.addPortMap(new PortMap(LS2_PUBLIC_PORTMAP, "TCP", DEVICE_LS2_PUBLIC_PORT, HOST_LS2_PUBLIC_PORT_DEFAULT));
			// Each map starts on its default host port; start later moves it if that port is busy.
			vm.addPortMap(new PortMap(LS2_PRIVATE_PORTMAP, "TCP", DEVICE_LS2_PRIVATE_PORT, HOST_LS2_PRIVATE_PORT_DEFAULT));
			vm.addPortMap(new PortMap(SSH_PORTMAP, "TCP", DEVICE_SSH_PORT, HOST_SSH_PORT_DEFAULT));
			vm.addPortMap(new PortMap(HOSTMODE_PORTMAP, "TCP", DEVICE_HOSTMODE_PORT, HOST_HOSTMODE_PORT_DEFAULT));
			vm.addPortMap(new PortMap(DEBUGGER_PORTMAP, "TCP", DEVICE_DEBUGGER_PORT, HOST_DEBUGGER_PORT_DEFAULT));
			vm.addPortMap(new PortMap(INSPECTOR_PORTMAP, "TCP", DEVICE_INSPECTOR_PORT, HOST_INSPECTOR_PORT_DEFAULT));
			
			modifyProgress.done();
			
			// Set last, so an exception from any step above leaves it false and triggers rollback.
			success = true;
		} catch (IOException e) {
			throw new EmulatorException(e);
		} catch (VBoxException e) {
			throw new EmulatorException(e);
		} finally {
			// Runs on both success and failure, closing the outer progress before any cleanup.
			progress.done();
			
			if (!success) {
				// clean up
				if (vm != null) {
					// detach and remove disks
					try {
						// Each rollback step logs its own error and goes on, so a failed detach
						// still lets the VM and files be deleted. vm is cleared afterwards so
						// exists() reports false.
						detachAndRemoveDisks();
					} catch (VBoxException e) {
						logger.log(Level.WARNING, "error detaching disks", e);
					}
					
					try {
						vm.delete();
					} catch (VBoxException e) {
						logger.log(Level.WARNING, "error deleting vm", e);
					}
					
					vm = null;
				}
				
				// Files are deleted even if they were never created; File.delete simply returns
				// false then.
				if (destIsoFile != null) {
					destIsoFile.delete();
				}
				if (destImageFile != null) {
					destImageFile.delete();
				}
			}
		}
	}
	
	/**
	 * Keeps letters, digits and dots, turns every run of other characters into one dash, and trims
	 * dashes at both ends. Example: "img (320x480)" becomes "img--320x480-", then "img-320x480-",
	 * then "img-320x480".
	 */
	private String makeVMPrefix(String str) {
		// replace series of non-alphanumeric characters with single dash
		str = str.replaceAll("[^a-zA-Z0-9\\.]", "-");
		str = str.replaceAll("([-]+)", "-");
		
		// remove leading or trailing dashes
		str = str.replaceAll("^([-]+)", "");
		str = str.replaceAll("([-]+)$", "");
		
		return str;
	}

	/**
	 * Spends 90 units copying, then gives the copy a disk UUID through setHdUuid and reports the
	 * last 10 units. The progress is closed in finally even if the copy throws.
	 */
	private String cloneHD(EmulatorImage image, File dest, ProgressReporter progress) throws IOException, VBoxException {
		progress.begin("Cloning disk...", 100);
		
		try {
			copyVmdk(image.getLocation(), dest, new SubprogressReporter(progress, 90, false));
	
			String uuid = vbox.setHdUuid(dest.getAbsolutePath());
			progress.worked(10);
			
			return uuid;
		} finally {
			progress.done();
		}
	}
	
	/**
	 * Chooses by extension, ignoring case. A .vmdk is copied as is, and a .zip is searched for its
	 * first .vmdk entry. Any other extension, or a null location, raises FileNotFoundException,
	 * which create turns into an EmulatorException before rolling back.
	 */
	private void copyVmdk(File location, File dest, ProgressReporter progress) throws IOException {
		if (location == null) {
			throw new FileNotFoundException("missing vmdk");
		}
		
		// zip or vmdk file?
		if (FileUtil.getExtension(location.getName()).equalsIgnoreCase("vmdk")) {
			// clone vmdk
			copyVmdkFile(location, dest, progress);
		} else if (FileUtil.getExtension(location.getName()).equalsIgnoreCase("zip")) {
			// unzip
			copyVmdkFromZip(location, dest, progress);
		} else {
			// no vmdk found
			throw new FileNotFoundException(location.toString() + " missing vmdk");
		}	
	}
	private void copyVmdkFile(File src, File dest, ProgressReporter progress) throws IOException {
		FileUtil.copyFile(src, dest, progress);
	}
	
	/**
	 * Reads entries in order and copies only the first whose base name has a vmdk extension,
	 * wherever it sits in the archive. success records that such an entry was copied.
	 */
	private void copyVmdkFromZip(File src, File dest, ProgressReporter progress) throws IOException {
		byte[] buffer = new byte[COPY_BUFFER_SIZE];
		
		FileInputStream input = null;
		ZipInputStream zipInput = null;
		boolean success = false;
		try {
			input = new FileInputStream(src);
			zipInput = new ZipInputStream(input);
			
			// copy first vmdk in archive file
			ZipEntry zipEntry = null;
			while ((zipEntry = zipInput.getNextEntry()) != null) {
				// check file extension
				String name = new File(zipEntry.getName()).getName();
				String ext = FileUtil.getExtension(name);
				if (!ext.equalsIgnoreCase("vmdk")) {
					continue;
				}
				
				// found vmdk
		    	long total = zipEntry.getSize();
		    	
		    	if (logger.isLoggable(Level.INFO)) {
		    		logger.log(Level.INFO, "copying " + src + "$" + zipEntry.getName() + " to " + dest);
		    	}
		    	
		    	// ZipEntry.getSize returns -1 when the size is not recorded in the entry header,
		    	// in which case the progress total is not the real byte count.
		    	progress.begin("Copying " + zipEntry.getName() + " to " + dest, total);
		    	
		    	FileOutputStream output = null;
		    	try {
					// copy unzipped file
					output = new FileOutputStream(dest);
			    
					int count = 0;
					// ZipInputStream.read returns -1 at the end of the current entry, not the
					// whole archive, so this loop copies exactly one entry.
					while ((count = zipInput.read(buffer)) != -1) {
						output.write(buffer, 0, count);
						progress.worked(count);
					}
					output.flush();
					
					// Set only after the full entry is written; an exception during the copy skips
					// it, and the finally blocks still close the streams.
					success = true;
		    	} finally {
		    		if (output != null) {
		    			try {
		    				output.close();
		    			} catch (IOException e) {};
		    		}
					progress.done();
		    	}
		    	
		    	// Stops after the first vmdk even if the archive holds more.
		    	break;
			}

			// Reached with success still false only when no entry had a vmdk extension.
			if (!success) {
				throw new FileNotFoundException("no vmdk found in " + src.toString());
			}
		} finally {
			// Closing the zip stream also closes the file stream beneath it, so input is closed
			// directly only when the zip wrapper was never built.
			if (zipInput != null) {
				try {
					zipInput.close();
				} catch (IOException e) {};
			} else if (input != null) {
		    	try {
		    		input.close();
		    	} catch (IOException e) {};
			}
		}
	}
	
	/**
	 * Extracts grub.iso from the bundled zip to dest and passes the whole 100-unit budget to the
	 * unzip.
	 */
	private void copyGrub(File dest, ProgressReporter progress) throws IOException {
		progress.begin("Copying bootloader...", 100);
		
		try {
			FileUtil.unzipResource(getClass(), GRUB_ISO_ZIP, GRUB_ISO, dest, new SubprogressReporter(progress, 100, false));
		} finally {
			progress.done();
		}
	}
	
	/**
	 * Requires an existing VM. Port maps are reassigned before booting, so a second emulator
	 * started while the first holds its ports gets the next free host ports.
	 */
	public void start(ProgressReporter progress) throws EmulatorException {
		if (progress == null) {
			progress = new NullProgress();
		}
		
		if (vm == null) {
			throw new EmulatorException("no VM found");
		}
		
		// The name lookup is wrapped, so a failure to read it only logs a warning and does not
		// block the start.
		if (logger.isLoggable(Level.FINEST)) {
			try {
				logger.finest("starting image " + vm.getName());
			} catch (VBoxException e) {
				logger.log(Level.WARNING, "error getting vm name", e);
			}
		}
		
		// start vm
		ProgressReporter vmProgress = new TimedProgressReporter(progress, 5, 100);
		try {
			// Begins 50 units and closes the reporter in finally, whether the start succeeds or
			// throws.
			vmProgress.begin("Starting Virtual Machine...", 50);

			// update port map
			updatePortMap(vm);
		
			// start
			vm.start();
		} catch (VBoxException e) {
			throw new EmulatorException(e);
		} finally {
			vmProgress.done();
		}
	}

	/**
	 * Follows the same steps as start, including the port update, but calls startHeadless with the
	 * vrdp flag.
	 */
	public void startHeadless(boolean vrdp, ProgressReporter progress) throws EmulatorException {
		if (progress == null) {
			progress = new NullProgress();
		}
		
		if (vm == null) {
			throw new EmulatorException("no VM found");
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			try {
				logger.finest("starting image " + vm.getName());
			} catch (VBoxException e) {
				logger.log(Level.WARNING, "error getting vm name", e);
			}
		}
		
		// start vm
		ProgressReporter vmProgress = new TimedProgressReporter(progress, 5, 100);
		try {
			vmProgress.begin("Starting Virtual Machine...", 50);

			// update port map
			updatePortMap(vm);
			
			// start
			vm.startHeadless(vrdp);
		} catch (VBoxException e) {
			throw new EmulatorException(e);
		} finally {
			vmProgress.done();
		}
	}
	
	/**
	 * Calls vm.stop without refreshing or checking the state first; any VBoxException becomes an
	 * EmulatorException.
	 */
	public void stop(ProgressReporter progress) throws EmulatorException {
		if (progress == null) {
			progress = new NullProgress();
		}
		
		if (vm == null) {
			throw new EmulatorException("no VM found");
		}
		
		if (logger.isLoggable(Level.FINEST)) {
			try {
				logger.finest("stopping image " + vm.getName());
			} catch (VBoxException e) {
				logger.log(Level.WARNING, "error getting vm name", e);
			}
		}
		
		// stop vm
		ProgressReporter vmProgress = new TimedProgressReporter(progress, 5, 100);
		try {
			vmProgress.begin("Stopping Virtual Machine...", 50);

			vm.stop();
		} catch (VBoxException e) {
			throw new EmulatorException(e);
		} finally {
			vmProgress.done();
		}
	}
	
	/**
	 * For each of the six recognized maps, this picks the first free host port in its range and
	 * replaces the map only if that port differs from the current one. Maps with other names are
	 * left unchanged, and a map with no free port is left unchanged with a warning.
	 */
	private void updatePortMap(IVBoxVM vm) throws VBoxException {
		PortMap[] portMaps = vm.getPortMaps();
		for (PortMap p : portMaps) {
			// check if port map is one of ours
			if (!isRecognizedPortMap(p)) {
				continue;
			}
			
			int hostPort = p.getHostPort();

			// A port is chosen afresh on each start, so a map can move back to its default: ssh on
			// 5524 returns to 5522 once 5522 is unused.
			int availPort = findNextFreePort(p);
			if (availPort == -1) {
				logger.warning("could not find free port for " + p.getName());
				continue;
			}
			
			if (hostPort != availPort) {
				// The new host port is written back to the VM by removing the map and adding it
				// again.
				p.setHostPort(availPort);
				
				if (logger.isLoggable(Level.FINEST)) {
					try {
						logger.finest("updating port map for image " + vm.getName());
					} catch (VBoxException e) {
						logger.log(Level.WARNING, "error getting vm name", e);
					}
				}
					
				// found a free port, replace the port map
				vm.removePortMap(p);
				vm.addPortMap(p);
			}
		}
	}
	
	/**
	 * Matches the map name exactly against the six PORTMAP constants.
	 */
	private boolean isRecognizedPortMap(PortMap p) {
		String name = p.getName();
		
		return name.equals(LS2_PUBLIC_PORTMAP) ||
					 name.equals(LS2_PRIVATE_PORTMAP) ||
					 name.equals(SSH_PORTMAP) ||
					 name.equals(HOSTMODE_PORTMAP) ||
					 name.equals(DEBUGGER_PORTMAP) ||
					 name.equals(INSPECTOR_PORTMAP);
	}
	
	/**
	 * Maps each recognized name to its host range. It returns -1 for other names, which
	 * updatePortMap already filters out.
	 */
	private int findNextFreePort(PortMap p) {
		String name = p.getName();
		
		if (name.equals(LS2_PUBLIC_PORTMAP)) {
			return getNextPort(HOST_LS2_PUBLIC_PORT_RANGE);
		} else if (name.equals(LS2_PRIVATE_PORTMAP)) {
			return getNextPort(HOST_LS2_PRIVATE_PORT_RANGE);
		} else if (name.equals(SSH_PORTMAP)) {
			return getNextPort(HOST_SSH_PORT_RANGE);
		} else if (name.equals(HOSTMODE_PORTMAP)) {
			return getNextPort(HOST_HOSTMODE_PORT_RANGE);
		} else if (name.equals(DEBUGGER_PORTMAP)) {
			return getNextPort(HOST_DEBUGGER_PORT_RANGE);
		} else if (name.equals(INSPECTOR_PORTMAP)) {
			return getNextPort(HOST_INSPECTOR_PORT_RANGE);
		} else {
			return -1;
		}
	}
	
	/**
	 * Scans each inclusive pair in order and returns the first port portInUse reports free, or -1
	 * when every port in every range is busy. For the debugger range this probes up to 42 ports,
	 * 5858 through 5899.
	 */
	private int getNextPort(int[][] range) {
		for (int[] r : range) {
			int lower = r[0];
			int upper = r[1];
			
			for (int p = lower; p <= upper; p++) {
				if (!portInUse(p)) {
					return p;
				}
			}
		}
		
		return -1;
	}
	
	private boolean portInUse(int port) {
		Socket socket = null;
		try {
			socket = new Socket("127.0.0.1", port);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {};
			}
		}
	}
	
	/**
	 * Returns quietly when there is no VM. Otherwise it discards saved state, detaches and deletes
	 * the disks, then deletes the VM. vm is cleared only after all of this succeeds, so on failure
	 * exists() still reports true and delete can be retried.
	 */
	public void delete(ProgressReporter progress) throws EmulatorException {
		if (vm == null) {
			return;
		}
		
		if (progress == null) {
			progress = new NullProgress();
		}
		
		ProgressReporter vmProgress = new TimedProgressReporter(progress, 5, 100);
		try {
			vmProgress.begin("Deleting Virtual Machine...", 50);
		
			// discard saved state if any
			discardState();
			
			// detach and remove disks from vm
			detachAndRemoveDisks();
			
			// delete vm
			vm.delete();
			vm = null;
		} catch (VBoxException e) {
			logger.log(Level.WARNING, "error deleting vm", e);
			throw new EmulatorException(e);
		} finally {
			vmProgress.done();
		}
	}
	
	/**
	 * Any state other than poweroff, including saved, triggers discardState. Errors are logged
	 * rather than thrown, and a failed state read skips the discard.
	 */
	private void discardState() {
		if (vm == null) {
			return;
		}
		
		// discard saved state if any

		// get state
		String state = null;
		try {
			state = vm.getState();
		} catch (VBoxException e) {
			logger.log(Level.WARNING, "unable to get vm state", e);
		}
		if ((state != null) && !state.equals("poweroff")) {
			try {
				vm.discardState();
			} catch (VBoxException e) {
				logger.log(Level.WARNING, "unable to discard vm state", e);
			}
		}
	}
	
	/**
	 * Reads the disk paths from the extra data, detaches the HDD (port 0, device 0) and DVD (port
	 * 0, device 1) from the IDE Controller, then closes each medium in the vbox system and deletes
	 * its file. Each step logs and continues on error; only getExtraData can pass a VBoxException
	 * up.
	 */
	private void detachAndRemoveDisks() throws VBoxException {
		if (vm == null) {
			return;
		}
		
		// get disk names
		Map<String, String> extraData = vm.getExtraData();
		String version = extraData.get(EXTRA_DATA_VERSION);
		// During a failed create this happens whenever writePalmInfo has not run yet; create's
		// finally block then deletes the copied files itself.
		if (version == null) {
			return;
		}
		
		String dvd = extraData.get(EXTRA_DATA_ISO);
		String hdd = extraData.get(EXTRA_DATA_VMDK);
		
		// detach disks
		try {
			detachHDD("IDE Controller", 0, 0);
		} catch (VBoxException e) {
			logger.log(Level.WARNING, "error detaching hdd", e);
		}
		try {
			detachDVD("IDE Controller", 0, 1);
		} catch (VBoxException e) {
			logger.log(Level.WARNING, "error detaching dvd", e);
		}
		
		// close disks
		if (dvd != null) {
			try {
				vbox.closeMedium("dvd", dvd);
			} catch (VBoxException e) {
				logger.log(Level.WARNING, "error closing medium " + dvd, e);
			}
			
			(new File(dvd)).delete();
		}
		if (hdd != null) {
			try {
				vbox.closeMedium("disk", hdd);
			} catch (VBoxException e) {
				logger.log(Level.WARNING, "error closing medium " + hdd, e);
			}
			
			(new File(hdd)).delete();
		}
	}
	
	/**
	 * Below VERSION31 the disk is unset with modify("hda", "none"); otherwise it is detached from
	 * the named controller slot, and the controller must exist.
	 */
	private void detachHDD(String name, int port, int device) throws VBoxException {
		// detach disks depending on vbox version
		if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0) {
			// pre 3.1
			vm.modify("hda", "none");
		} else {
			StorageController controller = vm.getStorageController(name);
			if (controller == null) {
				throw new VBoxException("storage controller missing!");
			}
			vm.detachMedia(controller, port, device, "hdd", true);
		}
	}
	
	/**
	 * Same version split as detachHDD, using the dvd setting or the dvddrive media type.
	 */
	private void detachDVD(String name, int port, int device) throws VBoxException{
		// detach disks depending on vbox version
		if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0) {
			// pre 3.1
			vm.modify("dvd", "none");
		} else {
			StorageController controller = vm.getStorageController(name);
			if (controller == null) {
				throw new VBoxException("storage controller missing!");
			}
			vm.detachMedia(controller, port, device, "dvddrive", true);
		}
	}
	
	/**
	 * Reattaches the recorded ISO when the DVD slot is empty or holds a different file, then
	 * resets the boot order. Nothing changes when the version key or ISO path is missing, or when
	 * the recorded ISO file no longer exists. The early return still runs finally, which closes
	 * the progress.
	 */
	public void repair(ProgressReporter progress) throws EmulatorException {
		if (progress == null) {
			progress = new NullProgress();
		}
		
		if (vm == null) {
			throw new EmulatorException("no VM found");
		}
		
		// check iso for updates
		
		progress.begin("Checking Virtual Machine...", 100);
		
		try {
			// get disk names
			Map<String, String> extraData = vm.getExtraData();
			String version = extraData.get(EXTRA_DATA_VERSION);
			if (version == null) {
				return;
			}
			
			String iso = extraData.get(EXTRA_DATA_ISO);
			if (iso != null) {
				File isoFile = new File(iso);
				
				File dvdFile = null;
				if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0) {
					String dvd = vm.getDVDImage();
					if (dvd != null && !dvd.equals("none")) {
						dvdFile = new File(dvd);
					}
				} else {
					// look for iso file in storage controller
					StorageController controller = vm.getStorageController("IDE Controller");
					if (controller != null) {
						// The first attached medium ending in .iso is taken as the current DVD;
						// the HDD path ends in .vmdk and is skipped.
						String[] media = vm.getAttachedMedia(controller);
						for (String m : media) {
							if (m.endsWith(".iso")) {
								dvdFile = new File(m);
								break;
							}
						}
					}
				}
				
				// reattach missing/outdated iso
				if ((dvdFile == null) || !isoFile.equals(dvdFile)) {
					// File.equals compares paths, not contents, so the same file named by a
					// different path is treated as outdated and reattached.
					if (isoFile.exists()) {
						// attach iso file
						configureDVD("IDE Controller", 0, 1, isoFile);
						configureBootOrder();
					}
				}
			}
		} catch (VBoxException e) {
			throw new EmulatorException(e);
		} finally {
			progress.done();
		}
	}
	
	/**
	 * A LinkedHashMap keeps the keys in insertion order, and all of them go to setExtraData in one
	 * call. The screen value puts width first, for example "320x480".
	 */
	private void writePalmInfo(String name, File location, EmulatorResolution resolution, String version, String timestamp, File iso, File vmdk) throws VBoxException {
		HashMap<String,String> data = new LinkedHashMap<String, String>();
		
		data.put(EXTRA_DATA_VERSION, version);
		data.put(EXTRA_DATA_CREATED, timestamp);

		data.put(EXTRA_DATA_ISO, iso.getAbsolutePath());
		data.put(EXTRA_DATA_VMDK, vmdk.getAbsolutePath());
		
		data.put(EXTRA_DATA_IMAGE_NAME, name);
		data.put(EXTRA_DATA_IMAGE_LOCATION, location.getAbsolutePath());
		data.put(EXTRA_DATA_IMAGE_SCREEN, resolution.getWidth() + "x" + resolution.getHeight());
		
		vm.setExtraData(data);
	}
	
	/**
	 * Gathers all settings into one modify call. Below VERSION31 the memory value carries an MB
	 * suffix, so 512 becomes "512MB"; otherwise it is the bare number.
	 */
	private void configureMachine(String os, int mbRam) throws VBoxException {
		HashMap<String, List<String>> settings = new HashMap<String, List<String>>();
		
		// os type
		settings.put("ostype", Arrays.asList(os));
		
		// ram
		if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0) {
			settings.put("memory", Arrays.asList(String.valueOf(mbRam) + "MB"));
		} else {
			settings.put("memory", Arrays.asList(String.valueOf(mbRam)));
		}
		
		settings.put("acpi", Arrays.asList("on"));
		settings.put("ioapic", Arrays.asList("off"));
		settings.put("pae", Arrays.asList("off"));
	
		settings.put("hwvirtex", Arrays.asList("off"));
		settings.put("nestedpaging", Arrays.asList("off"));
		
		settings.put("clipboard", Arrays.asList("bidirectional"));

		// modify vm
		vm.modify(settings);
	}
	
	/**
	 * A zero logo time, a disabled boot menu and no fades let the BIOS pass straight to booting.
	 */
	private void configureBios() throws VBoxException {
		HashMap<String, List<String>> settings = new HashMap<String, List<String>>();
		
		settings.put("bioslogodisplaytime", Arrays.asList("0"));
		settings.put("biosbootmenu", Arrays.asList("disabled"));
		settings.put("bioslogofadein", Arrays.asList("off"));
		settings.put("bioslogofadeout", Arrays.asList("off"));
		
		// modify vm
		vm.modify(settings);
	}
	
	/**
	 * Also registers the resolution with width and height swapped, for example 320x480 and
	 * 480x320, so both orientations exist as custom modes. Below VERSION31 the VRAM value gets an
	 * MB suffix.
	 */
	private void configureVideo(int mbVRam, EmulatorResolution resolution) throws VBoxException {
		HashMap<String, List<String>> settings = new HashMap<String, List<String>>();
		
		// vram
		if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0) {
			settings.put("vram", Arrays.asList(String.valueOf(mbVRam) + "MB"));
		} else {
			settings.put("vram", Arrays.asList(String.valueOf(mbVRam)));
		}
		
		// modify vm
		vm.modify(settings);
		
		// add custom resolutions in both directions
		vm.addCustomVideoMode(new CustomVideoMode(resolution.getWidth(), resolution.getHeight(), resolution.getColorDepth()));
		vm.addCustomVideoMode(new CustomVideoMode(resolution.getHeight(), resolution.getWidth(), resolution.getColorDepth()));
	}
	
	/**
	 * Picks a host audio driver by OS, or none on unrecognized systems. If the chosen driver is
	 * rejected, it retries with none and swallows any second error, so this method never throws.
	 */
	private void configureAudio() throws VBoxException {
		HashMap<String, List<String>> audioSettings = new HashMap<String, List<String>>();
		
		// audio "coreaudio" on OS X
		// audio "pulse" on linux
		// audio "dsound" on windows
		
		if (OSUtil.isMacOSX()) {
			audioSettings.put("audio", Arrays.asList("coreaudio"));
		} else if (OSUtil.isLinux()) {
			audioSettings.put("audio", Arrays.asList("pulse"));
		} else if (OSUtil.isWindows()) {
			audioSettings.put("audio", Arrays.asList("dsound"));
		} else {
			audioSettings.put("audio", Arrays.asList("none"));
		}

		try {
			vm.modify(audioSettings);
		} catch (VBoxException e) {
			// if an error occurs, fall back to no audio
			logger.log(Level.WARNING, "could not apply audio settings", e);
			
			try {
				audioSettings.clear();
				audioSettings.put("audio", Arrays.asList("none"));
				
				vm.modify(audioSettings);
			} catch (VBoxException ignored) {
				// ignore
			}
		}
	}
	
	/**
	 * Sets NIC 1 to NAT with the DNS proxy on in every version branch. From VERSION31 the host
	 * resolver is also enabled, through extra data below VERSION32 and through modify keys from
	 * VERSION32 on.
	 */
	private void configureNetworking() throws VBoxException {
		// nic 1: nat-based (modify)
		
		if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0) {
			// pre 3.1
			// configure networking
			vm.modify("nic1", "nat");
			
			// enable host dns proxy
			vm.setExtraData("VBoxInternal/Devices/pcnet/0/LUN#0/Config/DNSProxy", "1");
		} else if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION32) < 0) {
			// 3.1.x
			// configure networking
			vm.modify("nic1", "nat");
			
			// enable host dns proxy
			vm.setExtraData("VBoxInternal/Devices/pcnet/0/LUN#0/Config/DNSProxy", "1");
			
			// enable host resolver
			vm.setExtraData("VBoxInternal/Devices/pcnet/0/LUN#0/Config/UseHostResolver", "1");
		} else {
			// 3.2+
			HashMap<String, List<String>> settings = new HashMap<String, List<String>>();
			
			// configure networking
			settings.put("nic1", Arrays.asList("nat"));

			// enable host dns proxy
			settings.put("natdnsproxy1", Arrays.asList("on"));
			
			// enable host resolver
			settings.put("natdnshostresolver1", Arrays.asList("on"));
			
			vm.modify(settings);
		}
	}
	
	/**
	 * Below VERSION31 only the controller type is set. Later versions add an IDE controller under
	 * this name, which configureHDD, configureDVD and the detach methods look up.
	 */
	private void configureIDEController(String name) throws VBoxException {
		if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0) {
			// pre 3.1
			
			// set ide controller type
			vm.modify("idecontroller", "PIIX4");
		} else {
			vm.addStorageController(new StorageController(name, "ide", "PIIX4"));
		}
	}
	
	/**
	 * Attaches the image at the given port and device, or through the hda setting below VERSION31.
	 */
	private void configureHDD(String name, int port, int device, File imageFile) throws VBoxException {
		if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0) {
			// pre 3.1
			
			// attach disks
			vm.modify("hda", imageFile.getAbsolutePath());
		} else {
			StorageController controller = vm.getStorageController(name);
			if (controller == null) {
				throw new VBoxException("storage controller missing!");
			}
			vm.attachMedia(controller, port, device, "hdd", imageFile.getAbsolutePath(), false);
		}
	}
	
	/**
	 * Below VERSION31 the floppy is disabled in the same modify call as the ISO; otherwise the ISO
	 * goes into a dvddrive slot on the named controller.
	 */
	private void configureDVD(String name, int port, int device, File isoFile) throws VBoxException {
		// attach iso depending on vbox version
		if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0) {
			// pre 3.1
			HashMap<String, List<String>> settings = new HashMap<String, List<String>>();

			settings.put("floppy", Arrays.asList("disabled"));

			settings.put("dvd", Arrays.asList(isoFile.getAbsolutePath()));
			
			vm.modify(settings);
		} else {
			StorageController controller = vm.getStorageController(name);
			if (controller == null) {
				throw new VBoxException("storage controller missing!");
			}
			vm.attachMedia(controller, port, device, "dvddrive", isoFile.getAbsolutePath(), false);
		}
	}
	
	private void configureBootOrder() throws VBoxException {
		// set boot order
		vm.setBootOrder(new String[]{"dvd"});
	}
	
	/**
	 * Falls back to "unknown" when the SDK version cannot be read. create still proceeds and the
	 * version key is still written, so detachAndRemoveDisks and repair still act on that VM.
	 */
	private String getEmulatorVersion() {
		try {
			return sdk.getVersion().toString();
		} catch (IOException e) {
			logger.log(Level.WARNING, "unable to get sdk version", e);
			return "unknown";
		}
	}
	
	// fields
	private SDKInfo sdk;
	private IVBoxSystem vbox;
	
	private String name;
	private EmulatorImage image;
	private EmulatorResolution resolution;
	/**
	 * Null until create succeeds or a VM is passed to the constructor; delete and a failed create
	 * reset it to null.
	 */
	private IVBoxVM vm;
	
	private final Logger logger = Logger.getLogger("com.belraria.webos.emulator");
	/**
	 * 64 KiB read buffer used when extracting the vmdk from a zip.
	 */
	private static final int COPY_BUFFER_SIZE = 64*1024;
}
