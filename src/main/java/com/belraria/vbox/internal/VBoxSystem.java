package com.belraria.vbox.internal;

import com.belraria.vbox.IVBoxManageCmd;
import com.belraria.vbox.IVBoxSystem;
import com.belraria.vbox.IVBoxVM;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxVersion;
import com.belraria.vbox.internal.vbox30.VBox30Manage;
import com.belraria.vbox.internal.vbox30.VBox30Media;
import com.belraria.vbox.internal.vbox30.VBox30SystemProperties;
import com.belraria.vbox.internal.vbox31.VBox31Manage;
import com.belraria.vbox.internal.vbox31.VBox31Media;
import com.belraria.vbox.internal.vbox31.VBox31SystemProperties;
import com.belraria.vbox.internal.vbox32.VBox32Manage;
import com.belraria.vbox.internal.vbox32.VBox32Media;
import com.belraria.vbox.internal.vbox32.VBox32SystemProperties;
import com.belraria.vbox.internal.vbox40.VBox40Manage;
import com.belraria.vbox.internal.vbox40.VBox40Media;
import com.belraria.vbox.internal.vbox40.VBox40SystemProperties;

/**
 * Chooses version-specific implementations of the manage command, media and system properties. It
 * uses the assumed version if one is set, otherwise the installed one. Media and properties are
 * cached once built. The manage command is rebuilt on every call.
 */
public class VBoxSystem implements IVBoxSystem {

	private VBoxSetup setup;
	private AbstractMedia media;
	private AbstractSystemProperties properties;

	// convert settings action types
	public static final int CONVERT_DEFAULT = 0;
	public static final int CONVERT_SAVE = 1;
	public static final int CONVERT_BACKUP = 2;
	public static final int CONVERT_IGNORE = 3;

	/**
	 * Holds one of the CONVERT_* values. It starts at 0, which is CONVERT_DEFAULT.
	 */
	private int convertSettings;

	// The version to assume when parsing the vbox output.
	private VBoxVersion assumeVersion;

	public VBoxSystem() {
	}

	public VBoxSetup getSetup() {
		if(setup == null) {
			setup = new VBoxSetup();
		}
		return setup;
	}

	/**
	 * Only refreshes subsystems that already exist and never creates them. The cached
	 * implementation stays the same, even if the installed version has changed since.
	 */
	public void refresh() {

		// force refreshes of internal subsystems
		if(media != null)
			media.refresh();
		if(properties != null)
			properties.refresh();
	}

	/**
	 * An assumed version takes precedence, and the setup is not consulted while one is set.
	 */
	public VBoxVersion getVersion() throws VBoxException {
		if(assumeVersion != null)
			return assumeVersion;
		else
			return getSetup().getVersion();
	}

	public IVBoxManageCmd getVBoxManage() throws VBoxException {

		// Use the version specific implementation of the VBoxManage command.
		// This implementation is retrieved fresh each time so that we allow
		// for version changes to occur.
		if(getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0)
			return new VBox30Manage(this);
		else if(getVersion().compareMajorMinor(VBoxVersion.VERSION32) < 0)
			return new VBox31Manage(this);
		else if(getVersion().compareMajorMinor(VBoxVersion.VERSION40) < 0)
			return new VBox32Manage(this);
		else
			return new VBox40Manage(this);
	}

	/**
	 * The cached instance keeps the class chosen for the version at first use. Only
	 * assumeVersion() clears it.
	 */
	public AbstractSystemProperties getSystemProperties() throws VBoxException {
		if(properties == null) {

			// Use the version specific implementation of the SystemProperties command.
			// This implementation is cached.
			if(getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0)
				properties = new VBox30SystemProperties(this);
			else if(getVersion().compareMajorMinor(VBoxVersion.VERSION32) < 0)
				properties = new VBox31SystemProperties(this);
			else if(getVersion().compareMajorMinor(VBoxVersion.VERSION40) < 0)
				properties = new VBox32SystemProperties(this);
			else
				properties = new VBox40SystemProperties(this);
		}
		return properties;
	}

	public IVBoxVM createVM(String name) throws VBoxException {
		return getSystemProperties().createVM(name);
	}

	public IVBoxVM[] getVMs() throws VBoxException {
		return getSystemProperties().getVMs();
	}
	
	public IVBoxVM findVM(String nameOrUuid) throws VBoxException {
		return getSystemProperties().findVM(nameOrUuid);
	}

	public String getHardDiskFolder() throws VBoxException {
		return getSystemProperties().getHardDiskFolder();
	}

	public String getMachineFolder() throws VBoxException {
		return getSystemProperties().getMachineFolder();
	}

	/**
	 * Same version-to-class mapping as getSystemProperties(). For example, 3.1.x gives VBox31Media
	 * and 4.0 or later gives VBox40Media.
	 */
	protected AbstractMedia getMedia() throws VBoxException {
		if(media == null) {

			// Use the version specific implementation of the Media command.
			// This implementation is cached.
			if(getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0)
				media = new VBox30Media(this);
			else if(getVersion().compareMajorMinor(VBoxVersion.VERSION32) < 0)
				media = new VBox31Media(this);
			else if(getVersion().compareMajorMinor(VBoxVersion.VERSION40) < 0)
				media = new VBox32Media(this);
			else
				media = new VBox40Media(this);
		}
		return media;
	}

	/**
	 * Set or generate a UUID for the hard disk image file.
	 * @param imageFile the path to the hard disk image file to modify
	 * @return the new UUID
	 * @throws VBoxException if the command fails
	 */
	public String setHdUuid(String imageFile) throws VBoxException {
		return getMedia().setHdUuid(imageFile);
	}

	/**
	 * Opens the given image file and adds it to the media registry.
	 * @param device
	 * @param imageFile
	 * @throws VBoxException
	 */
	public void openMedium(String device, String imageFile, String type) throws VBoxException {
		getMedia().openMedium(device, imageFile, type);
	}

	/**
	 * Closes the given image file and removes it from the media registry.
	 * This is used to close a file previously opened by openMedium().
	 * @param imageFile
	 * @throws VBoxException
	 */
	public void closeMedium(String device, String imageFile) throws VBoxException {
		getMedia().closeMedium(device, imageFile);
	}

	/**
	 * Returns a summary string of this VBox installation.
	 * The string currently includes the installation version.
	 */
	@Override
	public String toString() {
		// Never throws. If the version cannot be read, the result is just "version=".
		StringBuilder buf = new StringBuilder();
		try {
			buf.append("version=");
			buf.append(getVersion().toString());
		} catch(VBoxException e) {
			// nothing we can add if version fails here
		}
		return buf.toString();
	}

	public int getConvertSettings() {
		return convertSettings;
	}

	/**
	 * Sets how the settings file is handled when converting an image file.
	 *
	 * @param settings one of CONVERT_DEFAULT, CONVERT_SAVE, CONVERT_IGNORE or CONVERT_BACKUP
	 */
	public void setConvertSettings(int settings) {
		// No range check is done, so any int is stored as given.
		convertSettings = settings;
	}

	/**
	 * Passing null switches back to the version detected by a fresh VBoxSetup. The caches are
	 * cleared so the next lookup rebuilds them for the new version.
	 */
	public void assumeVersion(VBoxVersion version) {
		this.assumeVersion = version;

		// invalidate all our cached subsystems
		setup = null;
		media = null;
		properties = null;
	}
}
