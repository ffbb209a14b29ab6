package com.belraria.vbox.internal;

import com.belraria.vbox.IVBoxManageCmd;
import com.belraria.vbox.IVBoxSystem;
import com.belraria.vbox.IVBoxVM;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxVersion;
import com.belraria.vbox.internal.vbox30.VBox30Manage;
import com.belraria.vbox.internal.vbox30.VBox30Media;
import com.belraria.vbox.internal.vbox30.VBox30SystemProperties;
import com.belraria.vbox.internal.vbox31.VBox31Manage;
import com.belraria.vbox.internal.vbox31.VBox31Media;
import com.belraria.vbox.internal.vbox31.VBox31SystemProperties;
import com.belraria.vbox.internal.vbox32.VBox32Manage;
import com.belraria.vbox.internal.vbox32.VBox32Media;
import com.belraria.vbox.internal.vbox32.VBox32SystemProperties;

/**
 * Represents VirtualBox.
 */
public class VBoxSystem implements IVBoxSystem
{
  private VBoxSetup setup;
  private AbstractMedia media;
  private AbstractSystemProperties properties;

  public VBoxSystem()
  {
  }

  /**
   * Returns the setup interface.
   * 
   * @return The setup interface.
   */
  public VBoxSetup getSetup()
  {
    if (setup == null)
      setup = new VBoxSetup();

    return setup;
  }

  /**
   * Refreshes all cached state.
   */
  public void refresh()
  {
    // Only refreshes objects already created; it never triggers version detection.
    if (media != null)
      media.refresh();
    if (properties != null)
      properties.refresh();
  }

  public VBoxVersion getVersion() throws VBoxException
  {
    // An assumed version replaces detection entirely, so VBoxManage is not run.
    if (assumeVersion != null)
      return assumeVersion;
    else
      return getSetup().getVersion();
  }

  /**
   * Returns a VBoxManage command interface.
   * 
   * @return VBoxManage command interface.
   * @throws VBoxException
   */
  public IVBoxManageCmd getVBoxManage() throws VBoxException
  {
    // Versions below 3.1 use the 3.0 classes, 3.1.x uses the 3.1 classes, and 3.2 and anything
    // newer use the 3.2 classes. The same split is repeated for properties and media.
    if (getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0)
      return new VBox30Manage(this);
    else if (getVersion().compareMajorMinor(VBoxVersion.VERSION32) < 0)
      return new VBox31Manage(this);
    else
      return new VBox32Manage(this);
  }

  /**
   * Returns the VirtualBox system properties.
   * 
   * @return The VirtualBox system properties.
   */
  public AbstractSystemProperties getSystemProperties() throws VBoxException
  {
    // Properties and media are cached and tied to the version at creation. assumeVersion clears
    // them so they are rebuilt for a new version.
    if (properties == null)
    {
      if (getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0)
        properties = new VBox30SystemProperties(this);
      else if (getVersion().compareMajorMinor(VBoxVersion.VERSION32) < 0)
        properties = new VBox31SystemProperties(this);
      else
        properties = new VBox32SystemProperties(this);
    }

    return properties;
  }

  /**
   * Creates a new VM.
   * 
   * @param name The VM name.
   * @return The new VM.
   */
  public IVBoxVM createVM(String name) throws VBoxException
  {
    return getSystemProperties().createVM(name);
  }

  /**
   * Returns an array of all VMs.
   * 
   * @return an array of all VMs.
   * @throws VBoxException
   */
  public IVBoxVM[] getVMs() throws VBoxException
  {
    return getSystemProperties().getVMs();
  }

  /**
   * Searches for a VM.
   * 
   * @param nameOrUuid Either the VM name or UUID.
   * @return The VM or null if not found.
   * @throws VBoxException
   */
  public IVBoxVM findVM(String nameOrUuid) throws VBoxException
  {
    return getSystemProperties().findVM(nameOrUuid);
  }

  public String getHardDiskFolder() throws VBoxException
  {
    return getSystemProperties().getHardDiskFolder();
  }

  public String getMachineFolder() throws VBoxException
  {
    return getSystemProperties().getMachineFolder();
  }

  /**
   * Returns the media interface.
   * 
   * @return The media interface.
   */
  protected AbstractMedia getMedia() throws VBoxException
  {
    if (media == null)
    {
      if (getVersion().compareMajorMinor(VBoxVersion.VERSION31) < 0)
        media = new VBox30Media(this);
      else if (getVersion().compareMajorMinor(VBoxVersion.VERSION32) < 0)
        media = new VBox31Media(this);
      else
        media = new VBox32Media(this);
    }

    return media;
  }

  /**
   * Assigns a hard disk image UUID.
   * 
   * @param imageFile The image file.
   * @return The UUID.
   * @throws VBoxException
   */
  public String setHdUuid(String imageFile) throws VBoxException
  {
    return getMedia().setHdUuid(imageFile);
  }

  public void openMedium(String device, String imageFile, String type) throws VBoxException
  {
    getMedia().openMedium(device, imageFile, type);
  }

  public void closeMedium(String device, String imageFile) throws VBoxException
  {
    getMedia().closeMedium(device, imageFile);
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    // Version lookup may run VBoxManage. Failures are swallowed so toString never throws; the
    // result is then just "version=".
    try
    {
      buf.append("version=");
      buf.append(getVersion().toString());
    }
    catch (VBoxException e)
    {
    }

    return buf.toString();
  }

  // Settings conversion modes

  public static final int CONVERT_DEFAULT = 0;
  public static final int CONVERT_SAVE = 1;
  public static final int CONVERT_BACKUP = 2;
  public static final int CONVERT_IGNORE = 3;

  /**
   * Holds one of the CONVERT_ values without range checking. It starts at 0, which is
   * CONVERT_DEFAULT.
   */
  private int convertSettings;

  public int getConvertSettings()
  {
    return convertSettings;
  }

  public void setConvertSettings(int settings)
  {
    convertSettings = settings;
  }

  private VBoxVersion assumeVersion;

  /**
   * Overrides the detected VirtualBox version and clears cached state.
   */
  public void assumeVersion(VBoxVersion version)
  {
    assumeVersion = version;
    // Dropping setup forces the executable paths and the detected version to be looked up again
    // once the override is cleared with null.
    setup = null;
    media = null;
    properties = null;
  }
}
