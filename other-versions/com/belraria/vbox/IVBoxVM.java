package com.belraria.vbox;

import java.util.List;
import java.util.Map;

/**
 * The IVBoxVM interface defines the interface provided by each specific virtualmachine. Use an instance of this interface to
 * control the state of a virtualbox vm. Retrieve a virtualmachine object with the {@link IVBoxSystem} interface.
 *
 * @see IVBoxSystem
 */

public interface IVBoxVM {
    /** VM info key 'name' */
    public static final String VM_NAME = "name";
    /** VM info key 'UUID' */
    public static final String VM_UUID = "UUID";
    /** VM info key 'CfgFile' */
    public static final String VM_CONFIG = "CfgFile";
    /** VM info key 'VMState' */
    public static final String VM_STATE = "VMState";
    /** VM info key 'CfgFile' */
    public static final String VM_CFGFILE = "CfgFile";
    /** VM info key 'hda' */
    public static final String VM_HDA_VMDK = "hda";
    /**
     * VM info keys 'hdb' and 'hdd', read through getVMInfo(name) like VM_HDA_VMDK.
     */
    public static final String VM_HDB_VMDK = "hdb";
    public static final String VM_HDD_VMDK = "hdd";
    /** VM info key 'HdaImageUUID' */
    public static final String VM_HDA_UUID = "HdaImageUUID";
    /** VM info key 'dvd' */
    public static final String VM_DVD_ISO = "dvd";
    /** VM info key 'DvdImageUUID' */
    public static final String VM_DVD_UUID = "DvdImageUUID";

    /**
     * BIOS setting names for modify. The logo settings match the fields of VBoxMachineConfig.Logo,
     * which holds the same values as read from the machine configuration.
     */
    public static final String MODIFY_VM_BIOSBOOTMENU = "biosbootmenu";
    public static final String MODIFY_VM_BIOSLOGOIMAGEPATH = "bioslogoimagepath";

    public static final String MODIFY_VM_BIOSLOGODISPLAYTIME = "bioslogodisplaytime";
    public static final String MODIFY_VM_BIOSLOGOFADEOUT = "bioslogofadeout";
    public static final String MODIFY_VM_BIOSLOGOFADEIN = "bioslogofadein";

    /**
     * Boot slot names for modify. There are four of them, matching the 1 to 4 entries that
     * setBootOrder accepts.
     */
    public static final String MODIFY_VM_BOOT1 = "boot1";
    public static final String MODIFY_VM_BOOT2 = "boot2";
    public static final String MODIFY_VM_BOOT3 = "boot3";
    public static final String MODIFY_VM_BOOT4 = "boot4";

    /**
     * Setting names for modify. The trailing 1 in nic1, and in the NAT names below, selects the
     * first network adapter, following the VBoxManage numbering.
     */
    public static final String MODIFY_VM_CLIPBOARD = "clipboard";
    public static final String MODIFY_VM_NIC1 = "nic1";

    /**
     * CPU and chipset feature setting names for modify.
     */
    public static final String MODIFY_VM_NESTEDPAGING = "nestedpaging";
    public static final String MODIFY_VM_HWVIRTEX = "hwvirtex";
    public static final String MODIFY_VM_PAE = "pae";
    public static final String MODIFY_VM_IOAPIC = "ioapic";
    public static final String MODIFY_VM_ACPI = "acpi";

    /**
     * Setting names for modify covering memory, video memory and guest OS type.
     */
    public static final String MODIFY_VM_VRAM = "vram";
    public static final String MODIFY_VM_MEMORY = "memory";
    public static final String MODIFY_VM_OSTYPE = "ostype";

    /**
     * Audio setting name for modify.
     */
    public static final String MODIFY_VM_AUDIO = "audio";

    /**
     * Drive setting names for modify. MODIFY_VM_HDA shares the string "hda" with VM_HDA_VMDK.
     * MODIFY_VM_DVD and MODIFY_VM_FLOPPY share their strings with the BOOT_DEVICE_* and
     * IVBoxSystem.MEDIUM_* constants. Use the constant meant for each call even where the strings
     * are equal, so one group can change without breaking another.
     */
    public static final String MODIFY_VM_HDA = "hda";
    public static final String MODIFY_VM_HDB = "hdb";
    public static final String MODIFY_VM_HDD = "hdd";
    public static final String MODIFY_VM_DVD = "dvd";
    public static final String MODIFY_VM_FLOPPY = "floppy";
    public static final String MODIFY_VM_IDECONTROLLER = "idecontroller";

    /**
     * NAT setting names for the first adapter. natpf1 takes port-forwarding rules, the same kind
     * of mapping that PortMap holds.
     */
    public static final String MODIFY_VM_NATDNSPROXY1 = "natdnsproxy1";
    public static final String MODIFY_VM_NATDNSHOSTRESOLVER1 = "natdnshostresolver1";
    public static final String MODIFY_VM_NATPF1 = "natpf1";


    /**
     * State names for a machine that is not running. discardState takes a "saved" machine to
     * "poweroff".
     */
    public static final String VM_STATE_ABORTED = "aborted";
    public static final String VM_STATE_SAVED = "saved";
    public static final String VM_STATE_POWEROFF = "poweroff";

    // VirtualBox Extra data constants
    public static final String EXTRA_DATA_CUSTOM_VIDEO_MODE = "CustomVideoMode";
    /**
     * Extra data keys for setExtraData and getExtraData. Each DNS key is EXTRA_DATA_PCNET_CONFIG
     * plus one more path segment, so a change to that path must be made in all three.
     */
    public static final String EXTRA_DATA_PCNET_CONFIG = "VBoxInternal/Devices/pcnet/0/LUN#0/Config";
    public static final String EXTRA_DATA_PCNET_DNSPROXY = "VBoxInternal/Devices/pcnet/0/LUN#0/Config/DNSProxy";
    public static final String EXTRA_DATA_PCNET_USEHOSTRESOLVER = "VBoxInternal/Devices/pcnet/0/LUN#0/Config/UseHostResolver";

    /**
     * Extra data key, read and written through getExtraData and setExtraData.
     */
    public static final String EXTRA_DATA_GUI_LAST_CLOSE_ACTION = "GUI/LastCloseAction";

    /**
     * The only values setBootOrder accepts as entries. Each entry names a boot device, not a
     * medium type, even where the string equals an IVBoxSystem.MEDIUM_* value.
     */
    public static final String BOOT_DEVICE_FLOPPY = "floppy";
    public static final String BOOT_DEVICE_DVD = "dvd";
    public static final String BOOT_DEVICE_DISK = "disk";
    public static final String BOOT_DEVICE_NET = "net";

    /**
     * Start up a VM.
     * 
     * @throws VBoxException
     */
    void start() throws VBoxException;

    /**
     * Start up a VM in headless mode, if <code>headless</code> is true.
     *
     * @param headless run vm in headless mode if true
     * @throws VBoxException
     */
    void startHeadless(boolean headless) throws VBoxException;

    /**
     * Stops a VM.
     * 
     * @throws VBoxException
     */
    void stop() throws VBoxException;

    /**
     * Deletes a VM from the disk, removing any registered or unregistered data. The VM cannot
     * be running when deleting it.
     *
     * @throws VBoxException
     */
    void delete() throws VBoxException;

    /**
     * @return true if the vm is registered with vboxmanage
     */
    boolean exists();

    /**
     * Refreshes the vboxmanage machine identification if vm was created with a uuid
     */
    void refresh();

    /**
     * Returns a map of name, value strings with information about this vm.
     *
     * @return a name, value map about this vm
     * @throws VBoxException
     */
    Map<String, String> getVMInfo() throws VBoxException;

    /**
     * Returns the value of <code>name</code>. One of VM_NAME, VM_UUID, VM_CONFIG, VM_STATE.
     *
     * @return the value of the field or <code>null</code> if it could not be found
     * @throws VBoxException
     */
    String getVMInfo(String name) throws VBoxException;

    /**
     * Returns the uuid of this virtual machine
     * 
     * @return uuid of the virtual machine
     * @throws VBoxException
     */
    String getUUID() throws VBoxException;
    
    /**
     * Returns the name of this virtual machine
     * 
     * @return the name of the virtual machine
     */
    String getName() throws VBoxException;
    
    /**
     * Returns the filename of this virtual machine
     * 
     * @return the filename of the virtual machine
     */
    String getVMConfigFile() throws VBoxException;

    /**
     * Returns the filename of the BIOS Logo configured for this VM
     * 
     * @return "" or BIOS LogoImagePath
     * @throws VBoxException
     */
    String getBiosLogoImage() throws VBoxException;

    /**
     * @return a human readable vm state or empty string
     */
    String getState() throws VBoxException;

    /**
     * @return the configuration file location, may return null if config file not yet available
     * @throws VBoxException
     */
    String getConfigFile() throws VBoxException;

    /**
     * Discards the saved state of a virtual machine which is not currently running.
     * This will take the machine to the Powered Off state.
     * @throws VBoxException
     */
    void discardState() throws VBoxException;

    /**
     * Runs the modifyVM command with <code>name</code> and <code>values</code>.
     *
     * @param name the name of the setting
     * @param values values for the name
     * @throws VBoxException
     */
    void modify(String name, String... values) throws VBoxException;

    /**
     * Runs the modifyVM command with each name, values sets.
     *
     * @param nameValues the name, values map to send to the modifyVM command
     * @throws VBoxException
     */
    void modify(Map<String,List<String>> nameValues) throws VBoxException;

    /**
     * Sets the extra data with key <code>ed</code> to <code>value</code>
     *
     * @param ed extra data key
     * @param value the value of the extra data key
     * @throws VBoxException
     */
    void setExtraData(String ed, String value) throws VBoxException;

    /**
     * Sets all the extra data from <code>extraData</code>
     *
     * @param extraData a map of key/values for extra data
     * @throws VBoxException if an error occurs
     */
    void setExtraData(Map<String, String> extraData) throws VBoxException;

    /**
     * Returns extra data value with key <code>ed</code> or <code>null</code> if not found
     *
     * @param ed extra data key
     * @return the string value of the extra data key or <code>null</code> if the key could not be found
     * @throws VBoxException
     */
    String getExtraData(String ed) throws VBoxException;

    /**
     * Returns a map of extra data key, value pairs for this VM or an empty map if no extra data is found.
     *
     * @return a map of extra data key, value pairs for this VM
     * @throws VBoxException
     */
    Map<String, String> getExtraData() throws VBoxException;

    /**
     * Add a custom video mode to this VM
     *
     * @param customvideomode custom video mode to add 
     * @throws VBoxException
     */
    void addCustomVideoMode(CustomVideoMode customvideomode) throws VBoxException;

    /**
     * Removes <code>customVideoMode</code> from this virtual machines settings.
     *
     * @param customVideoMode custom video mode to remove   
     * @throws VBoxException
     */
    void removeCustomVideoMode(CustomVideoMode customVideoMode) throws VBoxException;

    /**
     * Get the custom video mode list set on this VM
     *
     * @return the custom video modes or an empty array
     * @throws VBoxException
     */
    CustomVideoMode[] getCustomVideoModes() throws VBoxException;

    /**
     * Adds port map <code>map</code> to this vm.
     *
     * @param map port map to add
     * @throws VBoxException
     */
    void addPortMap(PortMap map) throws VBoxException;

    /**
     * Removes port map <code>map</code> from this vm.
     *
     * @param map port map to remove
     * @throws VBoxException
     */
    void removePortMap(PortMap map) throws VBoxException;

    /**
     * @return an array of port maps for this virtual machine or an empty array
     * @throws VBoxException
     */
    PortMap[] getPortMaps() throws VBoxException;

    /**
     * Sets the boot order for this VM. <code>order</code> must have between 1 and 4 entries that
     * make up the boot order.  Each entry must be one of the BOOT_DEVICE_* strings.
     *
     * @param order the boot order for this vm
     * @throws VBoxException
     */
    void setBootOrder(String[] order) throws VBoxException;

    /**
     * Returns the virtual machines hard disk image identification.
     *
     * @return the identification of the current hard disk image
     * @throws VBoxException
     */
    String getHardDiskImage() throws VBoxException;

    /**
     * Returns the virtual machines dvd disk image identification.
     *
     * @return the identification of the current dvd disk image
     * @throws VBoxException
     */
    String getDVDImage() throws VBoxException;

    /**
     * Adds storage controller <code>controller</code> on this VM.
     *
     * @param controller storage controller to add
     * @throws VBoxException
     */
    void addStorageController(StorageController controller) throws VBoxException;

    /**
     * Removes storage controller <code>controller</code> on this VM. Any media attached to the controller
     * is first detached before removing it.
     *
     * @param controller storage controller to remove
     * @throws VBoxException
     */
    void removeStorageController(StorageController controller) throws VBoxException;

    /**
     * Returns an array of storage controllers for this VM or an empty array
     *
     * @return an array of storage controllers for this VM or an empty array
     * @throws VBoxException
     */
    StorageController[] getStorageControllers() throws VBoxException;

    /**
     * Returns a storage controller with name <code>controller</code> or <code>null</code>
     * if no such controller exists.
     *
     * @param controller name of storage controller to find
     * @return the storage controller or <code>null</code>
     * @throws VBoxException
     */
    StorageController getStorageController(String controller) throws VBoxException;

    /**
     * Attaches <code>medium</code> to <code>controller</code>.
     *
     * @param controller the storage controller to attach media to
     * @param port the port on the storage controller to attach media
     * @param device the device on the port to attach media
     * @param type the medium type. one of {@link StorageController#MEDIA_TYPE_HDD} or
     *  {@link StorageController#MEDIA_TYPE_DVD}.
     * @param medium medium path, either a virtual disk file or uuid
     * @param passthrough passthrough to guest os
     * @throws VBoxException
     */
    void attachMedia(StorageController controller, int port, int device, String type,
                                   String medium, boolean passthrough) throws VBoxException;

    /**
     * Detaches any media attached at <code>port</code> and <code>device</code> on <code>controller</code>.
     *
     * @param controller the storage controller to detach media from
     * @param port the port on the storage controller to detach media
     * @param device the device on the port to detach media
     * @param type the medium type. one of {@link StorageController#MEDIA_TYPE_HDD} or
     *  {@link StorageController#MEDIA_TYPE_DVD}.
     * @param unregister true if the media is to unregistered from virtual box upon detaching
     * @throws VBoxException
     */
    void detachMedia(StorageController controller, int port, int device, String type,
                                   boolean unregister) throws VBoxException;

    /**
     * Returns an array of media (virtual disk images) attached to storage controller <code>controller</code>
     *
     * @param controller storage controller to query for attached media
     * @return an array of media attached to the storage controller or an empty array
     * @throws VBoxException
     */
    String[] getAttachedMedia(StorageController controller) throws VBoxException;
}
