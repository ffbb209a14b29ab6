/*
 * Describes one emulator disk image: a name, a file that is either a .vmdk or a .zip holding one,
 * and the screen size the VM should use, 320x480 unless changed. isValid accepts the image only
 * when the name is set, the file exists and is or contains a vmdk, and both sizes are positive.
 * copyVmdk then writes the disk to a destination, streaming it straight out of the zip when
 * needed. An image built with an ImageManager answers getResolutions from that manager.
 */
package com.belraria.webos.emulator;

import com.belraria.osutil.FileUtil;
import com.belraria.osutil.ProgressReporter;
import com.belraria.webos.emulator.internal.ImageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Container for image-specific metadata.
 */
public class EmulatorImage
{
	public static final int DEFAULT_WIDTH = 320;
	public static final int DEFAULT_HEIGHT = 480;
	public static final int DEFAULT_COLOR_DEPTH = 32;

	public static final int ALT_WIDTH = 320;
	/**
	 * 480 - 80 gives an alternate height of 400 at the same 320 width.
	 */
	public static final int ALT_HEIGHT = DEFAULT_HEIGHT - 80;

	private String name;
	
	private File location;
	
	private int width;
	
	private int height;

	private ImageManager manager;

	/** Buffer size for reading the vmdk. */
	private static final int COPY_BUFFER_SIZE = 64 << 10;

	public EmulatorImage(String name, File location)
	{
		this.name = name;
		this.location = location;
		this.width = DEFAULT_WIDTH;
		this.height = DEFAULT_HEIGHT;
	}

	/**
	 * Names the image after its file and offers it at every resolution the manager knows.
	 */
	public EmulatorImage(ImageManager manager, File location)
	{
		// ImageHelper matches case-insensitively and trims the result, so disk.VMDK.ZIP becomes
		// disk. A file name with none of the .vmdk, .vmdk.zip or .zip suffixes yields a null name,
		// which makes isValid false.
		this(new ImageHelper().getImageName(location), location);
		this.manager = manager;
	}

	/**
	 * Copies every field, including the manager reference, so the copy can be changed through its
	 * setters without altering the original's name, file or size.
	 */
	public EmulatorImage(EmulatorImage other)
	{
		this.name = other.name;
		this.location = other.location;
		this.width = other.width;
		this.height = other.height;
		this.manager = other.manager;
	}

	public String getName()
	{
		return name;
	}

	public File getLocation()
	{
		return location;
	}

	public int getScreenWidth()
	{
		return width;
	}

	public int getScreenHeight()
	{
		return height;
	}

	public EmulatorResolution[] getResolutions()
	{
		return manager.getResolutions();
	}

	public int getColorDepth()
	{
		return DEFAULT_COLOR_DEPTH;
	}

	public boolean grubIsoRequired()
	{
		return true;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setLocation(File location)
	{
		this.location= location;
	}
	
	public void setScreenWidth(int width)
	{
		this.width = width;
	}
	
	public void setScreenHeight(int height)
	{
		this.height = height;
	}
	
	public boolean isValid()
	{
		// Because of short-circuit order, exists(), which may open and scan a zip, runs only when
		// a name is set.
		return (this.name != null &&
				exists() &&
				this.width > 0 &&
				this.height > 0);
	}

	private boolean exists()
	{
		if (location != null && location.exists()) {
			// First check if it's a VMDK
			if (FileUtil.getExtension(location.getName()).equalsIgnoreCase("vmdk")) {
				return true;
			}
			// check if it contains a VMDK file
			else if (FileUtil.getExtension(location.getName()).equalsIgnoreCase("zip")) {
				// now check for vmdk
				ZipFile zip = null;
				try {
					zip = new ZipFile(location);
					for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
						ZipEntry entry = e.nextElement();
						// Only the last path segment of the entry is tested, so a vmdk inside a
						// folder of the archive, such as images/disk.vmdk, also counts.
						String name = new File(entry.getName()).getName();
						String ext = FileUtil.getExtension(name);
						if (ext.equalsIgnoreCase("vmdk")) {
							return true;
						}
					}
				}
				catch (IOException e) {
					// An unreadable or corrupt zip counts as no image rather than raising an
					// error.
					return false;
				}
				finally {
					if (zip != null) {
						try { zip.close(); } catch (IOException e) { }
					}
				}
			}
		}

		return false;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Equality uses name, location and both sizes; the manager is not compared, so two images
		// that differ only in their manager are equal.
		if (obj == this)
			return true;
		
		if (!(obj instanceof EmulatorImage))
			return false;
		
		EmulatorImage other = (EmulatorImage)obj;
		
		if (!nullEquals(other.name, name))
			return false;
		if (!nullEquals(other.location, location))
			return false;
		if (other.width != width)
			return false;
		if (other.height != height)
			return false;
		
		return true;
	}
	
	@Override
	public String toString()
	{
		return getName();
	}
	
	private static boolean nullEquals(Object a, Object b)
	{
		// Two nulls are equal; a null against a value is not.
		if (a == null || b == null) {
			return (a == b);
		}
		else {
			return a.equals(b);
		}
	}
	
	/**
	 * Copy the vmdk into the requested location.
	 * 
	 * @param dest
	 * @param progress
	 * @throws IOException
	 */
	public void copyVmdk(File dest, ProgressReporter progress) throws IOException
	{
		if (location == null) {
			throw new FileNotFoundException("missing vmdk");
		}

		// The branches use the same extension test as exists(), so any location that passes that
		// check is also one this method can copy.
		if (FileUtil.getExtension(location.getName()).equalsIgnoreCase("vmdk")) {
			copyVmdkFile(location, dest, progress);
		}
		else if (FileUtil.getExtension(location.getName()).equalsIgnoreCase("zip")) {
			copyVmdkFromZip(location, dest, progress);
		}
		else {
			throw new FileNotFoundException(location.toString() + " missing vmdk");
		}
	}

	private void copyVmdkFile(File src, File dest, ProgressReporter progress) throws IOException
	{
		FileUtil.copyFile(src, dest, progress);
	}
	
	private void copyVmdkFromZip(File src, File dest, ProgressReporter progress) throws IOException
	{
		byte[] buffer = new byte[COPY_BUFFER_SIZE];
		FileInputStream input = null;
		ZipInputStream zipInput = null;
		ZipEntry zipEntry = null;
		boolean success = false;
		try {
			input = new FileInputStream(src);
			// ZipInputStream reads entries in archive order, so the zip is scanned once from the
			// start; the break below means only the first vmdk entry is copied.
			zipInput = new ZipInputStream(input);
			while ((zipEntry = zipInput.getNextEntry()) != null) {
				String name = new File(zipEntry.getName()).getName();
				String ext = FileUtil.getExtension(name);
				if (!ext.equalsIgnoreCase("vmdk")) {
					continue;
				}

				// This may be -1 when the entry header does not record a size, and the progress
				// reporter then receives -1 as its total.
				long total = zipEntry.getSize();
				if (com.belraria.osutil.internal.Logging.getLogger().isLoggable(Level.INFO)) {
					com.belraria.osutil.internal.Logging.getLogger().log(Level.INFO, "copying " + src + "$" + zipEntry.getName() + " to " + dest);
				}
				progress.begin("Copying " + zipEntry.getName() + " to " + dest, total);
				FileOutputStream output = null;
				try {
					output = new FileOutputStream(dest);
					int count = 0;
					while ((count = zipInput.read(buffer)) != -1) {
						output.write(buffer, 0, count);
						progress.worked(count);
					}
					output.flush();
					// Set only after the whole entry has been written and flushed; an exception
					// while copying skips it and propagates instead.
					success = true;
				}
				finally {
					if (output != null) {
						try {
							output.close();
						}
						catch (IOException e) {}
					}
					// done() runs in finally, so the reporter is closed out even when the copy
					// fails partway.
					progress.done();
				}
				break;
			}

			if (!success) {
				throw new FileNotFoundException("no vmdk found in " + location.toString());
			}
		}
		finally {
			// Closing the ZipInputStream also closes the file stream beneath it, so the file
			// stream is closed directly only when the wrapper was never created.
			if (zipInput != null) {
				try {
					zipInput.close();
				}
				catch (IOException e) {}
			}
			else if (input != null) {
				try {
					input.close();
				}
				catch (IOException e) {}
			}
		}
	}
}
