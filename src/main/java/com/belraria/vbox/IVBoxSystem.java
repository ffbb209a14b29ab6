package com.belraria.vbox;

/**
 * The IVBoxSystem interface defines the generic abstraction on top of the vboxmanage binary.
 * Use an instance of this interface to work with virtualbox. Create
 * an instance by using the {@link VBox} class.
 *
 * @see VBox
 */
public interface IVBoxSystem {
    /** Value indicating to use the default (system) conversion mode */
    public static final int CONVERT_DEFAULT = 0;
    /** Value indicating to always save any changes as direct conversion is not supported */
    public static final int CONVERT_SAVE = 1;
    /** Value indicating to always make a backup of changes */
    public static final int CONVERT_BACKUP = 2;
    /** Value indicating to always ignore changes */
    public static final int CONVERT_IGNORE = 3;
    
    /** Medium type defining a hard disk attachment */
    public static final String MEDIUM_DISK = "disk";
    /** Medium type defining a DVD disc attachment */
    public static final String MEDIUM_DVD = "dvd";
    /** Medium type defining a floppy attachment */
    public static final String MEDIUM_FLOPPY = "floppy";

    /**
     * Returns the VirtualBox version (<major>.<minor>.<patch>) running on this system.
     *
     * @return the version of VirtualBox installed on this system
     * @throws VBoxException
     */
    VBoxVersion getVersion() throws VBoxException;

    /**
     * Returns the setting for converting media in new VirtualBox versions.
     *
     * @return a value indicating how media is converted to new versions.
     */
    int getConvertSettings();

    /**
     * Sets the setting for converting media in new VirtualBox versions.
     *
     * @param convertSettings the setting to convert media.
     */
    void setConvertSettings(int convertSettings);

    /**
     * Assume working against VirtualBox <code>version</code>.
     *
     * @param version
     */
    void assumeVersion(VBoxVersion version);

    /**
     * @return the hard disk folder used by virtualbox
     * @throws VBoxException
     */
    String getHardDiskFolder() throws VBoxException;

    /**
     * @return the machine folder used by virtualbox
     * @throws VBoxException
     */
    String getMachineFolder() throws VBoxException;

    /**
     * Enumerate the registered virtual machines
     *
     * @return an array of the registered virtual machines
     * @throws VBoxException
     */
    IVBoxVM[] getVMs() throws VBoxException;

    /**
     * Finds a virtual machine with name <code>vmName</code>
     *
     * @param vmName VM name to lookup
     * @return the virtual machine or <code>null</code> if it could not be found
     * @throws VBoxException
     */
    IVBoxVM findVM(String vmName) throws VBoxException;

    /**
     * Creates a virtual machine with name <code>vmName</code>
     *
     * @param vmName the vmName of the virtual machine
     * @return the newly created virtual machine
     * @throws VBoxException
     */
    IVBoxVM createVM(String vmName) throws VBoxException;

    /**
     * Gives the hard disk image file <code>imageFile</code> a new UUID.
     *
     * @param imageFile path of the hard disk image
     * @return the new UUID
     * @throws VBoxException
     */
    String setHdUuid(String imageFile) throws VBoxException;

    /**
     * Opens the image file <code>imageFile</code> and adds it to the media registry of the virtualbox system.
     *
     * @param device The kind of the medium, can be MEDIUM_FLOPPY, MEDIUM_DVD or MEDIUM_DISK.
     * @param imageFile path of the image file.
     * @param type optional type of the medium, or <code>null</code>.
     * @throws VBoxException
     */
    void openMedium(String device, String imageFile, String type) throws VBoxException;
    
    /**
     * Closes the image file <code>imageFile</code> and removes it from the media registry of the VirtualBox system.
     *
     * @param device The kind of the medium, can be MEDIUM_FLOPPY, MEDIUM_DVD or MEDIUM_DISK.
     * @param imageFile path of the image file.
     * @throws VBoxException
     */
    void closeMedium(String device, String imageFile) throws VBoxException;
}
