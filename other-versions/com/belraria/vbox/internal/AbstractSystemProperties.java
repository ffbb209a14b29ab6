package com.belraria.vbox.internal;

import com.belraria.vbox.IVBoxVM;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxManageParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implementation for System Properties commands.
 */
public abstract class AbstractSystemProperties {
	public static String DEFAULT_HARD_DISK_FOLDER = "Default hard disk folder";
	public static String DEFAULT_MACHINE_FOLDER = "Default machine folder";
	protected VBoxSystem vbox;
	protected Map<String, String> systemProperties;
	protected Map<String, String> vmList;
	protected ArrayList<IVBoxVM> vms = new ArrayList<IVBoxVM>();

	public AbstractSystemProperties(VBoxSystem vbox) {
		this.vbox = vbox;
		// refresh clears every cache, including the vms list set by the field initializer, so all
		// data is loaded lazily on first use.
		this.refresh();
	}

	/**
	 * Create and configure a new VM instance with the specified name and UUID.
	 *
	 * @param name VM name
	 * @param vmuuid VM UUID
	 * @return new VM instance
	 */
	protected abstract AbstractVM newVM(String name, String vmuuid) throws VBoxException;

	protected abstract AbstractVM newVM() throws VBoxException;

	public abstract IVBoxVM createVM(String name) throws VBoxException;
	/**
	 * Refresh cached data.
	 */
	public void refresh() {
		// With all three caches cleared, the next getter runs vboxmanage again.
		systemProperties = null;
		vmList = null;
		vms = null;
	}

	/**
	 * Return the list of currently registered VMs, as a list of VM instances.
	 *
	 * @return list of VM instances
	 * @throws VBoxException if error
	 */
	public IVBoxVM[] getVMs() throws VBoxException {
		if (vmList == null) {
			// refresh list of VMs from the system
			vmList = listVMs();
		}
		// The instance list is built from the cached name-to-UUID map. An empty name or UUID
		// aborts the whole build, not just that entry.
		if (vms == null) {
			// refresh internal list of IVBoxVM instances
			vms = new ArrayList<IVBoxVM>();
			for (Map.Entry<String,String> entry : vmList.entrySet()) {
				String name = entry.getKey();
				if (name == null || name.length() == 0) {
					throw new VBoxException("could not get VM name");
				}
				String uuid = entry.getValue();
				if (uuid == null || uuid.length() == 0) {
					throw new VBoxException("could not get VM UUID");
				}
				IVBoxVM vm = this.newVM(name, uuid);
				vms.add(vm);
			}
		}
		return vms.toArray(new IVBoxVM[vms.size()]);
	}

	/**
	 * Returns a single VM instance with the specified name or UUID.
	 *
	 * @param nameOrUuid the VM name or UUID
	 * @return the VM instance found, or <code>null</code>
	 * @throws VBoxException if error
	 */
	public IVBoxVM findVM(String nameOrUuid) throws VBoxException {
		if (vmList == null) {
			// refresh list of VMs from the system
			vmList = listVMs();
		}
		for (Map.Entry<String,String> entry : vmList.entrySet()) {
			String name = entry.getKey();
			if (name == null || name.length() == 0) {
				throw new VBoxException("could not get VM name");
			}
			String uuid = entry.getValue();
			if (uuid == null || uuid.length() == 0) {
				throw new VBoxException("could not get VM UUID");
			}
			// Matching is exact and case-sensitive, against either the name or the UUID.
			if (!nameOrUuid.equals(name) && !nameOrUuid.equals(uuid)) {
				continue;
			}
			// found name or UUID; refresh VM list
			IVBoxVM[] vms = getVMs();
			for (IVBoxVM vm : vms) {
				if (vm.getUUID().equals(uuid)) {
					return vm;
				}
			}
		}
		return null;
	}

	/**
	 * @return default folder for VDI and other images
	 */
	public String getHardDiskFolder() throws VBoxException {
		if (systemProperties == null) {
			systemProperties = listSystemProperties();
		}
		String value = systemProperties.get(DEFAULT_HARD_DISK_FOLDER);
		// A property that is present but empty throws as well.
		if (value == null || value.length() == 0) {
			throw new VBoxException("could not get hard disk folder");
		}
		return value;
	}
	/**
	 * @return default folder for VBoxInstances
	 */
	public String getMachineFolder() throws VBoxException {
		if (systemProperties == null) {
			systemProperties = listSystemProperties();
		}
		String value = systemProperties.get(DEFAULT_MACHINE_FOLDER);
		if (value == null || value.length() == 0) {
			throw new VBoxException("could not get machine folder");
		}
		return value;
	}

	/**
	 * Execute "vboxmanage list systemproperties" and return a map of the properties.
	 */
	private Map<String,String> listSystemProperties() throws VBoxException {
		String[] output = vbox.getVBoxManage().run("list", "systemproperties");
		return parseSystemProperties(output);
	}
	/**
	 * Parses the output of "vboxmanage list systemproperties" and returns a Map
	 * of name:value property pairs. Example:
	 * <pre>
	 * Minimum guest memory size:  4 MB
	 * Maximum guest memory size:  2039 MB
	 * Default hard disk folder:   /Users/user/.VirtualBox/HardDisks
	 * Default machine folder:     /Users/user/.VirtualBox/Machines
	 * VRDP authentication library: <null>
	 * (and more...)
	 * </pre>
	 * 
	 * @param output from vboxmanage --nologo list systemproperties
	 * @throws VBoxException if error
	 */
	private static Map<String,String> parseSystemProperties(String[] output)
			throws VBoxException {
		HashMap<String,String> map = new HashMap<String,String>();
		for (int i = 0; i < output.length; ++i) {
			String line = output[i].trim();
			if (line.length() == 0) {
				continue;
			}
			// The key is the text before the first colon and the value is the rest, both trimmed,
			// so a value keeps any further colons. Lines with no colon are skipped, and a repeated
			// key keeps its last value.
			int sep = line.indexOf(':');
			if (sep == -1) {
				continue;
			}
			String key = line.substring(0, sep).trim();
			if (key.length() <= 0 || line.length() <= sep) {
				continue;
			}
			String value = line.substring(sep + 1).trim();
			map.put(key, value);
		}
		// Both folder keys must be present, even with empty values, or the whole parse fails.
		if (!map.containsKey(DEFAULT_HARD_DISK_FOLDER)) {
			throw new VBoxManageParseException("missing " + DEFAULT_HARD_DISK_FOLDER, output);
		}
		if (!map.containsKey(DEFAULT_MACHINE_FOLDER)) {
			throw new VBoxManageParseException("missing " + DEFAULT_MACHINE_FOLDER, output);
		}
		return map;
	}

	/**
	 * Execute "vboxmanage list vms" and return a map of name:uuid of VMs
	 * that are currently registered.
	 * 
	 * @return map of VM name to UUID.
	 */
	public Map<String,String> listVMs() throws VBoxException {
		String[] output = vbox.getVBoxManage().run("list", "vms");
		return parseVMList(output);
	}
	/**
	 * Parses the output of "vboxmanage list vms" and returns a Map
	 * of name:uuid VM name to UUID. Example:
	 * <pre>
	 * "OpenSolaris2009.06 (64bit)" {02663f3d-e51a-4057-a651-680ff4bd7416}
	 * "Ubuntu 8.10"   {763b7898-1483-4a6d-a736-874fa9972e88}
	 * </pre>
	 * 
	 * @param commandOutput from vboxmanage --nologo list vms
	 * @throws VBoxException if error
	 */
	public static Map<String,String> parseVMList(String []commandOutput)
			throws VBoxException {
		HashMap<String,String> map = new HashMap<String,String>();
		for (int i = 0; i < commandOutput.length; ++i) {
			String line = commandOutput[i].trim();
			// Lines of 5 characters or fewer are skipped.
			if (line.length() == 0 || line.length() <= 5) {
				continue;
			}
			// get the name (in quotes)
			if (line.charAt(0) != '"') {
				continue;
			}
			// The name runs from the opening quote to the next quote, so a name cannot contain a
			// quote. For "Ubuntu 8.10"   {763b...} the name is Ubuntu 8.10.
			int sep = line.indexOf('"', 1);
			if (sep == -1) {
				continue;
			}
			String name = line.substring(1, sep);
			if (name.length() <= 0 || line.length() <= sep + 1) {
				continue;
			}

			// get the UUID
			sep = line.indexOf('{', sep + 1);
			if (sep == -1 || line.length() <= sep + 1) {
				continue;
			}
			int sep2 = line.indexOf('}', sep + 1);
			if (sep2 == -1) {
				continue;
			}
			String uuid = line.substring(sep + 1, sep2);
			if (name.length() <= 0 || uuid.length() <= 0) {
				continue;
			}
			// output
			map.put(name, uuid);
		}
		return map;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// Failures are swallowed, so the text can be partial, e.g. just "hd_folder=" if the first
		// lookup throws.
		try {
			buf.append("hd_folder=");
			buf.append(this.getHardDiskFolder());
			buf.append("\nmachine_folder=");
			buf.append(this.getMachineFolder());
		} catch (VBoxException e) {
			// skip
		}
		return buf.toString();
	}
}
