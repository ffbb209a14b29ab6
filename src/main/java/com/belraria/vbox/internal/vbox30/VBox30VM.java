/*
 * Drives the VBoxManage command line for one VM, using its older single-dash option style. Each
 * command method builds an argument list and runs it through the shared VBoxSystem's VBoxManage;
 * createVM and startVM then hand the output lines to a parser. The two image getters read the
 * inherited properties map, which is filled from showVMInfo on first use and then reused, so both
 * need the VM's uuid to be set.
 */
package com.belraria.vbox.internal.vbox30;

import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxManageParseException;
import com.belraria.vbox.internal.AbstractVM;
import com.belraria.vbox.internal.VBoxSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VBox30VM
    extends AbstractVM
{
  public VBox30VM(VBoxSystem vbox) {
    super(vbox);
  }

  public VBox30VM(VBoxSystem vbox, String name, String uuid) throws VBoxException {
    super(vbox, name, uuid);
  }

  @Override
  public String getHardDiskImage() throws VBoxException {
    // With no uuid there is no VM to query, so this fails before any command is run.
    if (uuid == null) {
      throw new VBoxException("vm does not exist");
    }

    // Machine-readable info is fetched once and cached in properties; later getters reuse the same
    // map.
    if (properties == null) {
      properties = showVMInfo(uuid);
    }

    String value = properties.get("hda");
    // An absent "hda" entry and an empty one both count as failure.
    if (value == null || value.length() == 0) {
      throw new VBoxException("could not get VM hard disk image");
    }

    return value;
  }

  @Override
  public String getDVDImage() throws VBoxException {
    if (uuid == null) {
      throw new VBoxException("vm does not exist");
    }

    if (properties == null) {
      properties = showVMInfo(uuid);
    }

    String value = properties.get("dvd");
    if (value == null || value.length() == 0) {
      throw new VBoxException("could not get VM dvd image");
    }

    return value;
  }

  //
  // VBoxManage access
  //

  @Override
  protected String createVM(String name, boolean register, Map<String, String> keyMap) throws VBoxException {
    ArrayList<String> args = new ArrayList<String>();

    args.add("createvm");

    args.add("-name");
    args.add(name);

    if (register) {
      args.add("-register");
    }

    // Extra options become single-dash flags in map order. name and register are removed from the
    // caller's map first so they cannot be sent twice. A null value gives a bare flag, e.g.
    // {ostype=Linux, foo=null} adds -ostype Linux -foo.
    if (keyMap != null) {
      keyMap.remove("name");
      keyMap.remove("register");
      for (Map.Entry<String, String> entry : keyMap.entrySet()) {
        String key = entry.getKey();

        args.add("-" + key);

        String value = entry.getValue();
        if (value != null) {
          args.add(value);
        }
      }
    }

    String[] output = vbox.getVBoxManage().run(args);
    return parseCreateVM(output);
  }

  @Override
  public void modifyVM(final String name, final Map<String, List<String>> keyMap) throws VBoxException {
    ArrayList<String> args = new ArrayList<String>();

    args.add("modifyvm");
    args.add(name);

    for (Map.Entry<String, List<String>> entry : keyMap.entrySet()) {
      String key = entry.getKey();
      List<String> values = entry.getValue();

      args.add("-" + key);

      // A null or empty list leaves the key as a flag with no value after it.
      if (values != null && !values.isEmpty()) {
        args.addAll(values);
      }
    }

    vbox.getVBoxManage().run(args);
  }

  @Override
  protected Map<String, String> showVMInfo(String name) throws VBoxException {
    String[] output = vbox.getVBoxManage().run("showvminfo", name, "-machinereadable");
    return parseVMInfo(output);
  }

  @Override
  protected void unregisterVM(String nameOrUuid, boolean delete) throws VBoxException {
    ArrayList<String> args = new ArrayList<String>();

    args.add("unregistervm");
    args.add(nameOrUuid);

    if (delete) {
      args.add("-delete");
    }

    vbox.getVBoxManage().run(args);
  }

  @Override
  protected void startVM(String name, String type) throws VBoxException {
    ArrayList<String> args = new ArrayList<String>();

    args.add("startvm");
    args.add(name);

    // A null type sends startvm with no --type option at all.
    if (type != null) {
      args.add("--type");
      args.add(type);
    }

    String[] output = vbox.getVBoxManage().run(args);
    parseStartVM(output);
  }

  //
  // Parsers
  //

  //
  // Start VM: 
  // "Waiting for the remote session to open...
  // "Remote session has been successfully opened (pid=23361)."
  //

  protected static void parseStartVM(String[] output) throws VBoxException {
    // Success needs a "Waiting for the remote session to open" line on or before the "Remote
    // session has been successfully opened" line. The second line alone, or output with neither,
    // throws VBoxManageParseException carrying the raw output.
    boolean waiting = false;
    boolean success = false;

    for (int i = 0; i < output.length; i++) {
      // Trimming lets the prefix checks match lines that carry leading spaces.
      String line = output[i].trim();

      if (line.length() == 0) {
        continue;
      }

      if (line.startsWith("Waiting for the remote session to open")) {
        waiting = true;
      }

      if (waiting && line.startsWith("Remote session has been successfully opened")) {
        success = true;
      }
    }

    if (!success) {
      throw new VBoxManageParseException("session not open", output);
    }
  }
}
