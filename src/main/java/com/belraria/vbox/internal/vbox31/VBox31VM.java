/*
 * Drives the VBoxManage command line for one VM in its double-dash option style and adds
 * storage-controller and media-attachment handling. Each command method builds an argument list
 * and runs it through the shared VBoxSystem's VBoxManage; createVM and startVM pass the output to
 * a parser. Storage queries read the inherited properties map, loaded from showVMInfo on first use
 * and then reused. Each storage change runs storagectl or storageattach and then calls refresh().
 * Each public storage method checks for a uuid first, getStorageController doing so through
 * getStorageControllers.
 */
package com.belraria.vbox.internal.vbox31;

import com.belraria.vbox.StorageController;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxManageParseException;
import com.belraria.vbox.internal.AbstractVM;
import com.belraria.vbox.internal.VBoxSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VBox31VM
    extends AbstractVM
{
  /**
   * Caps the ports scanned on each controller in getAttachedMedia, and also caps the controller
   * indexes read in getStorageControllers.
   */
  private static final int MAX_PORTS = 16;
  /**
   * Caps the device slots scanned on each port in getAttachedMedia.
   */
  private static final int MAX_DEVICES = 16;
  
  public VBox31VM(VBoxSystem vbox) {
    super(vbox);
  }

  public VBox31VM(VBoxSystem vbox, String name, String uuid) throws VBoxException {
    super(vbox, name, uuid);
  }
  
  //
  // VBoxManage access
  //

  @Override
  protected String createVM(String name, boolean register, Map<String, String> keyMap) throws VBoxException {
    ArrayList<String> args = new ArrayList<String>();

    args.add("createvm");

    args.add("--name");
    args.add(name);

    if (register) {
      args.add("--register");
    }

    // Each remaining entry becomes --key, followed by its value unless that value is null. name
    // and register are removed from the caller's map so they are never sent twice.
    if (keyMap != null) {
      keyMap.remove("name");
      keyMap.remove("register");
      for (Map.Entry<String, String> entry : keyMap.entrySet()) {
        String key = entry.getKey();

        args.add("--" + key);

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

      args.add("--" + key);

      // A null or empty list leaves the key as a bare flag.
      if (values != null && !values.isEmpty()) {
        args.addAll(values);
      }
    }

    vbox.getVBoxManage().run(args);
  }

  @Override
  protected Map<String, String> showVMInfo(String name) throws VBoxException {
    // The result is cached by the callers into properties, so one call serves the later storage
    // lookups.
    String[] output = vbox.getVBoxManage().run("showvminfo", name, "--machinereadable");
    return parseVMInfo(output);
  }

  @Override
  protected void unregisterVM(String nameOrUuid, boolean delete) throws VBoxException {
    ArrayList<String> args = new ArrayList<String>();

    args.add("unregistervm");
    args.add(nameOrUuid);

    if (delete) {
      args.add("--delete");
    }

    vbox.getVBoxManage().run(args);
  }

  @Override
  protected void startVM(String name, String type) throws VBoxException {
    ArrayList<String> args = new ArrayList<String>();

    args.add("startvm");
    args.add(name);

    // A null type omits --type entirely.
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
    // Success requires the waiting line on or before the successfully-opened line; otherwise
    // VBoxManageParseException is thrown with the raw output.
    boolean waiting = false;
    boolean success = false;

    for (int i = 0; i < output.length; i++) {
      // Lines are trimmed before the prefix checks, and blank lines are skipped.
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
  
  @Override
  public void addStorageController(final StorageController controller) throws VBoxException {
    if (uuid == null) {
      throw new VBoxException("vm does not exist");
    }
    
    // The controller is added with --add set to its type and --controller set to its chipset, then
    // refresh() runs.
    storageCtl(uuid, controller.getName(), controller.getType(), controller.getChipset(), false);
    refresh();
  }
  
  @Override
  public void removeStorageController(final StorageController controller) throws VBoxException {
    if (uuid == null) {
      throw new VBoxException("vm does not exist");
    }
    
    // Removal only needs the name; null type and chipset keep --add and --controller out of the
    // command.
    storageCtl(uuid, controller.getName(), null, null, true);
    refresh();
  }
  
  @Override
  public StorageController getStorageController(final String name) throws VBoxException {
    // Searches a fresh controller list with an exact, case-sensitive name match and returns null
    // when nothing matches.
    final StorageController[] controllers = getStorageControllers();
    for (StorageController c : controllers) {
      if (c.getName().equals(name)) {
        return c;
      }
    }
    
    // Handle cases where we didn't find it
    return null;
  }
  
  @Override
  public StorageController[] getStorageControllers() throws VBoxException {
    if (uuid == null) {
      throw new VBoxException("vm does not exist");
    }
    
    // Reuses cached info if present; otherwise one showvminfo call fills it.
    if (properties == null) {
      properties = showVMInfo(uuid);
    }
    
    final ArrayList<StorageController> controllers = new ArrayList<StorageController>();
    
    // Controllers are read from consecutive indexes storagecontrollername0, 1, 2 and so on. The
    // scan stops at the first missing index, so a gap hides every later controller, and at most
    // MAX_PORTS are read.
    for (int i = 0; i < MAX_PORTS; i++) {
      final String name = properties.get("storagecontrollername" + i);
      if (name == null) {
        break;
      }
      
      // TODO: Add bus % controller specific output
      final String type = "ide";
      // The chipset comes from storagecontrollertype at the same index; a named controller without
      // one makes the whole call fail.
      final String chipset = properties.get("storagecontrollertype" + i);

      if (chipset == null) {
        throw new VBoxManageParseException("storagecontrollertype missing");
      }
      
      controllers.add(new StorageController(name, type, chipset));
    }
    
    return controllers.toArray(new StorageController[controllers.size()]);
  }

  @Override
  public void attachMedia(final StorageController controller,
                          final int port,
                          final int device,
                          final String type,
                          final String medium,
                          final boolean force) throws VBoxException {
    if (uuid == null) {
      throw new VBoxException("vm does not exist");
    }
    
    // Only the controller's name is sent to identify it; its type and chipset are not used.
    storageAttach(uuid, controller.getName(), port, device, type, medium, force);
    refresh();
  }
  
  @Override
  public void detachMedia(final StorageController controller, 
                          final int port, 
                          final int device, 
                          final String type, 
                          final boolean force) throws VBoxException {
    if (uuid == null) {
      throw new VBoxException("vm does not exist");
    }
    
    // Detaching is an attach of the medium "none" to the same port and device.
    storageAttach(uuid, controller.getName(), port, device, type, "none", force);
    refresh();
  }

  @Override
  public String[] getAttachedMedia(final StorageController controller) throws VBoxException {
    if (uuid == null) {
      throw new VBoxException("vm does not exist");
    }
    
    // Reuses cached info if present; otherwise one showvminfo call fills it.
    if (properties == null) {
      properties = showVMInfo(uuid);
    }
    
    final ArrayList<String> media = new ArrayList<String>();
    
    // Ports and devices are both scanned from 0. A missing key ends the device scan for that port,
    // and a port whose device 0 is missing ends the whole scan. E.g. with IDE-0-0 and IDE-0-1
    // present and IDE-1-0 absent, port 0 yields up to two images and scanning then stops.
    for (int port = 0; port < MAX_PORTS; port++) {
      boolean foundMedia = false;
      for (int device = 0; device < MAX_DEVICES; device++) {
        // The key includes literal double quotes around it, e.g. controller IDE, port 1, device 0
        // looks up "IDE-1-0" with the quotes as part of the key.
        final String key = "\"" + controller.getName() + "-" + port + "-" + device + "\"";
        
        final String image = properties.get(key);
        if (image == null) {
          break;
        }
        
        // Entries of none or emptydrive still count as found, so the scan goes on, but they are
        // left out of the result.
        foundMedia = true;
        if (!image.equals("none") && !image.equals("emptydrive")) {
          media.add(image);
        }
      }
      if (!foundMedia) {
        break;
      }
    }
    
    return media.toArray(new String[media.size()]);
  }

  //
  // VBoxManage access
  //

  protected void storageCtl(final String uuidOrName, final String name, final String addBusType, final String chipset, final boolean remove) throws VBoxException {
    ArrayList<String> args = new ArrayList<String>();

    args.add("storagectl");
    args.add(uuidOrName);

    // Each option is optional: a null name, type or chipset drops that option.
    if (name != null) {
      args.add("--name");
      args.add(name);
    }
    
    if (addBusType != null) {
      args.add("--add");
      args.add(addBusType);
    }
    
    if (chipset != null) {
      args.add("--controller");
      args.add(chipset);
    }
    
    // --remove is appended only when remove is true, after any other options.
    if (remove) {
      args.add("--remove");
    }
    
    vbox.getVBoxManage().run(args);
  }
  
  protected void storageAttach(final String uuidOrName, 
                               final String controller, 
                               final int port, 
                               final int device, 
                               final String type, 
                               final String medium, 
                               final boolean forceUnmount) throws VBoxException {
    ArrayList<String> args = new ArrayList<String>();

    args.add("storageattach");
    args.add(uuidOrName);

    if (controller != null) {
      args.add("--storagectl");
      args.add(controller);
    }
    
    // A negative port or device leaves that option out of the command, so -1 acts as unset.
    if (port >= 0) {
      args.add("--port");
      args.add(String.valueOf(port));
    }
    
    if (device >= 0) {
      args.add("--device");
      args.add(String.valueOf(device));
    }
    
    if (type != null) {
      args.add("--type");
      args.add(type);
    }
    
    // A null medium omits --medium; detachMedia passes "none" instead.
    if (medium != null) {
      args.add("--medium");
      args.add(medium);
    }
    
    // --forceunmount is only appended when forceUnmount is true.
    if (forceUnmount) {
      args.add("--forceunmount");
    }
    
    vbox.getVBoxManage().run(args);
  }
}
