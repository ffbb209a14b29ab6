package com.belraria.vbox.internal;

import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxManageParseException;

/**
 * Implementation for Media commands.
 */
public abstract class AbstractMedia {
	protected VBoxSystem vbox;

	public AbstractMedia(VBoxSystem vbox) {
		this.vbox = vbox;
	}

	/**
	 * Refresh cached data.
	 */
	public void refresh() { }

	/**
	 * Regenerate the UUID of a hard disk image.
	 * 
	 * @param imageFile the hard disk image, VMDK, VDI, or VHD
	 * @return the new hard disk UUID
	 * @throws VBoxException if error
	 */
	public String setHdUuid(String imageFile) throws VBoxException {
		// run already throws on a non-zero exit or an error line, so only successful output
		// reaches the parser.
		String[] output = vbox.getVBoxManage().run("internalcommands", "sethduuid", imageFile);
		return parseSetHdUuidResult(output);
	}
	/**
	 * Returns the trimmed text after the first colon of the first line that starts with "UUID
	 * changed to:", e.g. "UUID changed to: abc" gives "abc". If no such line is found, it throws.
	 */
	private static String parseSetHdUuidResult(String[] output)
			throws VBoxException {
		String uuid = null;
		for (int i = 0; i < output.length; ++i) {
			String line = output[i].trim();
			if (line.length() == 0) {
				continue;
			}
			if (line.startsWith("UUID changed to:")) {
				int sep = line.indexOf(':');
				if (line.length() > sep) {
					uuid = line.substring(sep + 1).trim();
					break;
				}
			}
		}
		if (uuid == null) {
			throw new VBoxManageParseException("missing UUID", output);
		}
		return uuid;
	}

    /**
     * Open the medium identified by the given device and file name with
     * "vboxmanage openmedium".
     * 
     * @param device the device argument passed to openmedium
     * @param imageFile path of the hard disk image, VMDK, VDI, VHD file, or
     * ISO image file
     * @param type the medium type passed with "-type" (may be <code>null</code>)
     * 
     * @throws VBoxException if error
     */
    public void openMedium(String device, String imageFile, String type) throws VBoxException {
        // "-type" and its value are passed only when type is non-null.
        if (type != null) {
            vbox.getVBoxManage().run("openmedium", device, imageFile, "-type", type);
        } else {
            vbox.getVBoxManage().run("openmedium", device, imageFile);
        }
    }

    /**
     * Closes a medium with "vboxmanage closemedium".
     * 
     * @param device the device argument passed to closemedium
     * @param imageFile path of the hard disk image, VMDK, VDI, VHD file, or
     * ISO image file
     * @throws VBoxException if error
     */
    public void closeMedium(String device, String imageFile) throws VBoxException {
        vbox.getVBoxManage().run("closemedium", device, imageFile);
    }
}
