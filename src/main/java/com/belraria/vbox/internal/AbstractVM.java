/*
 * Base for a handle on one VirtualBox virtual machine, bound by its UUID, that runs VBoxManage
 * commands through the owning VBoxSystem and leaves creating, modifying, starting, unregistering
 * and querying the VM to subclasses. Reads go through lazily filled caches: the showVMInfo
 * key/value map, the VM and global extra data maps, and the parsed machine configuration file. The
 * public methods that change the VM call refresh afterwards, which clears those caches and the
 * name so the next read fetches fresh data. Port forwarding rules and custom video modes are
 * stored as extra data entries under fixed key layouts. Most public methods first require a
 * non-null UUID and throw VBoxException otherwise.
 */
package com.belraria.vbox.internal;

import com.belraria.vbox.CustomVideoMode;
import com.belraria.vbox.IVBoxVM;
import com.belraria.vbox.PortMap;
import com.belraria.vbox.StorageController;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxMachineConfig;
import com.belraria.vbox.VBoxManageParseException;
import com.belraria.vbox.VBoxNotSupportedException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractVM implements IVBoxVM {

	/**
	 * Owning system; supplies the VBoxManage runner for every command issued here and is itself
	 * refreshed after delete.
	 */
	protected VBoxSystem vbox;
	/**
	 * Cached display name, filled from the "name" property by getName and cleared by refresh.
	 */
	protected String name;
	/**
	 * Identity of the bound VM; null means no VM is bound, and most methods then throw
	 * VBoxException while delete just returns.
	 */
	protected String uuid;
	/**
	 * Key/value map from showVMInfo, loaded on first use by the getters and exists, and cleared by
	 * refresh.
	 */
	protected Map<String,String> properties;
	/**
	 * Cached result of enumerating this VM's extra data; global extra data is cached separately in
	 * the next field.
	 */
	protected Map<String,String> extraData;
	protected Map<String,String> extraDataGlobal;
	/**
	 * Parsed machine configuration, loaded once by getConfig and cleared by refresh.
	 */
	protected VBoxMachineConfig configFile;
	private final Logger logger = Logger.getLogger("com.belraria.vbox");
	
	/**
	 * Leaves uuid null, so the handle is unbound until create assigns one.
	 */
	public AbstractVM(VBoxSystem vbox) {
		this.vbox = vbox;
		refresh();
	}
	
	/**
	 * refresh runs before name is assigned because refresh clears name; swapping the two lines
	 * would drop the given name.
	 */
	public AbstractVM(VBoxSystem vbox, String name, String uuid) throws VBoxException {
		this.vbox = vbox;
		this.uuid = uuid;
		refresh();
		this.name = name;
	}
	
	/**
	 * Must create the VM and return its UUID, which create stores; parameters may be null.
	 */
	protected abstract String createVM(String nameOrUUID, boolean register, Map<String, String> parameters) throws VBoxException;

	protected abstract void modifyVM(String uuidOrName, Map<String, List<String>> keyMap) throws VBoxException;

	/**
	 * The returned map is cached in properties by the getters, so it is fetched at most once
	 * between refreshes.
	 */
	protected abstract Map<String,String> showVMInfo(String uuidOrName) throws VBoxException;

	protected abstract void unregisterVM(String uuidOrName, boolean deleteFiles) throws VBoxException;
	
	/**
	 * startType is null when called from start, and "headless" or "vrdp" when called from
	 * startHeadless.
	 */
	protected abstract void startVM(String nameOrUUID, String startType) throws VBoxException;

	/**
	 * Returns the UUID of a VM.
	 * 
	 * @param nameOrUuid name or uuid of VM
	 * @return UUID of VM, or null if no VM matches
	 * @throws VBoxException
	 */
	protected String findUuid(String nameOrUuid) throws VBoxException {
		// Lists every registered VM and scans the name-to-UUID map parsed from that output.
		String[] cmdout = vbox.getVBoxManage().run("list", "vms");
		Map<String,String> vmmap = AbstractSystemProperties.parseVMList(cmdout);
		for (Map.Entry<String,String> entry : vmmap.entrySet()) {
			String vmName = entry.getKey();
			// A blank name or UUID on any entry aborts the whole lookup, even when it comes before
			// the matching entry.
			if (vmName == null || vmName.length() == 0) {
				throw new VBoxException("could not get VM name");
			}
			
			String vmUuid = entry.getValue();
			if (vmUuid == null || vmUuid.length() == 0) {
				throw new VBoxException("could not get VM UUID");
			}
			
			// Matches either form exactly and case-sensitively; the first match in the map's
			// iteration order wins.
			if ((nameOrUuid.equals(vmName) || nameOrUuid.equals(vmUuid))) {
				return vmUuid;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns true when a UUID is bound and the VM info is already cached or can be fetched; as a
	 * side effect a successful fetch is cached in properties.
	 */
	public boolean exists() {
		if (uuid == null) {
			return false;
		}
		
		try {
			if (properties == null) {
				properties = showVMInfo(uuid);
			}
			
			return true;
		} catch (VBoxException e) {
			return false;
		}
	}
	
	/**
	 * Parses output from 'showvminfo' command.
	 * 
	 * @param cmdout
	 * @return
	 */
	protected static Map<String,String> parseVMInfo(String[] cmdout) throws VBoxException {
		Map<String,String> props = new HashMap<String,String>();
		for (int i = 0; i < cmdout.length; i++) {
			String line = cmdout[i].trim();
			if (line.length() == 0) {
				continue;
			}
			
			// Splits on the first '=', so a value may itself contain '='; for example
			// description="a=b" gives key description and value a=b.
			int x = line.indexOf('=');
			if (x == -1) {
				continue;
			}
			String name = line.substring(0, x).trim();
			if (name.length() <= 0 || line.length() <= x) {
				continue;
			}
			
			String value = line.substring(x + 1).trim();
			value = stripOuterQuotes(value);
			// A repeated key overwrites the earlier value, and an empty value such as key= is
			// stored as an empty string.
			props.put(name, value);
		}
		
		return props;
	}
	
	/**
	 * Strips quotes from the outer limits of the specified string.
	 * 
	 * @param value
	 * @return A new string if quotes were stripped from the outer limits, 
	 * 		otherwise the same string.
	 */
	protected static String stripOuterQuotes(String value) {
		// Strips only a matching pair: "\"abc\"" becomes abc and "''" becomes empty, while a lone
		// quote or mixed quotes such as 'x" are returned unchanged.
		if (value.length() > 1) {
			char c = value.charAt(0);
			if (c == '\'' || c == '"') {
				char d = value.charAt(value.length() - 1);
				if (c == d) {
					value = value.substring(1, value.length() - 1);
				}
			}
		}
		return value;
	}
	
	/**
	 * Rejects a name already used by a registered VM, then creates and registers the VM in one
	 * step and binds this handle to the new UUID.
	 */
	public void create(String name) throws VBoxException {
		if (findUuid(name) != null) {
			throw new VBoxException("VM with name " + name + " already exists");
		}
		
		uuid = createVM(name, true, null); 
		// Clears caches so later reads query the newly created VM.
		refresh();
	}
	
	/**
	 * Checks that the virtual machine exists.
	 * 
	 * @throws VBoxException
	 */
	public void register() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");			
		}
	}
	
	public void start() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}

		startVM(uuid, null);
		refresh();
	}
	
	public void startHeadless(boolean vrdp) throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");			
		}
		
		// The start type string chosen here is passed unchanged to the subclass's startVM.
		if (vrdp) {
			startVM(uuid, "vrdp");
		}
		else {
			startVM(uuid, "headless");
		}
		
		refresh();
	}
	
	public void stop() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");			
		}

		// Stops by UUID via controlvm poweroff, then clears caches so getState reflects the new
		// state.
		stopVM(uuid);
		refresh();
	}

	/**
	 * Drops every cached value but keeps uuid, so the handle stays bound and the next getter
	 * re-queries the VM.
	 */
	public void refresh() {
		name = null;
		properties = null;
		extraData = null;
		extraDataGlobal = null;
		configFile = null;
	}
	
	public String getUUID() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");			
		}
		return uuid;
	}

	public String getName() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}
		
		// The name is derived from the cached properties; a missing or empty "name" entry is an
		// error instead of returning null.
		if (name == null) {
			if (properties == null) {
				properties = showVMInfo(uuid);
			}
			String tempName = properties.get("name");
			if (tempName == null || tempName.length() == 0) {
				throw new VBoxException("could not get VM name");
			}
			
			name = tempName;
		}
		
		return name;
	}

	/**
	 * Reads the "CfgFile" property; getConfig uses this path to load the parsed configuration.
	 */
	public String getVMConfigFile() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}
		
		if (properties == null) {
			properties = showVMInfo(uuid);
		}
		
		String file = properties.get("CfgFile");
		if (file == null || file.length() == 0) {
			throw new VBoxException("could not get VM config file");
		}
		
		return file;
	}

	/**
	 * Returns a reference to the actual virtual machine configuration 
	 * object.
	 * 
	 * @return VBoxMachineConfig
	 * @throws VBoxException
	 */
	protected VBoxMachineConfig getConfig() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}
		
		// Loads and parses the config file only when not cached; the stream is closed in finally
		// whether or not parsing succeeds.
		if (this.configFile == null) {
			String file = getVMConfigFile();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				ConfigFileReader reader  = new ConfigFileReader();
				this.configFile = reader.read(fis);
			}
			catch (FileNotFoundException e) {
				throw new VBoxException(e);
			}
			finally {
				if (fis != null) {
					try {
						fis.close();
					}
					catch (IOException e) {
						// ignore
					}
				}
			}
		}
		
		return this.configFile;
	}

	/**
	 * Returns the path to the BIOS logo image.
	 * 
	 * @return String
	 * @throws VBoxException
	 */
	public String getBiosLogoImage() throws VBoxException {
		VBoxMachineConfig config = getConfig();
		// Reads from the cached parsed configuration, so it reflects the file as of the last load
		// until refresh clears it.
		return config.machine.hardware.bios.logo.imagePath;
	}

	public String getState() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}

		if (properties == null) {
			properties = showVMInfo(uuid);
		}
		
		// Returns the raw "VMState" value; delete compares it against "poweroff".
		String state = properties.get("VMState");
		if (state == null || state.length() == 0) {
			throw new VBoxException("could not get VM state");
		}
		
		return state;
	}
	
	/**
	 * Same lookup as getVMConfigFile on the "CfgFile" property; toString uses this one.
	 */
	public String getConfigFile() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}

		if (properties == null) {
			properties = showVMInfo(uuid);
		}
		
		String configFile = properties.get("CfgFile");
		if (configFile == null || configFile.length() == 0) {
			throw new VBoxException("could not get VM config file");
		}
		
		return configFile;
	}
	
	public Map<String,String> getVMInfo() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}

		if (properties == null) {
			properties = showVMInfo(uuid);
		}
		
		// Returns a copy so callers cannot alter the cache.
		return new HashMap<String, String>(properties);
	}
	
	public String getVMInfo(String key) throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}

		if (properties == null) {
			properties = showVMInfo(uuid);
		}
		
		// Returns null when the key is absent rather than throwing.
		return properties.get(key);
	}
	
	/**
	 * Wraps the values in a single-entry map; for example modify("boot1", "dvd") passes
	 * {boot1=[dvd]} to modifyVM, the same shape setBootOrder builds.
	 */
	public void modify(String key, String... values) throws VBoxException {
		Map<String,List<String>> keyMap = new HashMap<String,List<String>>();
		keyMap.put(key, Arrays.asList(values));
		modifyVM(uuid, keyMap);
		refresh();
	}
	
	public void modify(Map<String, List<String>> keyMap) throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}

		modifyVM(uuid, keyMap);
		refresh();
	}

	/**
	 * Unlike other operations, an unbound handle is a silent no-op here.
	 */
	public void delete() throws VBoxException {
		if (uuid == null) {
			return;
		}
		
		String state = null;
		// A failure to read the state is logged and state stays null, which skips the discard step
		// but still unregisters.
		try {
			state = getState();
		}
		catch (VBoxException e) {
			logger.log(Level.WARNING, "unable to get vm state", e);
		}
		
		// Any state other than "poweroff" has its saved state discarded first; a failed discard is
		// logged and deletion continues.
		if (state != null && !state.equals("poweroff")) {
			try {
				discardVMState(uuid);
				refresh();
			}
			catch (VBoxException e) {
				logger.log(Level.WARNING, "unable to discard vm state", e);
			}
		}

		// Unregisters with deleteFiles true, then clears both this handle's caches and the
		// system's.
		unregisterVM(uuid, true);		
		refresh();
		vbox.refresh();
	}
	
	/**
	 * Discards the saved state of the virtual machine.
	 */
	public void discardState() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}
		
		discardVMState(uuid);
		refresh();
	}
	
	/**
	 * Runs discardstate for the given name or UUID without touching caches; public callers refresh
	 * afterwards.
	 */
	protected void discardVMState(String nameOrUuid) throws VBoxException {
		List<String> cmdargs = new ArrayList<String>();
		cmdargs.add("discardstate");
		cmdargs.add(nameOrUuid);
		vbox.getVBoxManage().run(cmdargs);
	}
	
	/**
	 * Sets global extra data.
	 */
	public void setExtraDataGlobal(String key, String value) throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}
		
		// The literal "global" is passed in place of a VM identifier; a UUID is still required
		// even though the data is not tied to this VM.
		setExtraData("global", key, value);
		refresh();
	}

	/**
	 * Returns value of global extra data.
	 */
	public String getExtraDataGlobal(String key) throws VBoxException {
		// Caches the whole global extra data map on first use; unlike most methods no bound UUID
		// is needed.
		if (extraDataGlobal == null) {
			extraDataGlobal = this.getExtraData("global", "enumerate");
		}
		
		return extraDataGlobal.get(key);
	}
	
	/**
	 * Sets virtual machine specific extra data.
	 * 
	 * @param key
	 * @param value
	 * @throws VBoxException
	 */
	public void setExtraData(String key, String value) throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}
		
		setExtraData(uuid, key, value);
		refresh();
	}
	
	/**
	 * Sets multiple key value pairs in extra data.
	 * 
	 * @param keyMap
	 * @throws VBoxException
	 */
	public void setExtraData(Map<String,String> keyMap) throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}

		// Issues one setextradata command per entry; if one fails, earlier entries stay applied
		// and the refresh below is skipped.
		for (Map.Entry<String,String> entry : keyMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			setExtraData(uuid, key, value);
		}

		refresh();
	}
	
	/**
	 * Returns the value of the extra data.
	 * 
	 * @param key
	 * @return
	 * @throws VBoxException
	 */
	public String getExtraData(String key) throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}
		
		if (extraData == null) {
			// Enumerates all extra data once and serves later lookups from the cache until
			// refresh.
			extraData = getExtraData(uuid, "enumerate");
		}
		
		return extraData.get(key);
	}
	
	/** 
	 * Returns all the available extra data. 
	 * 
	 * @return
	 * @throws VBoxException
	 */
	public Map<String,String> getExtraData() throws VBoxException {
		if (uuid == null) {
			throw new VBoxException("vm does not exist");
		}

		if (extraData == null) {
			extraData = getExtraData(uuid, "enumerate");
		}
		
		return new HashMap<String,String>(extraData);
	}
	
	/**
	 * Parses output from create VM result.
	 * 
	 * @param cmdout
	 * @return
	 */
	protected static String parseCreateVM(String[] cmdout) throws VBoxManageParseException {
		// Scans every line for the "Virtual machine" status line and the "UUID:" line; the UUID is
		// required along with the created flag.
		boolean created = false;
		boolean registered = false;
		String vmUuid = null;
		
		for (int i = 0; i < cmdout.length; i++) {
			String line = cmdout[i].trim();
			if (line.length() == 0) {
				continue;
			}
	
			// "created" and "registered" are detected independently as substrings, so one line can
			// set both flags.
			if (line.startsWith("Virtual machine")) {
				if (line.indexOf("created") != -1) {
					created = true;
				}
				if (line.indexOf("registered") != -1) {
					registered = true;
				}
			}
			
			// Takes everything after the first colon, so "UUID: 1234-abcd" yields 1234-abcd; a
			// later UUID line overwrites an earlier one.
			if (line.startsWith("UUID:")) {
				int x = line.indexOf(':');
				if (line.length() > x) {
					vmUuid = line.substring(x + 1).trim();
				}
			}
		}

		if (!created) {
			throw new VBoxManageParseException("missing created flag", cmdout);
		}
		
		if (vmUuid == null || vmUuid.length() == 0) {
			throw new VBoxManageParseException("missing UUID", cmdout);
		}
		
		return vmUuid;
	}

	/**
	 * Runs registervm with the given image file path; caches are not cleared here.
	 */
	protected void registerVM(String imageFile) throws VBoxException {
		List<String> cmdargs = new ArrayList<String>();
		cmdargs.add("registervm");
		cmdargs.add(imageFile);
		vbox.getVBoxManage().run(cmdargs);
	}

	/**
	 * Sets the specified extra data.
	 * 
	 * @param nameOrUuid
	 * @param key
	 * @param value can be null to remove extra data for the given key
	 * @throws VBoxException
	 */
	protected void setExtraData(String nameOrUuid, String key, String value) throws VBoxException {
		List<String> cmdargs = new ArrayList<String>();
		cmdargs.add("setextradata");
		cmdargs.add(nameOrUuid);
		cmdargs.add(key);
		// Omitting the value argument is how an entry is removed, which setVideoMode and
		// removePortMap rely on by passing null.
		if (value != null) {
			cmdargs.add(value);
		}
		vbox.getVBoxManage().run(cmdargs);
	}

	/**
	 * Returns the extra data.
	 * 
	 * @param nameOrUuid
	 * @param key enumerate to list all values
	 * @throws VBoxException
	 */
	protected Map<String,String> getExtraData(String nameOrUuid, String key) throws VBoxException {
		List<String> cmdargs = new ArrayList<String>();
		cmdargs.add("getextradata");
		cmdargs.add(nameOrUuid);
		cmdargs.add(key);
		// The key "enumerate" lists every entry; any other key reads just that one value.
		String[] cmdout = vbox.getVBoxManage().run(cmdargs);
		return parseGetExtraData(key, cmdout);
	}

	/**
	 * Splits a line such as "Key: CustomVideoMode1, Value: 800x600x32" into key CustomVideoMode1
	 * and value 800x600x32; the greedy first group makes the split fall at the last ", Value:".
	 */
	protected static final Pattern PATTERN_KEY_VALUE = Pattern.compile("^Key:\\s+(.+),\\s+Value:\\s+(.+)");
	protected static final Pattern PATTERN_VALUE_ONLY = Pattern.compile("^Value:\\s+(.+)");
	
	static Map<String,String> parseGetExtraData(String key, String[] cmdout) throws VBoxException {
		Map<String,String> keys = new HashMap<String,String>();
		
		// In enumerate mode each matching line adds its own key; lines that do not match are
		// ignored.
		if (key.equals("enumerate")) {
			Matcher matcher = PATTERN_KEY_VALUE.matcher("");
			for (int i = 0; i < cmdout.length; i++) {
				String line = cmdout[i];
				matcher.reset(line);
				if (matcher.find() && matcher.groupCount() == 2) {
					keys.put(matcher.group(1), matcher.group(2));
				}
			}
		}
		else {
			Matcher matcher = PATTERN_VALUE_ONLY.matcher("");
			for (int i = 0; i < cmdout.length; i++) {
				String line = cmdout[i];
				matcher.reset(line);
				// Every "Value:" line is stored under the requested key, so the last one wins;
				// with no matching line the map is empty and callers then see null.
				if (matcher.find() && matcher.groupCount() == 1) {
					keys.put(key, matcher.group(1));
				}
			}
		}

		return keys;
	}

	/**
	 * Despite the parameter name, callers pass the UUID; the command is controlvm with the
	 * poweroff action.
	 */
	protected void stopVM(String name) throws VBoxException {
		List<String> cmdargs = new ArrayList<String>();
		cmdargs.add("controlvm");
		cmdargs.add(name);
		cmdargs.add("poweroff");
		vbox.getVBoxManage().run(cmdargs);
	}
	
	/**
	 * Returns all port maps.
	 * 
	 * @return
	 * @throws VBoxException
	 */
	public PortMap[] getPortMaps() throws VBoxException {
		// Rebuilds port maps from the enumerated extra data, grouping keys by rule name.
		Set<Map.Entry<String,String>> extraDataEntries =  getExtraData().entrySet();
		final String prefix = "VBoxInternal/Devices/pcnet/0/LUN#0/Config/";
		Map<String,PortMap> map = new HashMap<String,PortMap>();
		
		for (Map.Entry<String,String> entry : extraDataEntries) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key.startsWith(prefix)) {
				// After the prefix, the rest is split at the last '/', so "ssh/GuestPort" gives
				// rule ssh and parameter GuestPort.
				key = key.substring(prefix.length());
				int x = key.lastIndexOf('/');
				if (x != -1) {
					String name = key.substring(0, x);
					String param = key.substring(x + 1);
					if (name.length() > 0 && param.length() > 0) {
						PortMap portMap = map.get(name);
						// A rule is created on its first key even if that key's parameter is
						// unrecognised, so partial or unknown entries still produce a PortMap.
						if (portMap == null) {
							portMap = new PortMap(name);
							map.put(name, portMap);
						}
						
						if (value != null) {
							// Parameter names are matched case-insensitively; a non-numeric port
							// is logged and that field left unset.
							if (param.equalsIgnoreCase("protocol")) {
								portMap.setProtocol(value);
							}
							else if (param.equalsIgnoreCase("guestport")) {
								try {
									int portNumber = Integer.valueOf(value);
									portMap.setGuestPort(portNumber);
								}
								catch (NumberFormatException e) {
									logger.log(Level.WARNING, "invalid port map value " + value, e);
								}
							}
							else if (param.equalsIgnoreCase("hostport")) {
								try {
									int portNumber = Integer.valueOf(value);
									portMap.setHostPort(portNumber);
								}
								catch (NumberFormatException e) {
									logger.log(Level.WARNING, "invalid port map value " + value, e);
								}
							}
						}
					}
				}
			}
		}
		
		// Rules come from a HashMap, so the array order is unspecified.
		Collection<PortMap> portMaps = map.values();
		return portMaps.toArray(new PortMap[portMaps.size()]);
	}
	
	/**
	 * An existing mode with the same width, height and colour depth makes this a no-op.
	 */
	public void addCustomVideoMode(CustomVideoMode videoMode) throws VBoxException {
		CustomVideoMode[] videoModes = getCustomVideoModes();
		
		// check if this video mode exists
		for (CustomVideoMode vm : videoModes) {
			if ((vm.getWidth() == videoMode.getWidth()) &&
					(vm.getHeight() == videoMode.getHeight()) &&
					(vm.getColorDepth() == videoMode.getColorDepth())) {
				return;
			}
		}
		
		// The new slot is the count plus one: with modes in slots 1 and 2 it writes
		// CustomVideoMode3; this relies on slots filled from 1 without gaps, which
		// removeCustomVideoMode maintains.
		setVideoMode(videoModes.length + 1, videoMode);
	}
	
	/**
	 * @param number
	 * @param videoMode can be null to remove
	 * @throws VBoxException
	 */
	protected void setVideoMode(int number, CustomVideoMode videoMode) throws VBoxException {
		// A null mode clears the slot's extra data key; otherwise it writes width x height x
		// depth, e.g. 1024, 768, 32 becomes "1024x768x32".
		if (videoMode == null) {
			setExtraData("CustomVideoMode" + number, null);
		}
		else {
			StringBuilder buf = new StringBuilder();
			buf.append(videoMode.getWidth());
			buf.append('x');
			buf.append(videoMode.getHeight());
			buf.append('x');
			buf.append(videoMode.getColorDepth());
			setExtraData("CustomVideoMode" + number, buf.toString());
		}
	}
	
	/**
	 * Matches on width, height and colour depth; every matching mode is left out of keepModes, and
	 * index records the last match.
	 */
	public void removeCustomVideoMode(CustomVideoMode videoMode) throws VBoxException {
		CustomVideoMode[] videoModes = getCustomVideoModes();
		List<CustomVideoMode> keepModes = new ArrayList<CustomVideoMode>(videoModes.length);
		
		// find video mode to remove and ensure we have stable array
		// omitting what we want to remove
		int index = -1;
		for (int i = 0; i < videoModes.length; i++) {
			CustomVideoMode vm = videoModes[i];
			if ((vm.getWidth() == videoMode.getWidth()) &&
					(vm.getHeight() == videoMode.getHeight()) &&
					(vm.getColorDepth() == videoMode.getColorDepth())) {
				index = i; // remove
			}
			else {
				keepModes.add(vm);
			}
		}
		
		// only remove if it exists
		if (index >= 0) {
			// clear the entry being removed
			setVideoMode(index + 1, null);
			
			// complex removal case is when this is
			// not the last entry:
			// - resequence down the values that follows
			if (index < videoModes.length - 1) {
				// With modes A, B, C in slots 1 to 3, removing B clears slot 2, rewrites A and C
				// into slots 1 and 2, then clears slot 3; removing the last mode only clears its
				// own slot.
				for (int i = 0; i < keepModes.size(); i++) {
					CustomVideoMode vm = keepModes.get(i);  
					setVideoMode(i + 1, vm);
				}
				// the last slot is now unused
				setVideoMode(videoModes.length, null);
			}
		}
	}

	/**
	 * Regex to parse WWWWxHHHHxDD or WWWWxHHHHxD video mode strings.
	 */
	private static final Pattern VIDEOMODE_PATTERN = Pattern.compile("^(\\d+)x(\\d+)x(\\d+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Collects extra data keys named CustomVideoMode plus a number whose value starts with three
	 * x-separated numbers; trailing text after the depth is ignored since the pattern is not
	 * anchored at the end.
	 */
	public CustomVideoMode[] getCustomVideoModes() throws VBoxException {
		Map<Integer,CustomVideoMode> map = new HashMap<Integer,CustomVideoMode>();
		Set<Map.Entry<String,String>> extraDataEntries =  getExtraData().entrySet();
		String prefix = "CustomVideoMode";
		
		Matcher resMatcher = VIDEOMODE_PATTERN.matcher("");
		
		for (Map.Entry<String,String> entry : extraDataEntries) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key.startsWith(prefix)) {
				key = key.substring(prefix.length());
				resMatcher.reset(value);
				if (resMatcher.find()) {
					try {
						// A non-numeric key suffix or out-of-range number fails the whole call
						// with VBoxException, but only when the value already matched the pattern.
						int customMode = Integer.parseInt(key);
						
						// match 1 width
						int width = Integer.parseInt(resMatcher.group(1));
						
						// match 2 height
						int height = Integer.parseInt(resMatcher.group(2));
						
						// match 3 colordepth
						int colorDepth = Integer.parseInt(resMatcher.group(3));
						
						map.put(customMode, new CustomVideoMode(width, height, colorDepth));
					}
					catch (NumberFormatException e) {
						throw new VBoxException(e);
					}
				}
			}
		}
		
		List<CustomVideoMode> videoModes = new ArrayList<CustomVideoMode>(map.size());
		// Only slots 1 to 16 are returned, in slot order; gaps are skipped, so the array index
		// does not equal the slot number, e.g. slots 2 and 5 return as elements 0 and 1.
		for (int i = 1; i <= 16; i++) {
			CustomVideoMode videoMode = map.get(i);
			if (videoMode != null) {
				videoModes.add(videoMode);
			}
		}

		return videoModes.toArray(new CustomVideoMode[videoModes.size()]);
	}
	
	/**
	 * Adds a port map.
	 * 
	 * @param portMap
	 * @throws VBoxException
	 */
	public void addPortMap(PortMap portMap) throws VBoxException {
		// Validates all fields before writing anything, so a rejected map leaves extra data
		// untouched.
		String name = portMap.getName();
		String protocol = portMap.getProtocol();
		int guestPort = portMap.getGuestPort();
		int hostPort = portMap.getHostPort();
		if (name == null || name.length() == 0) {
			throw new VBoxException("name not set");
		}
		
		if (protocol == null || protocol.length() == 0) {
			throw new VBoxException("protocol not set");
		}
		else {
			// The protocol is upper-cased, so "tcp" is accepted and stored as TCP.
			protocol = protocol.toUpperCase();
			if (!protocol.equals("TCP") &&
					!protocol.equals("UDP")) {
				throw new VBoxException("protocol must be TCP or UDP");
			}
		}
		
		if (guestPort == 0) {
			throw new VBoxException("guest port not set");
		}
		
		if (hostPort == 0) {
			throw new VBoxException("host port not set");
		}
		
		// Both ports must lie in 1 to 65535; zero is already reported separately as "not set"
		// above.
		if ((guestPort < 1 || guestPort > 65535) ||
				(hostPort < 1 || hostPort > 65535)) {			
			throw new VBoxException("invalid port range");
		}
		
		// Writes three keys under the rule name in one batch; for rule ssh mapping host 2222 to
		// guest 22 they are .../Config/ssh/Protocol=TCP, .../GuestPort=22 and .../HostPort=2222.
		Map<String,String> extraData = new HashMap<String,String>();
		String key = "VBoxInternal/Devices/pcnet/0/LUN#0/Config/" + name + "/Protocol";
		extraData.put(key, protocol);
		
		key = "VBoxInternal/Devices/pcnet/0/LUN#0/Config/" + name + "/GuestPort";
		extraData.put(key, String.valueOf(guestPort));

		key = "VBoxInternal/Devices/pcnet/0/LUN#0/Config/" + name + "/HostPort";
		extraData.put(key, String.valueOf(hostPort));
		
		this.setExtraData(extraData);
	}
	
	public void removePortMap(PortMap portMap) throws VBoxException {
		final String name = portMap.getName();
		if (name == null || name.length() == 0) {
			throw new VBoxException("name not set");
		}

		Map<String,String> extraData = new HashMap<String,String>();
		String key = "VBoxInternal/Devices/pcnet/0/LUN#0/Config/" + name + "/Protocol";
		// Null values make setExtraData omit the value argument, which removes each of the three
		// keys.
		extraData.put(key, null);
		
		key = "VBoxInternal/Devices/pcnet/0/LUN#0/Config/" + name + "/GuestPort";
		extraData.put(key, null);

		key = "VBoxInternal/Devices/pcnet/0/LUN#0/Config/" + name + "/HostPort";
		extraData.put(key, null);
		
		this.setExtraData(extraData);
	}
	
	@Override
	public String toString() {
		// An unbound handle prints "unknown" without running any command.
		if (uuid == null) {
			return "unknown";
		}
		StringBuilder buf = new StringBuilder();
		// The first VBoxException stops appending, so the text contains only the fields gathered
		// before it.
		try {
			buf.append("name=");
			buf.append(getName());
			buf.append("\nuuid=");
			buf.append(getUUID());
			buf.append("\nstate=");
			buf.append(getState());
			buf.append("\nconfig=");
			buf.append(getConfigFile());
			buf.append("\nhd=");
			buf.append(getHardDiskImage());
			buf.append("\ndvd=");
			buf.append(getDVDImage());
		}
		catch (VBoxException e) {
			// ignore for convenience
		}
		return buf.toString();
	}
	
	public void setBootOrder(String[] devices) throws VBoxException {
		// Only four boot slots exist; a shorter array is padded with "none", e.g. {dvd, disk} sets
		// boot1=dvd, boot2=disk, boot3=none, boot4=none.
		if (devices.length > 4) {
			throw new VBoxNotSupportedException();
		}
		
		// A LinkedHashMap keeps boot1 to boot4 in order when passed to modifyVM.
		Map<String,List<String>> settings = new LinkedHashMap<String,List<String>>();
		for (int i = 0; i < 4; i++) {
			String device = "none";
			if (i < devices.length) {
				device = devices[i];
			}

			settings.put("boot" + (i + 1), Arrays.asList(device));
		}
		
		modify(settings);
	}

	/**
	 * Device names accepted in setBootOrder's array, alongside "none" for an unused slot.
	 */
	public static final String BOOT_DEVICE_FLOPPY = "floppy";
	public static final String BOOT_DEVICE_DVD = "dvd";
	public static final String BOOT_DEVICE_DISK = "disk";
	public static final String BOOT_DEVICE_NET = "net";

	/**
	 * This and the storage and media operations below throw VBoxNotSupportedException unless a
	 * subclass overrides them.
	 */
	public String getHardDiskImage() throws VBoxException {
		throw new VBoxNotSupportedException();
	}

	public String getDVDImage() throws VBoxException {
		throw new VBoxNotSupportedException();
	}

	public void addStorageController(StorageController controller) throws VBoxException {
		throw new VBoxNotSupportedException();
	}

	public void removeStorageController(StorageController controller) throws VBoxException {
		throw new VBoxNotSupportedException();		
	}

	public StorageController[] getStorageControllers() throws VBoxException {
		throw new VBoxNotSupportedException();
	}

	public StorageController getStorageController(String name) throws VBoxException {
		throw new VBoxNotSupportedException();
	}

	public void attachMedia(StorageController controller, int port, int device, String type, String medium, boolean force) throws VBoxException {
		throw new VBoxNotSupportedException();
	}

	public void detachMedia(StorageController controller, int port, int device, String type, boolean force) throws VBoxException {
		throw new VBoxNotSupportedException();
	}

	public String[] getAttachedMedia(StorageController controller) throws VBoxException {
		throw new VBoxNotSupportedException();
	}
}
