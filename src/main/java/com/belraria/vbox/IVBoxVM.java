package com.belraria.vbox;

import java.util.List;
import java.util.Map;

/**
 * Virtual machine interface
 * <p>
 * The methods <code>getVMInfo(), refresh(),
 * getUUID(), getName(), getConfigFile(), and getState()</code>
 * require a call to VirtaulBox and can throw a
 * VBoxException when attempting to read VirtaulBox information.
 */
public interface IVBoxVM {

	public static final String 
		VM_NAME					= "name",
		VM_UUID					= "UUID",
		VM_CONFIG				= "CfgFile",
		VM_STATE 				= "VMState",
		VM_CFGFILE				= "CfgFile",
		VM_HDA_VMDK				= "hda",
		VM_HDB_VMDK				= "hdb",
		VM_HDD_VMDK				= "hdd",
		VM_HDA_UUID				= "HdaImageUUID",
		VM_DVD_ISO				= "dvd",
		VM_DVD_UUID				= "DvdImageUUID",
		
		MODIFY_VM_BIOSBOOTMENU			= "biosbootmenu",
		MODIFY_VM_BIOSLOGOIMAGEPATH		= "bioslogoimagepath",
		MODIFY_VM_BIOSLOGODISPLAYTIME	= "bioslogodisplaytime",
		MODIFY_VM_BIOSLOGOFADEOUT		= "bioslogofadeout",
		MODIFY_VM_BIOSLOGOFADEIN		= "bioslogofadein",
		MODIFY_VM_BOOT1					= "boot1",
		MODIFY_VM_BOOT2					= "boot2",
		MODIFY_VM_BOOT3					= "boot3",
		MODIFY_VM_BOOT4					= "boot4",
		MODIFY_VM_CLIPBOARD				= "clipboard",
		MODIFY_VM_NIC1					= "nic1",
		MODIFY_VM_NESTEDPAGING			= "nestedpaging",
		MODIFY_VM_HWVIRTEX			 	= "hwvirtex",
		MODIFY_VM_PAE 					= "pae",
		MODIFY_VM_IOAPIC				= "ioapic",
		MODIFY_VM_ACPI					= "acpi",
		MODIFY_VM_VRAM					= "vram",
		MODIFY_VM_MEMORY				= "memory",
		MODIFY_VM_OSTYPE				= "ostype",
		MODIFY_VM_AUDIO					= "audio",
		MODIFY_VM_HDA					= "hda",
		MODIFY_VM_HDB					= "hdb",
		MODIFY_VM_HDD					= "hdd",
		MODIFY_VM_DVD					= "dvd",
		MODIFY_VM_FLOPPY				= "floppy",
		MODIFY_VM_IDECONTROLLER			= "idecontroller",
		MODIFY_VM_NATDNSPROXY1			= "natdnsproxy1",
		MODIFY_VM_NATDNSHOSTRESOLVER1	= "natdnshostresolver1",
		MODIFY_VM_NATPF1				= "natpf1",
		
		VM_STATE_ABORTED 				= "aborted",
		VM_STATE_SAVED 					= "saved",
		VM_STATE_POWEROFF 				= "poweroff",

		EXTRA_DATA_CUSTOM_VIDEO_MODE	= "CustomVideoMode",
		EXTRA_DATA_PCNET_CONFIG			= "VBoxInternal/Devices/pcnet/0/LUN#0/Config",
		EXTRA_DATA_PCNET_DNSPROXY		= "VBoxInternal/Devices/pcnet/0/LUN#0/Config/DNSProxy",
		EXTRA_DATA_PCNET_USEHOSTRESOLVER= "VBoxInternal/Devices/pcnet/0/LUN#0/Config/UseHostResolver",
		EXTRA_DATA_GUI_LAST_CLOSE_ACTION= "GUI/LastCloseAction",	// powerOff, powerOffRestoring, saveState, shutdown, ...
		EXTRA_DATA_GLOBAL_GUI_UPDATE_DATE = "GUI/UpdateDate",
		EXTRA_DATA_GLOBAL_GUI_SUPPRESS_MESSAGES = "GUI/SuppressMessages",
		EXTRA_DATA_GLOBAL_GUI_UPDATE_NEVER = "never",
		EXTRA_DATA_GLOBAL_GUI_SUPPRESS_DEFAULT = ",remindAboutAutoCapture,remindAboutMouseIntegrationOff,remindAboutMouseIntegrationOn,confirmInputCapture",
		
		BOOT_DEVICE_FLOPPY	= "floppy",
		BOOT_DEVICE_DVD		= "dvd",
		BOOT_DEVICE_DISK	= "disk",
		BOOT_DEVICE_NET		= "net";

	/**
	 * Boot a virtual machine.
	 * <p>
	 * When starting a virtual machine, a GUI window will be displayed.
	 * 
	 * @throws VBoxException
	 */
	public void start() throws VBoxException;

	/**
	 * Boot a virtual machine without a GUI window.
	 * 
	 * @param vrdp <true> to boot the VM with its remote display (VRDP) server
	 * @throws VBoxException
	 */
	public void startHeadless(boolean vrdp) throws VBoxException;

	/**
	 * Shutdown (stop) a running virtual machine.
	 * 
	 * @throws VBoxException
	 */
	public void stop() throws VBoxException;

	/**
	 * Unregister and deletes a virtual machine and its disk images.
	 * 
	 * @throws VBoxException
	 */
	public void delete() throws VBoxException;
	
	/**
	 * Indicates whether the VM exists in the list of all VMs for this
	 * instance of VirtualBox.
	 * <p>
	 * When exists() returns <true>, the VM's configuration cache is valid.
	 * 
	 * @return <true> if the virtual machine exists
	 */
	public boolean exists();

	/**
	 * Resets the cached information about the virtual machine.
	 */
	public void refresh();

	/**
	 * Convenience method returns Map of the virtual machine's information.
	 * The cached information is updated when necessary.
	 * 
	 * @return a map containing all VirtualBox information about the virtual
	 * machine
	 */
	public Map<String, String> getVMInfo() throws VBoxException;

	/**
	 * Convenience method returns a property of the virtual machine's
	 * information.  The cached information is updated when necessary.
	 * 
	 * @param key
	 * @return information about key
	 * @see IVBoxVM#VM_NAME
	 */
	public String getVMInfo(String key) throws VBoxException;

	/**
	 * Returns the virtual machine's UUID, which is always an immutable
	 * field.  The cached information is updated when necessary.
	 * @return String
	 */
	public String getUUID() throws VBoxException;

	/**
	 * Returns the virtual machine's name, which may change.
	 * The cached information is updated when necessary.
	 * @return String
	 */
	public String getName() throws VBoxException;

	/**
	 * Returns the full pathname for the virtual machine's configuration file.
	 * The cached information is updated when necessary.
	 * @return String configuration file
	 */
	 public String getVMConfigFile() throws VBoxException;

	/**
	 * Returns the full pathname for the BIOS logo's JPG image.
	 * The cached information is updated when necessary.
	 * @return String The full pathname for the BIOS logo's JPG image.
	 */
	 public String getBiosLogoImage() throws VBoxException;

	/**
	 * Returns the virtual machine's state.
	 * @return String The virtual machine's state.
	 */
	public String getState() throws VBoxException;

	/**
	 * Returns the full pathname for the virtual machine's configuration file.
	 * The cached information is updated when necessary.
	 * @return String The full pathname of the virtual machine's vbox file.
	 */
	public String getConfigFile() throws VBoxException;

	/**
	 * Discards the virtual machine's saved state.
	 */
	public void discardState() throws VBoxException;
	
	/**
	 * Modifies the virtual machine's settings.
	 * @param key Setting name
	 * @param values Setting values
	 */
	public void modify(String key, String... values) throws VBoxException;

	/**
	 * Modifies the virtual machine's settings.
	 * @param map Map of key/values
	 */
	public void modify(Map<String, List<String>> map) throws VBoxException;
	
	/**
	 * Sets a global (VirtualBox.xml) extra data item.
	 *  
	 * @param key item name, e.g., "GUI/UpdateDate"
	 * @param value item value, e.g., "never"
	 */
	public void setExtraDataGlobal(String key, String value) throws VBoxException;
	
	/**
	 * Returns a global (VirtualBox.xml) extra data item.
	 */
	public String getExtraDataGlobal(String key) throws VBoxException;
	
	/**
	 * Sets a virtual machine extra data item.
	 *  
	 * @param key item name, e.g., "CustomVideoMode"
	 * @param value item value
	 */
	public void setExtraData(String key, String value) throws VBoxException;
	
	/**
	 * Sets an extra data items from the given map of data.
	 * The map's keys and values may be null to indicate that
	 * the setting should be unset.
	 * 
	 * @param map of extra data items
	 */
	public void setExtraData(Map<String, String> map) throws VBoxException;
	
	/**
	 * Gets a virtual machine extra data item.
	 */
	public String getExtraData(String key) throws VBoxException;

	/**
	 * Returns a map of virtual machine extra data.
	 */
	public Map<String,String> getExtraData() throws VBoxException;
	
	/**
	 * Add a custom VGA mode.
	 * 
	 * @param mode
	 * @throws VBoxException
	 */
	public void addCustomVideoMode(CustomVideoMode mode) throws VBoxException;
	
	/**
	 * Remove a custom VGA mode.
	 * 
	 * @param mode
	 * @throws VBoxException
	 */
	public void removeCustomVideoMode(CustomVideoMode mode) throws VBoxException;
	
	/**
	 * Convenience method for enumerating Videos.
	 */
	public CustomVideoMode[] getCustomVideoModes() throws VBoxException;
	 
	/**
	 * Add a NAT port mapping.
	 * 
	 * @param portMap
	 * @throws VBoxException
	 */
	public void addPortMap(PortMap portMap) throws VBoxException;
	
	/**
	 * Remove a NAT port mapping.
	 * 
	 * @param portMap
	 * @throws VBoxException
	 */
	public void removePortMap(PortMap portMap) throws VBoxException;
	
	/**
	 * Convenience method for enumerating PortMaps.
	 */
	public PortMap[] getPortMaps() throws VBoxException;

	/**
	 * Convenience method for configuring DVD, floppy boot devices
	 * @param devs boot devices in boot order
	 * @throws VBoxException
	 */
	public void setBootOrder(String[] devs) throws VBoxException;

	/**
	 * Convenience method for getting the hard disk image
	 * @throws VBoxException
	 */
	public String getHardDiskImage() throws VBoxException;

	/**
	 * Convenience method for getting the DVD image
	 * @throws VBoxException
	 */
	public String getDVDImage() throws VBoxException;

	/** 
	 * Add a storage (IDE, SATA) controller to the virtual machine.
	 * @param sc
	 */
	public void addStorageController(StorageController sc) throws VBoxException;

	/** 
	 * Remove a storage (IDE, SATA) controller from the virtual machine.
	 * @param sc
	 */
	public void removeStorageController(StorageController sc) throws VBoxException;

	/** 
	 * Return an Array of Storage (IDE, SATA) controllers from the virtual machine.
	 * @return StorageController[]
	 */
	public StorageController[] getStorageControllers() throws VBoxException;

	/** 
	 * Return a storage (IDE, SATA) controller from the virtual machine.
	 * @return StorageController or null if not found.
	 */
	public StorageController getStorageController(String name) throws VBoxException;

	/** 
	 * Attach a resource to a storageController.
	 * This method is currently usually only implemented with an IDE controller.
	 * @param sc Storage (IDE, SATA) controller
	 * @param port Port
	 * @param device Device
	 * @param type disk, dvddrive, fdd
	 * @param medium File path or UUID
	 * @param forceUnmount
	 */
	public void attachMedia(
		StorageController sc, 
		int port, 
		int device,
		String type,
		String medium, 
		boolean forceUnmount
	) throws VBoxException;

	/** 
	 * Detach a resource from a storageController.
	 * This method is currently usually only implemented with an IDE controller.
	 * @param sc Storage (IDE, SATA) controller
	 * @param port Port
	 * @param device Device
	 * @param type disk, dvddrive, fdd
	 * @param forceUnmount
	 */
	public void detachMedia(
		StorageController sc, 
		int port, 
		int device,
		String type,
		boolean forceUnmount
	) throws VBoxException;

	/** 
	 * Return an Array of the media attached to a storage (IDE, SATA) controller.
	 * @return String[]
	 */
	public String[] getAttachedMedia(StorageController sc) throws VBoxException;
}
