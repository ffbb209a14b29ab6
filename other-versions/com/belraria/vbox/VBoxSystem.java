package com.belraria.vbox;

import java.util.ArrayList;
import java.util.Map;

/**
 * Represents the VirtualBox system.
 */
public class VBoxSystem
{
	/**
	 * Version string from system
	 */
	private String versionString;
	
	/**
	 * Version object
	 */
	private VBoxVersion version;
	
	/**
	 * System properties list as map of key,value
	 */
	private Map<String,String> systemProperties;
	
	/**
	 * Raw list of VMs as map of name,UUID
	 */
	private Map<String,String> vmList;
	
	/**
	 * VM objects created from the VM list
	 */
	private ArrayList<VBoxVM> vms;
	
	/**
	 * Constructs a new system object.
	 */
	public VBoxSystem()
	{
		vms = new ArrayList<VBoxVM>();
		// The constructor runs no VBoxManage command; every cache starts empty, so the first
		// getter call does the query.
		refresh();
	}
	
	/**
	 * Clears the cached system data.
	 */
	public void refresh()
	{
		// invalidate cached values
		versionString = null;
		version = null;
		systemProperties = null;
		vmList = null;
		// Dropping vms means the next getVMs call builds new VBoxVM objects, so instances handed
		// out before refresh are not the ones findVM returns afterwards.
		vms = null;
	}
	
	/**
	 * Is VirtualBox Installed.
	 * @return True if available
	 */
	public boolean isInstalled()
	{
		return VBoxManage.isInstalled();
	}
	
	/**
	 * Gets the VirtualBox version string.
	 * @return Version string
	 * @throws VBoxException Operation failed
	 */
	public String getVersionString() throws VBoxException
	{
		if(versionString == null)
			versionString = VBoxManage.getVersionString();
		return versionString;
	}
	
	/**
	 * Gets the VirtualBox version.
	 * @return Version number
	 * @throws VBoxException Operation failed
	 */
	public VBoxVersion getVersion() throws VBoxException
	{
		if(version == null)
		{
			int[] versionNumber = VBoxManage.getVersionNumber();
			// The version array needs at least three numbers; a shorter one throws
			// ArrayIndexOutOfBoundsException.
			version = new VBoxVersion(versionNumber[0], versionNumber[1], versionNumber[2]);
		}
		return version;
	}
	
	/**
	 * Gets the current virtual machine list.
	 * @return Virtual machine array
	 * @throws VBoxException Operation failed
	 */
	public VBoxVM[] getVMs() throws VBoxException
	{
		// get recent list of VMs from command line
		if(vmList == null)
			vmList = VBoxManage.listVMs();

		// update the instantiated VMs with recent list
		if(vms == null)
		{
			// generate object array to match list of VMs
			vms = new ArrayList<VBoxVM>();
			
			// add new VBoxVM object for each item in the list
			for(Map.Entry<String,String> entry : vmList.entrySet())
			{
				// get name element
				String name = entry.getKey();
				// One entry with an empty name or UUID aborts the whole listing with
				// VBoxException.
				if(name == null || name.length() == 0)
					throw new VBoxException("could not get VM name");
				
				// get UUID element
				String uuid = entry.getValue();
				if(uuid == null || uuid.length() == 0)
					throw new VBoxException("could not get VM UUID");

				// add new VM to list
				VBoxVM vm = new VBoxVM(uuid);
				vms.add(vm);
			}
		}
		
		// Each call returns a new array, but the VBoxVM objects inside are the cached ones until
		// refresh.
		return vms.toArray(new VBoxVM[vms.size()]);
	}
	
	/**
	 * Finds a VM by name or UUID from the current VM list.
	 * @param nameOrUuid VM name or UUID
	 * @return Found VM object, null on failure
	 * @throws VBoxException Operation failed
	 */
	public VBoxVM findVM(String nameOrUuid) throws VBoxException
	{
		// get recent list of VMs from command line
		if(vmList == null)
			vmList = VBoxManage.listVMs();

		// find VM in list
		for(Map.Entry<String,String> entry : vmList.entrySet())
		{
			// use matching name or UUID
			String name = entry.getKey();
			if(name == null || name.length() == 0)
				throw new VBoxException("could not get VM name");
			String uuid = entry.getValue();
			if(uuid == null || uuid.length() == 0)
				throw new VBoxException("could not get VM UUID");
			// nameOrUuid must not be null once the list has entries. The first entry whose name or
			// UUID matches wins.
			if(!nameOrUuid.equals(name) && !nameOrUuid.equals(uuid))
				continue;

			// create instances for VM array if necessary
			VBoxVM[] vms = getVMs();
			
			// find whether we've already created VM object
			for(VBoxVM vm : vms)
			{
				// The match is by UUID, so the result is the same instance getVMs returns.
				if(vm.getUUID().equals(uuid))
					return vm;
			}
		}

		// VM was not found in list
		return null;
	}
	
	/**
	 * Get the machine hard disk folder directory.
	 * @return System directory
	 * @throws VBoxException Operation failed
	 */
	public String getHardDiskFolder() throws VBoxException
	{
		// get recent list of properties from command line
		if(systemProperties == null)
			systemProperties = VBoxManage.listSystemProperties();
		
		// get specific path from list
		String value = systemProperties.get(VBoxManage.DEFAULT_HARD_DISK_FOLDER);
		// The property map is shared with getMachineFolder, so one listSystemProperties call
		// serves both until refresh.
		if(value == null || value.length() == 0)
			throw new VBoxException("could not get hard disk folder");
		
		return value;
	}
	
	/**
	 * Get the machine folder directory.
	 * @return System directory
	 * @throws VBoxException Operation failed
	 */
	public String getMachineFolder() throws VBoxException
	{
		// get recent list of properties from command line
		if(systemProperties == null)
			systemProperties = VBoxManage.listSystemProperties();
		
		// get specific path from list
		String value = systemProperties.get(VBoxManage.DEFAULT_MACHINE_FOLDER);
		if(value == null || value.length() == 0)
			throw new VBoxException("could not get machine folder");
		
		return value;
	}
	
	@Override
    public String toString()
    {
		StringBuilder buf = new StringBuilder();
		// If a getter fails, the text built so far is returned, e.g. "version=...\nhd_folder="
		// when the hard disk folder lookup fails.
		try
		{
			buf.append("version=");
			buf.append(getVersionString());
			buf.append("\nhd_folder=");
			buf.append(getHardDiskFolder());
			buf.append("\nmachine_folder=");
			buf.append(getMachineFolder());
		}
		catch(VBoxException ex)
		{
		}
		return buf.toString();
    }
}
