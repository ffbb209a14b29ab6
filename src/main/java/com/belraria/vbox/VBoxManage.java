/*
 * Drives the VBoxManage command-line tool through static methods and turns its text output into
 * Java values. Most command methods follow the same path. They build an argument list that starts
 * with addDefaultArgs, run it through ShellCommand using the executable from the shared helper,
 * and wait for it to finish. A nonzero exit code throws VBoxErrorResult before any parsing;
 * otherwise the output lines go to a matching parse method. Every parse method calls parseErrors
 * first, so an error, warning, syntax-error or "[!]" line fails the call even after a zero exit;
 * some parsers then extract a map, a UUID or a success marker. The public static CONVERT_SETTINGS
 * switches are shared state read by addDefaultArgs, and CommandException from the shell layer is
 * rewrapped as VBoxException.
 */
package com.belraria.vbox;

import com.belraria.osutil.ShellCommand;
import com.belraria.osutil.ShellCommand.CommandException;
import com.belraria.vbox.internal.ExtraDataCommands;
import com.belraria.vbox.internal.Logging;
import com.belraria.vbox.internal.VBoxManageCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * The VBoxManage command provides a friendly wrapper around the VBoxManage
 * shell command.
 */
public class VBoxManage {

    /**
     * Global switches read by addDefaultArgs on every command that calls it. At most one
     * conversion option is emitted: CONVERT_SETTINGS takes precedence over
     * CONVERT_SETTINGS_BACKUP, which takes precedence over CONVERT_SETTINGS_IGNORE. Changing one
     * affects all later calls.
     */
    public static boolean CONVERT_SETTINGS = false;
    public static boolean CONVERT_SETTINGS_BACKUP = false;
    public static boolean CONVERT_SETTINGS_IGNORE = false;

    /**
     * Keys that listSystemProperties output must contain; parseSystemProperties rejects output
     * lacking either of them, even after a zero exit code.
     */
    public static String DEFAULT_HARD_DISK_FOLDER = "Default hard disk folder"; //$NON-NLS-1$
    public static String DEFAULT_MACHINE_FOLDER = "Default machine folder"; //$NON-NLS-1$
    /**
     * Keys into the map returned by showVMInfo, matching the text before '=' in its output lines;
     * VM_CONFIG and VM_CFGFILE hold the same key.
     */
    public static String VM_NAME = "name"; //$NON-NLS-1$
    public static String VM_UUID = "UUID"; //$NON-NLS-1$
    public static String VM_CONFIG = "CfgFile"; //$NON-NLS-1$
    public static String VM_STATE = "VMState"; //$NON-NLS-1$
    public static String VM_HDA_VMDK = "hda"; //$NON-NLS-1$
    public static String VM_HDB_VMDK = "hdb"; //$NON-NLS-1$
    public static String VM_HDD_VMDK = "hdd"; //$NON-NLS-1$
    public static String VM_HDA_UUID = "HdaImageUUID"; //$NON-NLS-1$
    public static String VM_DVD_ISO = "dvd"; //$NON-NLS-1$
    public static String VM_DVD_UUID = "DvdImageUUID"; //$NON-NLS-1$
    public static String VM_CFGFILE = "CfgFile"; //$NON-NLS-1$
    public static String VM_LIST_VM_NAME = "Name"; //$NON-NLS-1$
    public static String VM_LIST_VM_UUID = "UUID"; //$NON-NLS-1$

    public static String MEDIUM_DISK = "disk"; //$NON-NLS-1$
    public static String MEDIUM_DVD = "dvd"; //$NON-NLS-1$
    public static String MEDIUM_FLOPPY = "floppy"; //$NON-NLS-1$

    /**
     * Key that createVM strips from its option map, because registration is driven by its boolean
     * parameter instead.
     */
    public static final String CREATE_VM_REGISTER = "register"; //$NON-NLS-1$

    /**
     * Option names for the keyMap of modifyVM, which turns each key into a "-" prefixed flag
     * followed by its value; for example MODIFY_VM_MEMORY with value "512" becomes the two
     * arguments "-memory 512".
     */
    public static final String MODIFY_VM_BIOSBOOTMENU = "biosbootmenu"; //$NON-NLS-1$
    public static final String MODIFY_VM_BIOSLOGOFADEOUT = "bioslogofadeout"; //$NON-NLS-1$
    public static final String MODIFY_VM_BIOSLOGOFADEIN = "bioslogofadein"; //$NON-NLS-1$
    public static final String MODIFY_VM_BIOSLOGOIMAGEPATH = "bioslogoimagepath"; //$NON-NLS-1$
    public static final String MODIFY_VM_BIOSLOGODISPLAYTIME = "bioslogodisplaytime"; //$NON-NLS-1$
    public static final String MODIFY_VM_BOOT1 = "boot1"; //$NON-NLS-1$
    public static final String MODIFY_VM_BOOT2 = "boot2"; //$NON-NLS-1$
    public static final String MODIFY_VM_BOOT3 = "boot3"; //$NON-NLS-1$
    public static final String MODIFY_VM_BOOT4 = "boot4"; //$NON-NLS-1$
    public static final String MODIFY_VM_HDA = "hda"; //$NON-NLS-1$
    public static final String MODIFY_VM_HDB = "hdb"; //$NON-NLS-1$
    public static final String MODIFY_VM_HDD = "hdd"; //$NON-NLS-1$
    public static final String MODIFY_VM_DVD = "dvd"; //$NON-NLS-1$
    public static final String MODIFY_VM_FLOPPY = "floppy"; //$NON-NLS-1$
    public static final String MODIFY_VM_IDECONTROLLER = "idecontroller"; //$NON-NLS-1$
    public static final String MODIFY_VM_CLIPBOARD = "clipboard"; //$NON-NLS-1$
    public static final String MODIFY_VM_NIC1 = "nic1"; //$NON-NLS-1$
    public static final String MODIFY_VM_NESTEDPAGING = "nestedpaging"; //$NON-NLS-1$
    public static final String MODIFY_VM_HWVIRTEX = "hwvirtex"; //$NON-NLS-1$
    public static final String MODIFY_VM_PAE = "pae"; //$NON-NLS-1$
    public static final String MODIFY_VM_IOAPIC = "ioapic"; //$NON-NLS-1$
    public static final String MODIFY_VM_ACPI = "acpi"; //$NON-NLS-1$
    public static final String MODIFY_VM_VRAM = "vram"; //$NON-NLS-1$
    public static final String MODIFY_VM_MEMORY = "memory"; //$NON-NLS-1$
    public static final String MODIFY_VM_OSTYPE = "ostype"; //$NON-NLS-1$
    public static final String MODIFY_VM_AUDIO = "audio"; //$NON-NLS-1$

    /**
     * Extra-data keys in the form passed as the key argument of setExtraData and getExtraData.
     */
    public static final String EXTRA_DATA_CUSTOM_VIDEO_MODE1 = "CustomVideoMode1"; //$NON-NLS-1$
    public static final String EXTRA_DATA_CUSTOM_VIDEO_MODE2 = "CustomVideoMode2"; //$NON-NLS-1$
    public static final String EXTRA_DATA_PCNET_CONFIG = "VBoxInternal/Devices/pcnet/0/LUN#0/Config"; //$NON-NLS-1$
    public static final String EXTRA_DATA_GUI_LAST_CLOSE_ACTION = "GUI/LastCloseAction"; //$NON-NLS-1$

    /**
     * Single shared helper that resolves the executable; every shell command here is built from
     * its getExecutable result, and a failure there surfaces as VBoxException before any process
     * starts.
     */
    private static VBoxManageCommand helper = new VBoxManageCommand();

    /**
     * Private, so the class is used only through its static methods.
     */
    private VBoxManage() {
        // prevent construction
    }

    /**
     * Adds the options shared by most commands: --nologo always, then at most one conversion flag,
     * chosen by the first true switch in the order CONVERT_SETTINGS, CONVERT_SETTINGS_BACKUP,
     * CONVERT_SETTINGS_IGNORE. Callers invoke it before adding the subcommand, so these options
     * come ahead of the subcommand name on the command line.
     */
    private static void addDefaultArgs(List<String> args) {
        args.add("--nologo"); //$NON-NLS-1$
        if (CONVERT_SETTINGS) {
            args.add("--convertSettings"); //$NON-NLS-1$
        } else if (CONVERT_SETTINGS_BACKUP) {
            args.add("--convertSettingsBackup"); //$NON-NLS-1$
        } else if (CONVERT_SETTINGS_IGNORE) {
            args.add("--convertSettingsIgnore"); //$NON-NLS-1$
        }
    }
    
    /**
     * Check to see if the vbox is currently installed on this machine.
     * @return true if everything checks out
     */
    public static boolean isInstalled() {
        // Returns true only when the helper yields a path and that path is a regular file, so a
        // directory or a missing path gives false; a VBoxException from the lookup is caught and
        // also yields false instead of propagating.
        try {
            File vboxMgr = helper.getExecutable();
            return vboxMgr.isFile();
        } catch (VBoxException e) {
        }
        return false;
    }

    /**
     * Run the VBoxManage -v command and return the version string.
     * @return the version string
     * @throws VBoxException
     */
    public static String getVersionString() throws VBoxException {
        // Runs with just "-v" and skips addDefaultArgs, so neither --nologo nor a conversion flag
        // is passed here.
        ShellCommand command = new ShellCommand(helper.getExecutable(), new String[] { "-v" }); //$NON-NLS-1$
        try {
            command.run();
            int result = command.waitForResult();
            // A nonzero exit code fails before any parsing, carrying the code and the raw output
            // lines.
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            return parseVersion(command.getOutput());
        } catch (CommandException e) {
            // Failures while starting or waiting on the process are rewrapped, so callers only
            // ever see VBoxException.
            throw new VBoxException(e);
        }
    }

    /**
     * Run the VBoxManage -v command and return the version triplet.
     * @return the version triplet
     * @throws VBoxException
     */
    public static int[] getVersionNumber() throws VBoxException {
        // Expects exactly three dot-separated parts, the third holding the micro number followed
        // by 'r' and a revision. For example, "2.1.4r42893" splits into "2", "1" and "4r42893";
        // the 'r' sits at index 1, the micro text is "4", and the result is {2, 1, 4}.
        String version = getVersionString();
        int major = 0;
        int minor = 0;
        int micro = 0;

        String[] segments = version.split("\\."); //$NON-NLS-1$
        if (segments.length != 3) {
            throw new VBoxException(
                    "Unrecognized version \"" + version + "\" from VBoxManage -v"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        try {
            major = Integer.valueOf(segments[0]);
            minor = Integer.valueOf(segments[1]);

            String microStr = segments[2];
            // The 'r' must exist and must not be the first character, so "3.0.2" (no 'r') and
            // "3.0.r5" (nothing before 'r') are both rejected with the same message as a wrong
            // part count.
            int sep = microStr.indexOf('r');
            if (sep < 1 || sep > microStr.length() - 1) {
                throw new VBoxException(
                        "Unrecognized version \"" + version + "\" from VBoxManage -v"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            microStr = microStr.substring(0, sep);
            // The text before 'r' may carry an _OSE suffix: for "6_OSEr35336" the cut at 'r'
            // leaves "6_OSE", and dropping its last four characters leaves "6".
            if (microStr.endsWith("_OSE")) { //$NON-NLS-1$
                // strip the _OSE suffix
                microStr = microStr.substring(0, microStr.length() - 4); 
            }
            micro = Integer.valueOf(microStr);
        } catch (NumberFormatException e) {
            throw new VBoxException(
                    "Unrecognized version \"" + version + "\" from VBoxManage -v"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return new int[] { major, minor, micro };
    }

    /*
     * Parse the output of the -v command to determine the version; the last
     * non-empty line wins.
     */
    private static String parseVersion(String[] commandOutput) throws VBoxException {
        // Error lines are checked first, so output such as "error: ..." fails with VBoxErrorResult
        // rather than being returned as the version text.
        parseErrors(commandOutput);
        String version = null;
        for (int i = 0; i < commandOutput.length; i++) {
            String line = commandOutput[i].trim();
            if (line.length() == 0) {
                continue;
            }
            version = line;
        }
        // Empty or whitespace-only output leaves version null and is reported as
        // VBoxParseException.
        if (version == null) {
            throw new VBoxParseException(commandOutput);
        }
        return version;
    }

    /**
     * Run the list system properties command and return the map
     * 
     * @return a mapping of system properties
     * @throws VBoxException
     *             if there is a problem running the command
     */
    public static Map<String, String> listSystemProperties() throws VBoxException {
        List<String> args = new ArrayList<String>();
        // The resulting arguments are "--nologo", an optional conversion flag, then "list
        // systemproperties".
        addDefaultArgs(args);
        args.add("list"); //$NON-NLS-1$
        args.add("systemproperties"); //$NON-NLS-1$
        ShellCommand command = new ShellCommand(helper.getExecutable(), args
                .toArray(new String[args.size()]));
        try {
            command.run();
            int result = command.waitForResult();
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            return parseSystemProperties(command.getOutput());
        } catch (CommandException e) {
            throw new VBoxException(e);
        }
    }

    /*
     * Parse the output of the system properties command to create a map.
     */
    private static Map<String, String> parseSystemProperties(String[] commandOutput)
            throws VBoxException {
        parseErrors(commandOutput);
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < commandOutput.length; i++) {
            String line = commandOutput[i].trim();
            if (line.length() == 0) {
                continue;
            }
            // Each line is split at its first colon, so a value that itself contains colons, such
            // as "C:\VMs", stays whole. For example, "Default machine folder:  /home/u/VMs" gives
            // the key "Default machine folder" and the value "/home/u/VMs". Lines without a colon
            // are ignored, and a later duplicate key overwrites an earlier one.
            int sep = line.indexOf(':');
            if (sep != -1) {
                String key = line.substring(0, sep).trim();
                if (key.length() > 0 && line.length() > sep) {
                    String value = line.substring(sep + 1).trim();
                    map.put(key, value);
                }
            }
        }
        // Both folder keys must be present; otherwise the whole output is treated as a failed run,
        // even though the exit code was zero.
        if (map.containsKey(DEFAULT_HARD_DISK_FOLDER)
                && map.containsKey(DEFAULT_MACHINE_FOLDER)) {
            return map;
        }
        throw new VBoxErrorResult(commandOutput);
    }

    /**
     * Run the list vms command and return the map
     * 
     * @return a mapping of vm names to their uuids
     * @throws VBoxException
     *             if there is a problem running the command
     */
    public static Map<String, String> listVMs() throws VBoxException {
        // The check means the log message is only built when FINEST logging is enabled.
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("VBoxManage.listVMs"); //$NON-NLS-1$
        }
        List<String> args = new ArrayList<String>();
        addDefaultArgs(args);
        args.add("list"); //$NON-NLS-1$
        args.add("vms"); //$NON-NLS-1$
        ShellCommand command = new ShellCommand(helper.getExecutable(), args
                .toArray(new String[args.size()]));
        try {
            command.run();
            int result = command.waitForResult();
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            return parseVMList(command.getOutput());
        } catch (CommandException e) {
            throw new VBoxException(e);
        }
    }

    /*
     * Parse the output of the vm list to create a map.
     */
    private static Map<String, String> parseVMList(String[] commandOutput)
            throws VBoxException {
        // Keeps only lines shaped like "name" {uuid}; for example, "Test VM" {4ec2-aa11} maps
        // "Test VM" to "4ec2-aa11". Lines that are shorter than six characters, do not start with
        // a quote, have an empty name, or lack a closing quote or brace pair are skipped without
        // error. A repeated name keeps its last UUID, and empty output gives an empty map.
        parseErrors(commandOutput);
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < commandOutput.length; i++) {
            String line = commandOutput[i].trim();
            if (line.length() == 0) {
                continue;
            }
            if (line.length() <= 5 || line.charAt(0) != '"') {
                continue;
            }
            // The name ends at the next double quote, so a name containing a quote character is
            // cut short there.
            int sep = line.indexOf('"', 1);
            if (sep == -1) {
                continue;
            }

            String name = line.substring(1, sep);
            if (name.length() <= 0 || line.length() <= sep + 1) {
                continue;
            }
            // The braces are searched only after the closing quote, so braces inside the name do
            // not affect the UUID lookup.
            sep = line.indexOf('{', sep + 1);
            if (sep == -1 || line.length() <= sep + 1) {
                continue;
            }
            int sep2 = line.indexOf('}', sep + 1);
            if (sep2 == -1) {
                continue;
            }
            // The UUID is taken as the raw text between the braces, without any format check.
            String uuid = line.substring(sep + 1, sep2);
            if (name.length() > 0 && uuid.length() > 0) {
                map.put(name, uuid);
            }
        }
        return map;
    }

    /**
     * Run the showvminfo command for the given vm and return the vminfo map.
     * 
     * @param name
     *            the vm name
     * @return the vmiinfo map
     * @throws VBoxException
     *             if there is a problem running the command
     */
    public static Map<String, String> showVMInfo(String name) throws VBoxException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("VBoxManage.showVMInfo " + name); //$NON-NLS-1$
        }
        List<String> args = new ArrayList<String>();
        addDefaultArgs(args);
        args.add("showvminfo"); //$NON-NLS-1$
        args.add(name);
        // Requests the key=value line form that parseVMInfo splits on '='.
        args.add("-machinereadable"); //$NON-NLS-1$

        ShellCommand command = new ShellCommand(helper.getExecutable(), args
                .toArray(new String[args.size()]));
        try {
            command.run();
            int result = command.waitForResult();
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            return parseVMInfo(command.getOutput());
        } catch (CommandException e) {
            throw new VBoxException(e);
        }
    }

    /*
     * Parse the output of the showvminfo command and create the strings map.
     */
    private static Map<String, String> parseVMInfo(String[] commandOutput)
            throws VBoxException {
        parseErrors(commandOutput);
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < commandOutput.length; i++) {
            String line = commandOutput[i].trim();
            if (line.length() == 0) {
                continue;
            }
            // Each line is split at its first '=', so values containing '=' survive. For example,
            // name="Test VM" yields the key name and the value Test VM once stripOuterQuotes runs.
            // Lines without '=' are dropped, no required keys are checked, and empty output gives
            // an empty map.
            int sep = line.indexOf('=');
            if (sep != -1) {
                String key = line.substring(0, sep).trim();
                if (key.length() > 0 && line.length() > sep) {
                    String value = line.substring(sep + 1).trim();
                    value = stripOuterQuotes(value);
                    map.put(key, value);
                }
            }
        }
        return map;
    }

    /**
     * Removes one matching pair of single or double quotes around the whole string: 'abc' becomes
     * abc, and a two-character "" becomes empty. Mismatched ends or a single quote character are
     * returned unchanged. Only the outer pair goes, so ""x"" becomes "x".
     */
    @SuppressWarnings("nls")
    private static String stripOuterQuotes(String str) {
        if (str.length() > 1) {
            char first = str.charAt(0);
            if (first == '\'' || first == '"') {
                char last = str.charAt(str.length() - 1);
                if (first == last) {
                    return str.substring(1, str.length() - 1);
                }
            }
        }
        return str;
    }

    public static int cloneHD(String name) {
    	
    	return 0;
    }
    
    /**
     * Runs the internal sethduuid command on one image file and returns the new UUID read from the
     * output.
     */
    public static String setHDUuid(String imageFile) throws VBoxException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("VBoxManage.setHDUuid " + imageFile); //$NON-NLS-1$
        }
        List<String> args = new ArrayList<String>();
        addDefaultArgs(args);
        args.add("internalcommands"); //$NON-NLS-1$
        args.add("sethduuid"); //$NON-NLS-1$
        args.add(imageFile);
        ShellCommand command = new ShellCommand(helper.getExecutable(), args.toArray(new String[args.size()]));
        try {
        	command.run();
            int result = command.waitForResult();
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            return parseSetHdUuidResult(command.getOutput());
        } catch (CommandException e) {
            throw new VBoxException(e);
        }
    }

    private static String parseSetHdUuidResult(String[] commandOutput) throws VBoxException {
        parseErrors(commandOutput);
        String uuid = null;
        for (int i = 0; i < commandOutput.length; i++) {
            String line = commandOutput[i].trim();
            if (line.length() == 0) {
                continue;
            }
            // The first line with this prefix wins; the UUID is the trimmed text after its first
            // colon, so "UUID changed to: 5d3c-77ab" gives "5d3c-77ab".
            if (line.startsWith("UUID changed to:")) {
				int sep = line.indexOf(':');
				if (line.length() > sep) {
					uuid = line.substring(sep + 1).trim();
					break;
                }
            }
        }
		// A zero exit code without the marker line still fails, reported with an exit code of -1
		// since the process itself reported success.
		if (uuid == null) {
			throw new VBoxErrorResult(-1, commandOutput);
		}
		return uuid;
    }
    
    public static void openMedium(String device, String imageFile, String type) throws VBoxException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("VBoxManage.openMedium " + device + " " + imageFile + " " + type); //$NON-NLS-1$
        }
        List<String> args = new ArrayList<String>();
        addDefaultArgs(args);
        args.add("openmedium"); //$NON-NLS-1$
        args.add(device);
        args.add(imageFile);
        // A null type leaves out the -type option entirely; otherwise "-type" and the value are
        // appended after the image file.
        if (type != null) {
        	args.add("-type"); //$NON-NLS-1$
        	args.add(type);
        }
        ShellCommand command = new ShellCommand(helper.getExecutable(), args.toArray(new String[args.size()]));
        try {
        	command.run();
            int result = command.waitForResult();
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            parseOpenMedium(command.getOutput());
        } catch (CommandException e) {
            throw new VBoxException(e);
        }
    }

    /**
     * Nothing is extracted from the output; success means only that no error, warning,
     * syntax-error or "[!]" line appeared.
     */
    private static void parseOpenMedium(String[] commandOutput) throws VBoxException {
        parseErrors(commandOutput);
    }

    public static void closeMedium(String device, String imageFile) throws VBoxException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("VBoxManage.closeMedium " + device + " " + imageFile); //$NON-NLS-1$
        }
        List<String> args = new ArrayList<String>();
        addDefaultArgs(args);
        args.add("closemedium"); //$NON-NLS-1$
        args.add(device);
        args.add(imageFile);
        ShellCommand command = new ShellCommand(helper.getExecutable(), args.toArray(new String[args.size()]));
        try {
        	command.run();
            int result = command.waitForResult();
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            parseCloseMedium(command.getOutput());
        } catch (CommandException e) {
            throw new VBoxException(e);
        }
    }

    /**
     * As with parseOpenMedium, only the error scan decides success.
     */
    private static void parseCloseMedium(String[] commandOutput) throws VBoxException {
        parseErrors(commandOutput);
    }
    
    /**
     * Scans every non-blank line, trimmed and lowercased so that "Error:" and "ERROR:" both match.
     * It throws on the first line beginning with error:, warning:, syntax error: or [!], passing
     * the whole output to the exception. Warnings therefore fail the call just like errors, only
     * the syntax-error prefix produces VBoxSyntaxError, and these words appearing later in a line
     * are ignored.
     */
    private static void parseErrors(String[] commandOutput) throws VBoxException {
        for (int i = 0; i < commandOutput.length; i++) {
            String lineLower = commandOutput[i].trim().toLowerCase();
            if (lineLower.length() == 0) {
                continue;
            }
            if (lineLower.startsWith("error:")) { //$NON-NLS-1$
                throw new VBoxErrorResult(commandOutput);
            }
            if (lineLower.startsWith("warning:")) { //$NON-NLS-1$
                throw new VBoxErrorResult(commandOutput);
            }
            if (lineLower.startsWith("syntax error:")) { //$NON-NLS-1$
                throw new VBoxSyntaxError(commandOutput);
            }
            if (lineLower.startsWith("[!]")) { //$NON-NLS-1$
                throw new VBoxErrorResult(commandOutput);
            }
        }
    }
    
    /**
     * Creates a VM and returns the UUID printed by the tool. The keyMap entries are appended as
     * "-key value" options in the map's iteration order, and an entry with a null value emits only
     * its flag.
     */
    public static String createVM(String name, boolean register, Map<String, String> keyMap) throws VBoxException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("VBoxManage.createVM " + name); //$NON-NLS-1$
        }
        List<String> args = new ArrayList<String>();
        addDefaultArgs(args);
        args.add("createvm"); //$NON-NLS-1$
        args.add("-name"); //$NON-NLS-1$
        args.add(name);

        if (register) {
            args.add("-register"); //$NON-NLS-1$
        }
        if (keyMap != null) {
            // Removes these entries from the caller's own map, so a map passed in loses the two
            // keys; the name and registration given as parameters are therefore not passed twice.
            keyMap.remove("name"); //$NON-NLS-1$
            keyMap.remove("register"); //$NON-NLS-1$
            for (Map.Entry<String, String> entry : keyMap.entrySet()) {
                String key = entry.getKey();
                args.add("-" + key); //$NON-NLS-1$
                String value = entry.getValue();
                if (value != null) {
                    args.add(value);
                }
            }
        }

        ShellCommand command = new ShellCommand(helper.getExecutable(), args
                .toArray(new String[args.size()]));
        try {
            command.run();
            int result = command.waitForResult();
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            return parseCreateVM(command, command.getOutput());
        } catch (CommandException e) {
            throw new VBoxException(e);
        }
    }

    /*
     * Parse the output of the createvm command
     */
    private static String parseCreateVM(ShellCommand command, String[] commandOutput)
            throws VBoxException {
        // Success needs a line starting "Virtual machine" that contains "created", plus a "UUID:"
        // line with non-empty text after the colon. For example, "UUID: 0a1b-2c3d" yields
        // "0a1b-2c3d". If several UUID lines appear, the last one is returned.
        parseErrors(commandOutput);
        boolean created = false;
        @SuppressWarnings("unused")
		boolean registered = false;
        String uuid = null;
        for (int i = 0; i < commandOutput.length; i++) {
            String line = commandOutput[i].trim();
            if (line.length() == 0) {
                continue;
            }
            if (line.startsWith("Virtual machine")) { //$NON-NLS-1$
                if (line.indexOf("created") != -1) { //$NON-NLS-1$
                    created = true;
                }
                if (line.indexOf("registered") != -1) { //$NON-NLS-1$
                    registered = true;
                }
            }
            if (line.startsWith("UUID:")) { //$NON-NLS-1$
                int sep = line.indexOf(':');
                if (line.length() > sep) {
                    uuid = line.substring(sep + 1).trim();
                }
            }
        }
        if (!created || uuid == null || uuid.length() == 0) {
            throw new VBoxErrorResult(commandOutput);
        }
        return uuid;
    }

    public static void modifyVM(String name, Map<String, String> keyMap) throws VBoxException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("VBoxManage.modifyVM " + name); //$NON-NLS-1$
        }
        List<String> args = new ArrayList<String>();
        addDefaultArgs(args);
        args.add("modifyvm"); //$NON-NLS-1$
        args.add(name);
        // Uses the same "-key value" expansion as createVM, but nothing is removed from the map,
        // so every key is passed through as given.
        if (keyMap != null) {
            for (Map.Entry<String, String> entry : keyMap.entrySet()) {
                String key = entry.getKey();
                args.add("-" + key); //$NON-NLS-1$
                String value = entry.getValue();
                if (value != null) {
                    args.add(value);
                }
            }
        }
        // At FINEST the full argument list is logged, joined by spaces, before the process runs.
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            StringBuilder buf = new StringBuilder();
            buf.append("VBoxManage "); //$NON-NLS-1$
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i);
                if (i > 0) {
                    buf.append(' ');
                }
                buf.append(arg);
            }
            Logging.getLogger().finest(buf.toString());
        }
        ShellCommand command = new ShellCommand(helper.getExecutable(), args
                .toArray(new String[args.size()]));
        try {
            command.run();
            int result = command.waitForResult();
            // The exit code and every output line are logged before the exit-code check, so a
            // failing run is still recorded.
            if (Logging.getLogger().isLoggable(Level.FINEST)) {
                Logging.getLogger().finest("VBoxManage returned " + result); //$NON-NLS-1$
                StringBuilder buf = new StringBuilder();
                String[] output = command.getOutput();
                for (int i = 0; i < output.length; i++) {
                    String line = output[i];
                    if (i > 0) {
                        buf.append('\n');
                    }
                    buf.append(line);
                }
                Logging.getLogger().finest(buf.toString());
            }
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            parseModifyVM(command, command.getOutput());
        } catch (CommandException e) {
            throw new VBoxException(e);
        }
    }

    /*
     * Parse the output of the modifyvm command
     */
    private static void parseModifyVM(ShellCommand command, String[] commandOutput)
            throws VBoxException {
        // Only the error scan applies; no confirmation text is required.
        parseErrors(commandOutput);
    }

    public static void registerVM(String imageFile) throws VBoxException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("VBoxManage.registerVM " + imageFile); //$NON-NLS-1$
        }
        List<String> args = new ArrayList<String>();
        addDefaultArgs(args);
        args.add("registervm"); //$NON-NLS-1$
        args.add(imageFile);
        ShellCommand command = new ShellCommand(helper.getExecutable(), args
                .toArray(new String[args.size()]));
        try {
            command.run();
            int result = command.waitForResult();
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            parseRegisterVM(command.getOutput());
        } catch (CommandException e) {
            throw new VBoxException(e);
        }
    }

    /*
     * Parse the output of the register command.
     */
    private static void parseRegisterVM(String[] commandOutput) throws VBoxException {
        // Success means a zero exit code and no error-prefixed line in the output.
        parseErrors(commandOutput);
    }

    public static void unregisterVM(String nameOrUuid, boolean delete) throws VBoxException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("VBoxManage.unregisterVM " + nameOrUuid); //$NON-NLS-1$
        }
        List<String> args = new ArrayList<String>();
        addDefaultArgs(args);
        args.add("unregistervm"); //$NON-NLS-1$
        args.add(nameOrUuid);
        // When delete is true, -delete is appended after the VM name or UUID.
        if (delete) {
            args.add("-delete"); //$NON-NLS-1$
        }
        ShellCommand command = new ShellCommand(helper.getExecutable(), args
                .toArray(new String[args.size()]));
        try {
            command.run();
            int result = command.waitForResult();
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            parseUnregisterVM(command.getOutput());
        } catch (CommandException e) {
            throw new VBoxException(e);
        }
    }

    /*
     * Parse the output of the unregister command.
     */
    private static void parseUnregisterVM(String[] commandOutput) throws VBoxException {
        parseErrors(commandOutput);
    }

    public static void setExtraData(String configuration, String key, String value) throws VBoxException{
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            // A null value is logged as the text "null".
            Logging.getLogger().finest("VBoxManage.setExtraData " //$NON-NLS-1$
            		+ configuration + " " + key + " " + (value != null ? value : "null")); //$NON-NLS-1$
        }
        // No shell command is built in this method; the work is delegated to a new
        // ExtraDataCommands instance.
        ExtraDataCommands commands = new ExtraDataCommands();
        commands.setExtraData(configuration, key, value);
    }

    public static Map<String,String> getExtraData(String configuration, String key) throws VBoxException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("VBoxManage.getExtraData " + configuration + " " + key); //$NON-NLS-1$
        }
        ExtraDataCommands commands = new ExtraDataCommands();
        // The returned map comes straight from ExtraDataCommands, with no parsing in this class.
        return commands.getExtraData(configuration, key);
    }

    /**
     * Starts the named VM; it counts as started only when parseStartVM finds the session messages.
     */
    public static void startVM(String name) throws VBoxException {
        if (Logging.getLogger().isLoggable(Level.FINEST)) {
            Logging.getLogger().finest("VBoxManage.startVM " + name); //$NON-NLS-1$
        }
        List<String> args = new ArrayList<String>();
        addDefaultArgs(args);
        args.add("startvm"); //$NON-NLS-1$
        args.add(name);
        ShellCommand command = new ShellCommand(helper.getExecutable(), args
                .toArray(new String[args.size()]));
        try {
            command.run();
            int result = command.waitForResult();
            if (result != 0) {
                throw new VBoxErrorResult(result, command.getOutput());
            }
            parseStartVM(command, command.getOutput());
        } catch (CommandException e) {
            throw new VBoxException(e);
        }
    }

    /*
     * Parse the output of the startvm command
     */
    private static void parseStartVM(ShellCommand command, String[] commandOutput)
            throws VBoxException {
        // Success needs a line starting "Waiting for the remote session to open" and, on a later
        // line, one starting "Remote session has been successfully opened". A success line that
        // appears before the waiting line does not count, and a zero exit code without both lines
        // fails with VBoxErrorResult.
        parseErrors(commandOutput);
        boolean waiting = false;
        boolean success = false;
        for (int i = 0; i < commandOutput.length; i++) {
            String line = commandOutput[i].trim();
            if (line.length() == 0) {
                continue;
            }
            if (line.startsWith("Waiting for the remote session to open")) { //$NON-NLS-1$
                waiting = true;
            }
            if (waiting) {
                if (line.startsWith("Remote session has been successfully opened")) { //$NON-NLS-1$
                    success = true;
                }
            }
        }
        if (!success) {
            throw new VBoxErrorResult(commandOutput);
        }
    }

}
