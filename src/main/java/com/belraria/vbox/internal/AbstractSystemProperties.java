package com.belraria.vbox.internal;

import com.belraria.vbox.IVBoxVM;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxManageParseException;
import com.belraria.vbox.VBoxVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Caches VBoxManage output. A null cache field means stale, and the next getter re-runs the
 * command.
 */
public abstract class AbstractSystemProperties {

	/**
	 * Keys must match the text before the first colon of `list systemproperties` output exactly,
	 * after trimming.
	 */
	public static String
		DEFAULT_HARD_DISK_FOLDER = "Default hard disk folder",
		DEFAULT_MACHINE_FOLDER = "Default machine folder";

	//references
	protected VBoxSystem vbox;

	//data members
	protected Map<String, String> systemProperties;
	protected Map<String, String> vmList;
	/**
	 * This initial list is discarded: the constructor calls refresh(), which sets vms to null, so
	 * getVMs() builds it on first use.
	 */
	protected ArrayList<IVBoxVM> vms = new ArrayList<IVBoxVM>();

	/**
	 * Create a system property object for VirtualBox.
	 * 
	 * @param vbox the reference to the higher layer so we can fetch what we need
	 */
	public AbstractSystemProperties(VBoxSystem vbox) {
		this.vbox = vbox;
		// refresh() is overridable. An override runs here, before the subclass's own field
		// initializers.
		refresh();
	}

	protected abstract AbstractVM newVM(String name, String UUID) throws VBoxException;
	protected abstract AbstractVM newVM() throws VBoxException;
	public abstract IVBoxVM createVM(String name) throws VBoxException;

	/**
	 * refresh flushes all of the cached data.
	 * This would be called if an instrumented command
	 * was issued otside this package.
	 */
	public void refresh() {
		systemProperties = null;
		vmList = null;
		vms = null;
	}

	/**
	 * Returns array of virtual machines.
	 * 
	 * @return IVBoxVM[]
	 */
	public IVBoxVM[] getVMs() throws VBoxException {
		// vmList and vms are filled independently. findVM() may load vmList while vms stays null.
		if (vmList == null)
			vmList = listVMs();
		if (vms == null) {
			vms = new ArrayList<IVBoxVM>();
			Iterator<Map.Entry<String, String>> i = vmList.entrySet().iterator();
			while (i.hasNext()) {
				Map.Entry<String, String> curr = i.next();
				String name = curr.getKey();
				if (name == null || name.length() == 0) {
					throw new VBoxException("could not get VM name");
				}
				String UUID = curr.getValue();
				if (UUID == null || UUID.length() == 0) {
					throw new VBoxException("could not get VM UUID");
				}
				IVBoxVM vm = newVM(name, UUID);
				vms.add(vm);
			}
		}
		// A new array is returned each call, but the VM objects inside are the cached ones.
		return vms.toArray(new IVBoxVM[vms.size()]);
	}

	/**
	 * Locates a virtual machine object by UUID or name
	 * and returns that for success, else null.
	 * 
	 * @param nameOrUUID Virtual machine name or UUID
	 * @return IVBoxVM
	 */
	public IVBoxVM findVM(String nameOrUUID) throws VBoxException {
		if (vmList == null) {
			vmList = listVMs();
		}
		Iterator<Map.Entry<String, String>> i = vmList.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<String, String> curr = i.next();
			String name = curr.getKey();
			if (name == null || name.length() == 0) {
				throw new VBoxException("could not get VM name");
			}
			String UUID = curr.getValue();
			if (UUID == null || UUID.length() == 0) {
				throw new VBoxException("could not get VM UUID");
			}
			// A match on either name or UUID is resolved by UUID, so the caller gets the same
			// cached object getVMs() returns. A null nameOrUUID throws here once the list is
			// non-empty.
			if (nameOrUUID.equals(name) || nameOrUUID.equals(UUID)) {
				IVBoxVM[] vms = getVMs();
				for (int c=0; c<vms.length; ++c) {
					if (vms[c].getUUID().equals(UUID)) {
						return vms[c];
					}
				}
			}
		}
		// Returns null when nothing matches, including when vms holds no VM with the listed UUID.
		return null;
	}

	/**
	 * This method returns the path to the system's hard
	 * disk folder, e.g.: "~/Library/VirtualBox/vdi".
	 * 
	 * @return String
	 */
	public String getHardDiskFolder() throws VBoxException {
		if (systemProperties == null)
			systemProperties = listSystemProperties();
		String hdf = systemProperties.get(DEFAULT_HARD_DISK_FOLDER);
		if (hdf == null || hdf.length() == 0) {
			throw new VBoxException("could not get hard disk folder");
		}
		return hdf;
	}

	/**
	 * This method returns the path to the system's machine
	 * folder, e.g.: "~/Library/VirtualBox/Machines".
	 * 
	 * @return String
	 */
	public String getMachineFolder() throws VBoxException {
		if (systemProperties == null)
			systemProperties = listSystemProperties();
		String mf = systemProperties.get(DEFAULT_MACHINE_FOLDER);
		if (mf == null || mf.length() == 0) {
			throw new VBoxException("could not get machine folder");
		}
		return mf;
	}

	/**
	 * Runs the `VBoxManage list systemproperties` command and parses
	 * the output into a hash table.
	 * 
	 * @return Map
	 * @throws VBoxException
	 */
	protected Map<String, String> listSystemProperties() throws VBoxException {
		String[] result = vbox.getVBoxManage().run("list", "systemproperties");
		return parseSystemProperties(result);
	}

	/**
	 * Parses the output of the `VBoxManage list systemproperties` command
	 * into a hash table. Different versions have other lists of information.
	 * 
	 * @param input
	 * @return Map
	 */
	private Map<String, String> parseSystemProperties(String[] input) throws VBoxException {
	    HashMap<String, String> map = new HashMap<>();
		for (int c=0; c<input.length; ++c) {
			String s = input[c].trim();
			if (s.length() != 0) {
				// Split at the first colon only, so values containing colons stay whole. "Default
				// machine folder:  C:\VMs" gives the value "C:\VMs". Lines without a colon or with
				// an empty key are skipped, and a repeated key keeps its last value.
				int i = s.indexOf(':');
				if (i != -1) {
					String k = s.substring(0, i).trim();
					if (k.length() > 0 && s.length() > i) {
						String v = s.substring(i+1).trim();
						map.put(k, v);
					}
				}
			}
		}
		if (!map.containsKey(DEFAULT_MACHINE_FOLDER)) {
			throw new VBoxManageParseException("missing " + DEFAULT_MACHINE_FOLDER, input);
		}
		// The hard disk folder is only required before 4.0. compareMajorMinor makes every 3.x fail
		// this check and 4.0.x pass it, whatever the micro or build.
		if (vbox.getVersion().compareMajorMinor(VBoxVersion.VERSION40) < 0) {
			if (!map.containsKey(DEFAULT_HARD_DISK_FOLDER)) {
				throw new VBoxManageParseException("missing " + DEFAULT_HARD_DISK_FOLDER, input);
			}
		}
		return map;
	}

	/**
	 * Runs the `VBoxManage list vms` command and parses
	 * the output into a hash table.
	 * 
	 * @return Map
	 */
	public Map<String, String> listVMs() throws VBoxException {
		String[] result = vbox.getVBoxManage().run("list", "vms");
		return parseVMList(result);
	}

	/**
	 * This is intended for use via the api for a system building a registry.
	 * 
	 * @param commandOutput
	 * @return Map
	 */
	public static Map<String,String> parseVMList(String[] commandOutput) throws VBoxException {
		// The map is keyed by name, so two VMs with the same name leave only the UUID listed last.
		HashMap<String,String> map = new HashMap<String,String>();
		for (int c=0; c<commandOutput.length; ++c) {
			String line = commandOutput[c].trim();
			if (line.length() != 0) {
				// Expected line: "name" {uuid}. The name ends at the second quote, and the UUID is
				// the text between the next '{' and '}', without braces. Lines not starting with a
				// quote, or 5 characters or shorter, are ignored.
				if (line.length() > 5 && line.charAt(0) == '"') {
					int i = line.indexOf('"', 1);
					if (i != -1) {
						String name = line.substring(1, i);
						if (name.length() > 0 && line.length() > i+1) {
							i = line.indexOf('{', i+1);
							if (i != -1 && line.length() > i+1) {
								int j = line.indexOf('}', i+1);
								if (j != -1) {
									String UUID = line.substring(i+1, j);
									if (name.length() > 0 && UUID.length() > 0) {
										map.put(name, UUID);
									}
								}
							}
						}
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * Exceptions are swallowed, so output can be partial. On 4.0+ with no hard disk folder listed,
	 * the result is just "hd_folder=".
	 */
	public String toString() {
		StringBuilder buf = new StringBuilder();
		try {
			buf.append("hd_folder=");		buf.append(getHardDiskFolder());
			buf.append("\nmachine_folder=");	buf.append(getMachineFolder());
		} catch (VBoxException e) {
		}
		return buf.toString();
	}
}
