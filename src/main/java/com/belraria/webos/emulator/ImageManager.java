package com.belraria.webos.emulator;

import com.belraria.vbox.CustomVideoMode;
import com.belraria.vbox.IVBoxSystem;
import com.belraria.vbox.IVBoxVM;
import com.belraria.vbox.VBoxException;
import com.belraria.webos.sdk.SDKInfo;
import com.belraria.osutil.FileUtil;
import com.belraria.osutil.ProgressReporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds emulator images in the SDK and user image folders, where each image name is unique. Offers
 * each image at every known resolution. The image list is cached and dropped whenever folders are
 * added or images are installed or removed.
 */
public class ImageManager {

	public final static int DEFAULT_WIDTH = 320;
	public final static int DEFAULT_HEIGHT = 480;
	public final static int DEFAULT_COLOR_DEPTH = 32;

	public final static int ALT_WIDTH = 320;
	public final static int ALT_HEIGHT = 400;

	public final static int PRE3_WIDTH = 480;
	public final static int PRE3_HEIGHT = 800;

	public final static int TAB_WIDTH = 1024;
	public final static int TAB_HEIGHT = 768;

	public static EmulatorResolution DEFAULT_RESOLUTION = new EmulatorResolution(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_COLOR_DEPTH);

	private List<String> imageFolders;
	private ArrayList<EmulatorResolution> resolutions;
	private ArrayList<EmulatorImage> allImages;

	private IVBoxSystem vbox;
	private SDKInfo sdk;

	private final Logger logger = Logger.getLogger("com.belraria.webos.emulator");

	/**
	 * allImages stays null here, so the first getImages() call scans the folders.
	 */
	private ImageManager() {
		imageFolders = new ArrayList<String>();
		resolutions = new ArrayList<EmulatorResolution>();
	}

	/**
	 * Create the ImageManager for a VirtualBox installation.
	 * @param vbox the VirtualBox system interface
	 */
	public ImageManager(SDKInfo sdk, IVBoxSystem vbox) {
		this();

		this.sdk = sdk;
		this.vbox = vbox;
		
		// add the default image folders from the supplied sdkInfo class.
		// these folders MIGHT not exist.  the ImageManager skips
		// folders that it can't find.
		
		// add the sdk images folder
		String sdkImages = sdk.getSDKImagesFolder();
		// Null folders are left out. Folders that are set but missing are kept and skipped at scan
		// time.
		if (sdkImages != null) {
			addImagesFolder(sdkImages);
		}

		// add the user images folder
		String userImages = sdk.getUserImagesFolder();
		if (userImages != null) {
			addImagesFolder(userImages);
		}
		
		// getResolutions() returns entries in this insertion order. Equal resolutions are added
		// only once.
		addResolution(new EmulatorResolution( DEFAULT_WIDTH,  DEFAULT_HEIGHT, DEFAULT_COLOR_DEPTH));
		addResolution(new EmulatorResolution( ALT_WIDTH,  ALT_HEIGHT, DEFAULT_COLOR_DEPTH));
		addResolution(new EmulatorResolution( PRE3_WIDTH,  PRE3_HEIGHT, DEFAULT_COLOR_DEPTH));
		addResolution(new EmulatorResolution( TAB_WIDTH,  TAB_HEIGHT, DEFAULT_COLOR_DEPTH));
	}
	
	/**
	 * Add a new images folder to the list of images folders.
	 * @param path the absolute path to the images folder
	 */
	public void addImagesFolder(String path) {
		// A path that is already listed is ignored, and the cached list is kept.
		if(!imageFolders.contains(path)) {
			if(logger.isLoggable(Level.INFO)) {
				logger.info("adding \"" + path + "\" as images folder");
			}
			imageFolders.add(path);
		
			// invalidate image list so it will be recreated the next time it is needed
			allImages = null;
		}
	}

	/**
	 * Add a new emulator resolution to the list of possible resolutions for each image.
	 * @param resolution the emulator resolution to add
	 */
	public void addResolution(EmulatorResolution resolution) {
		if(!resolutions.contains(resolution)) {
			if(logger.isLoggable(Level.INFO)) {
				logger.info("adding resolution \"" + resolution + "\"");
			}
			resolutions.add(resolution);
		}
	}

	/**
	 * Returns the total list of EmulatorResolutions used by this ImageManager.
	 * These are the possible resolutions that each EmulatorImage could use to create an
	 * EmulatorVM instance.
	 * @return the list of EmulatorResolutions in an array
	 */
	public EmulatorResolution[] getResolutions() {
		return resolutions.toArray(new EmulatorResolution[resolutions.size()]);
	}

	/**
	 * Returns the list of images located in the image folders.
	 * 
	 * @return the list of possible EmulatorImage instances in an array
	 * @throws EmulatorException if the list cannot be created
	 */
	public EmulatorImage[] getImages() throws EmulatorException {
		if(allImages == null) {
			allImages = new ArrayList<EmulatorImage>();
			File folder;
			// Folders are scanned in the order they were added, so the SDK folder comes before the
			// user folder. When two images share a name, the one found first is kept and later
			// ones are skipped.
			for(String imageFolder : imageFolders) {
				folder = new File(imageFolder);
				if(folder.exists()) {
					getImages(folder, allImages);
				} else {
					if(logger.isLoggable(Level.INFO)) {
						logger.info("image folder \"" + imageFolder + "\" not found -- skipping");
					}
				}
			}
		}
		// Callers get a new array, so changing it does not change the cache.
		return allImages.toArray(new EmulatorImage[allImages.size()]);
	}

	/**
	 * Install a new image file into the local user folder.  Currently, all new images are installed
	 * into the user images folder.
	 * @param imageFile the absolute path to the new image file to add
	 * @param progress the progress reporter to indicate the amount of progress
	 * @throws EmulatorException if the new image cannot be added
	 */
	public void installImage(File imageFile, ProgressReporter progress) throws EmulatorException {

		// The finally block reports done whether the install succeeds or fails.
		progress.begin("Installing image...", 100);
		File destFile = null;
		boolean success = false;
		try {
			
			// make sure this is a valid image file
			EmulatorImage image = new EmulatorImage(this, imageFile);
			if(!image.isValid()) {
				throw new EmulatorException("invalid image file:" + imageFile.getAbsolutePath());
			}

			// get the user images folder
			String userImages = sdk.getUserImagesFolder();
			if(userImages != null) {
				File destFolder = new File(userImages);
				if(!destFolder.exists()) {
					if(!destFolder.mkdirs()) {
						throw new EmulatorException("failed to create folder: " + destFolder.getAbsolutePath());
					}
				}
				// The installed copy keeps the source file's name. An existing file is left alone.
				File newFile = new File(destFolder.getAbsolutePath() + "/" + imageFile.getName());
				if(newFile.exists()) {
					throw new EmulatorException("file already exists: " + newFile.getAbsolutePath());
				}
				destFile = newFile;
				// copy the file
				FileUtil.copyFile(imageFile, destFile, progress);
				
				// invalidate image list to force regeneration when needed
				allImages = null;
				
				// done
				success = true;
				
			} else {
				throw new EmulatorException("user images folder not found!");
			}
		} catch(IOException e) {
			// Only I/O failures are wrapped here. EmulatorExceptions from the checks pass through
			// as they are.
			throw new EmulatorException(e);
		} finally {
			if(!success && destFile != null) {
				// if install failed, remove possible partial image file
				destFile.delete();
			}
			progress.done();
		}
	}

	/**
	 * Find the EmulatorImage instance for the given name.  The name is either the image name
	 * or a EmulatorVM name constructed from the image and resolution.
	 * 
	 * @param name the emulator image name or EmulatorVM name
	 * @return the matching emulator image, or null if no match found
	 * @throws EmulatorException if an error occurs during the search
	 */
	public EmulatorImage findImage(String name) throws EmulatorException {

		// find an image based on either the image name or the vm name
		EmulatorImage[] images = getImages();
		String vmName;
		// Within each image, its own name is checked before its VM names. The first image in scan
		// order wins.
		for(EmulatorImage image : images) {
			// check image name first
			if(image.getName().equals(name))
				return image;
			for(EmulatorResolution res : image.getResolutions()) {
				// A null VM name, meaning no name for this resolution, never matches.
				vmName = EmulatorVM.getVMName(image, res);
				if(vmName != null && vmName.equals(name))
					return image;
			}
		}
		// not found
		return null;
	}

	/**
	 * Test if the emulator image is removable or not.  The removable status is based on
	 * where the image is located.  Only user images are removed.  SDK images cannot be remove.
	 * @param image the EmulatorImage in question
	 * @return true if the image is removable, or false if not
	 * @throws EmulatorException if the removable status cannot be determined
	 */
	public boolean isRemovable(EmulatorImage image) throws EmulatorException {

		// Throws when no user folder is configured. Returns false when the folder is configured
		// but does not exist.
		String userImages = sdk.getUserImagesFolder();
		if(userImages == null) {
			throw new EmulatorException("user images folder not found!");
		}
		File folder = new File(userImages);
		if(!folder.exists()) {
			// does not exist, not removable
			return false;
		}
		ArrayList<EmulatorImage> images = new ArrayList<EmulatorImage>();
		// Rescans the user folder on every call instead of using the cache. Images are matched by
		// location, so an SDK image that shares its name with a user image is not removable.
		getImages(folder, images);
		for(EmulatorImage i : images) {
			if(i.getLocation().equals(image.getLocation()))
				return true;
		}
		return false;
	}

	/**
	 * Remove an EmulatorImage from the image manager.  Only images whose file lies
	 * in the user images folder can be removed.
	 * @param image the image to remove
	 * @throws EmulatorException if the image cannot be removed
	 */
	public void removeImage(EmulatorImage image, ProgressReporter progress) throws EmulatorException {

		progress.begin("Removing image...", 100);

		if(!isRemovable(image))
			throw new EmulatorException("Image \"" + image.getName() + "\" is not removable");
		File imageFile = image.getLocation();
		if(imageFile.exists()) {
			// TODO: Support removing image folders too

			// remove the file
			FileUtil.deleteFile(imageFile);
		}
		// invalidate image list to force regeneration when needed
		allImages = null;

		progress.done();
	}

	/**
	 * Remove all user images from the user images folder.
	 * @param progress the progress reporter to indicate the amount of progress
	 * @throws EmulatorException if the images cannot be removed
	 */
	public void removeAllImages(ProgressReporter progress) throws EmulatorException {
		
		// Only files that scan as valid images are deleted. Subfolders and invalid files are left
		// in place.
		progress.begin("Removing images...", 100);
		
		try {
			String userImages = sdk.getUserImagesFolder();
			if(userImages == null) {
				throw new EmulatorException("user images folder not found!");
			}
			File folder = new File(userImages);
			if(!folder.exists()) {
				// When there is nothing to delete, the cache is left as it is. The finally block
				// still reports done.
				return;
			}
			ArrayList<EmulatorImage> images = new ArrayList<EmulatorImage>();
			getImages(folder, images);
			File imageFile;
			for(EmulatorImage image : images) {
				imageFile = image.getLocation();
				if(imageFile.exists()) {
					// remove the file
					FileUtil.deleteFile(imageFile);
				}
			}
			// invalidate image list to force regeneration when needed
			allImages = null;
			
		} finally {
			progress.done();
		}
		
	}
	
	// guest VMs

	/**
	 * Find a EmulatorVM with the given name.
	 *
	 * @param name the EmulatorVM name
	 * @return the matching EmulatorVM instance, or null if no match is found
	 * @throws EmulatorException if an error occurs during the search or if the VM is invalid
	 */
	public EmulatorVM findVM(String name) throws EmulatorException {

		// first we find the image that will match given VM name
		EmulatorImage image = findVMImage(name);

		// now see if we can a vm that matches one of the possible imange/resolutions
		EmulatorVM vm = null;
		// A non-null result only means the name matches an image and resolution. Its VirtualBox VM
		// may still be null if none is registered.
		if(image != null) {
			String vmName;
			for(EmulatorResolution res : image.getResolutions()) {
				vmName = EmulatorVM.getVMName(image, res);
				if(vmName != null && vmName.equals(name)) {
					vm = getVM(image, res);
					break;
				}
			}
		}
		return vm;
	}

	/**
	 * Find the image that matches the VM name.  The image could be used to configure the VM
	 * and the name can then be used to find the configured VM.
	 * @param name the name of the VM to match
	 * @return the EmulatorImage of the matching VM, or null if no match found
	 * @throws EmulatorException if an error occurs during the search
	 */
	private EmulatorImage findVMImage(String name) throws EmulatorException {
		EmulatorImage[] images = getImages();
		for(EmulatorImage image : images) {

			// check each possible resolution to find one that matches the name
			for(EmulatorResolution res : image.getResolutions()) {
				String vmName = EmulatorVM.getVMName(image, res);
				if(vmName != null && vmName.equals(name)) {
					return image;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the EmulatorVM for the given EmulatorImage and EmulatorResolution.
	 *
	 * @param image the EmulatorImage instance
	 * @param res the EmulatorResolution the VM will use
	 * @return the EmulatorVM instance
	 * @throws EmulatorException if an EmulatorVM cannot be created for the given image or resolution
	 */
	public EmulatorVM getVM(EmulatorImage image, EmulatorResolution res) throws EmulatorException {

		// Null means the image cannot give a VM name for this resolution.
		String name = EmulatorVM.getVMName(image, res);
		if(name == null) {
			throw new EmulatorException("invalid image");
		}

		try {
			// find VM with this name
			IVBoxVM vm = findVBoxVM(name, res);

			return new EmulatorVM(sdk, vbox, name, image, res, vm);

		} catch(VBoxException e) {
			throw new EmulatorException(e);
		}
	}

	/**
	 * Find a IVBoxVM with the given name.
	 *
	 * @param name the VM name
	 * @return the matching IVBoxVM instance, or null if no match is found
	 * @throws VBoxException if an error occurs during the search
	 */
	private IVBoxVM findVBoxVM(String name, EmulatorResolution res) throws VBoxException {

		// match on extra data holding the emulator version
		IVBoxVM[] vms = vbox.getVMs();
		// Only VMs that carry the "palm.emulator.version" extra data are considered, so a plain
		// VirtualBox VM with the same name is ignored. The first VM whose name matches and that
		// has a mode equal in width, height and depth is returned. For example, a VM with only
		// 320x480x32 does not match 320x400x32.
		for(IVBoxVM vm : vms) {
			Map<String, String> extraData = vm.getExtraData();
			String version = extraData.get(EmulatorVM.EXTRA_DATA_VERSION);
			if(version != null) {
				// make sure image name matches
				String vmName = vm.getName();
				if(vmName.equals(name)) {
					// make sure resolution matches
					CustomVideoMode[] modes = vm.getCustomVideoModes();
					// A VM with no custom modes is logged and the search moves on to the next VM.
					if(modes.length == 0) {
						logger.warning("VM \"" + vmName + "\" has no custom video modes -- skipping");
					}
					else {
						for(CustomVideoMode mode : modes) {
							if(mode.getWidth() == res.getWidth() && mode.getHeight() == res.getHeight() && mode.getColorDepth() == res.getColorDepth()) {
								return vm;
							}
						}
					}
				}
			}
		}
		return null;
	}

	// private
	
	/**
	 * Search a folder for image files.
	 * @param folder
	 * @param images
	 */
	private void getImages(File folder, List<EmulatorImage> images) {
		// listFiles() gives null when the path is not a readable directory, and this is treated as
		// an empty folder. Its ordering is not guaranteed, so which of two same-named files in one
		// folder wins can vary.
		File[] files = folder.listFiles();
		if(files != null && files.length > 0) {
			EmulatorImage image;
			String name;
			for(File file : files) {
				// Subfolders are not searched.
				if(file.isDirectory()) {
					// TODO: support folders with the images inside them
					// for now we skip these folders
					if(logger.isLoggable(Level.WARNING)) {
						logger.warning("skipping folder " + file);
					}
				}
				else {
					image = new EmulatorImage(this, file);
					if(image.isValid()) {
						name = image.getName();

						// skip non-unique names
						for(EmulatorImage i : images) {
							if(i.getName().equals(name)) {
								if(logger.isLoggable(Level.WARNING)) {
									logger.warning("skipping duplicate image "+ file.toString() +" -- same name already exists ("+ i.getLocation() + ")");
								}
								image = null;
								break;
							}
						}
						if(image != null) {
							if(logger.isLoggable(Level.INFO)) {
								logger.info("adding image " + image.getLocation());
							}
							images.add(image);
						}
					}
					else {
						if(logger.isLoggable(Level.WARNING)) {
							logger.warning("skipping invalid image " + file.toString());
						}
					}
				}
			}
		}
	}
}
