/*
 * Locates the VirtualBox command-line tools for the current operating system and asks VBoxManage
 * for the installed version, caching each result in a field after the first successful lookup.
 * getVersion depends on getVBoxManagePath, because the version comes from running the found
 * VBoxManage with -v and passing its output to parseVersion. The search tries the
 * VBOX_INSTALL_PATH environment variable first, then a PATH lookup in the branches for cases 1 and
 * 2, or the registry and Program Files folders in the branch for case 3. A failed lookup is not
 * cached, so the next call searches again.
 */
package com.belraria.vbox.internal;

import com.belraria.osutil.OSUtil;
import com.belraria.osutil.ShellCommand;
import com.belraria.osutil.linux.LinuxEnvironment;
import com.belraria.osutil.macosx.MacOSXEnvironment;
import com.belraria.osutil.windows.WindowsEnvironment;
import com.belraria.osutil.windows.WindowsRegistry;
import com.belraria.vbox.VBoxCommandFailedException;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxManageParseException;
import com.belraria.vbox.VBoxNotFoundException;
import com.belraria.vbox.VBoxVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds VirtualBox.
 */
public class VBoxSetup
{
  private static final String VBOX_UNIX_DEFAULT_INSTALL_PATH = "/usr/bin";

  private static final String VBOXMANAGE_UNIX_BIN = "VBoxManage";
  private static final String VBOXHEADLESS_UNIX_BIN = "VBoxHeadless";
  private static final String ENVVAR_VBOX_INSTALL_PATH = "VBOX_INSTALL_PATH";

  private static final String VBOX_WIN_DEFAULT_INSTALL_PATH1 = "Oracle\\VirtualBox";
  private static final String VBOX_WIN_DEFAULT_INSTALL_PATH2 = "Sun\\VirtualBox";
  private static final String VBOX_WIN_DEFAULT_INSTALL_PATH3 = "Sun\\xVM VirtualBox";
  private static final String VBOX_WIN_REG_KEYNAME1 = "HKLM\\SOFTWARE\\Oracle\\VirtualBox";
  private static final String VBOX_WIN_REG_KEYNAME2 = "HKLM\\SOFTWARE\\Sun\\VirtualBox";
  private static final String VBOX_WIN_REG_KEYNAME3 = "HKLM\\SOFTWARE\\Sun\\xVM VirtualBox";
  private static final String VBOX_WIN_REG_VALUENAME = "InstallDir";

  private static final String VBOXMANAGE_WIN_EXE = "VBoxManage.exe";
  private static final String VBOXHEADLESS_WIN_EXE = "VBoxHeadless.exe";

  /**
   * Matches a whole line of the form major.minor.micro, an optional tag led by an underscore, then
   * r and a build number. "1.2.3r45" gives groups 1, 2, 3 and build 45 with no tag, while
   * "1.2.3_betar45" also captures "_beta" as group 4; because of the anchors, any extra text on
   * the line prevents a match.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("^([0-9]+)\\.([0-9]+)\\.([0-9]+)(_[A-Za-z0-9_\\-\\+\\.]*){0,1}r([0-9]+)$");

  private File vboxManage;
  private File vboxHeadless;
  private VBoxVersion version;

  public VBoxVersion getVersion() throws VBoxException
  {
    // If detection throws, nothing is cached and the next call runs VBoxManage again.
    if (version == null)
      version = findVBoxVersion();
    return version;
  }

  public File getVBoxManagePath() throws VBoxException
  {
    if (vboxManage == null)
    {
      // A null result means no candidate file was found; it becomes VBoxNotFoundException and is
      // left uncached, so a later call retries the search.
      vboxManage = findVBoxManage();
      if (vboxManage == null)
        throw new VBoxNotFoundException();
    }
    return vboxManage;
  }

  public File getVBoxHeadlessPath() throws VBoxException
  {
    if (vboxHeadless == null)
    {
      vboxHeadless = findVBoxHeadless();
      if (vboxHeadless == null)
        throw new VBoxNotFoundException();
    }
    return vboxHeadless;
  }

  private VBoxVersion findVBoxVersion() throws VBoxException
  {
    ArrayList<String> vbArgs = new ArrayList<String>();
    vbArgs.add("-v");

    // Throws VBoxNotFoundException before any command runs if VBoxManage cannot be found.
    File vboxManageCmd = getVBoxManagePath();

    ShellCommand command = new ShellCommand(vboxManageCmd, vbArgs);

    try
    {
      // run has to come before waitForResult, and the output is read only after waitForResult
      // returns.
      command.run();

      int result = command.waitForResult();

      // A nonzero exit code becomes VBoxCommandFailedException carrying the command line, the code
      // and the output.
      if (result != 0)
        throw new VBoxCommandFailedException(command.getCommandLine(), result, command.getOutput());
    }
    catch (ShellCommand.CommandException e)
    {
      throw new VBoxException(e);
    }

    return parseVersion(command.getOutput());
  }

  static VBoxVersion parseVersion(String[] output) throws VBoxException
  {
    // One matcher is reused by resetting it for each line; the first matching line wins and later
    // lines are ignored.
    Matcher matcher = VERSION_PATTERN.matcher("");

    for (String line : output)
    {
      matcher.reset(line);

      if (matcher.find())
      {
        try
        {
          // The numeric groups hold only digits, so parseInt can fail only on overflow, for
          // example a build number above 2147483647, which the catch reports as an unrecognised
          // version.
          int major = Integer.parseInt(matcher.group(1));
          int minor = Integer.parseInt(matcher.group(2));
          int micro = Integer.parseInt(matcher.group(3));

          String buildTag = matcher.group(4);
          // Drops the leading underscore, so "_beta" is stored as "beta"; without a tag the build
          // tag stays null.
          if (buildTag != null)
            buildTag = buildTag.substring(1);
          int build = Integer.parseInt(matcher.group(5));

          return new VBoxVersion(major, minor, micro, build, buildTag);
        }
        catch (NumberFormatException e)
        {
          throw new VBoxManageParseException("unrecognized version string", output);
        }
      }
    }

    // Reached when no line matches, including when there is no output at all.
    throw new VBoxManageParseException("unrecognized version string", output);
  }

  private File findVBoxManage() throws VBoxException
  {
    if (OSUtil.isWindows())
      return findVBoxExecutable(VBOXMANAGE_WIN_EXE);
    else
      return findVBoxExecutable(VBOXMANAGE_UNIX_BIN);
  }

  private File findVBoxHeadless() throws VBoxException
  {
    if (OSUtil.isWindows())
      return findVBoxExecutable(VBOXHEADLESS_WIN_EXE);
    else
      return findVBoxExecutable(VBOXHEADLESS_UNIX_BIN);
  }

  private File findVBoxExecutable(String name) throws VBoxException
  {
    // Cases 1 and 2 run the same search with different PATH helpers, and any other value returns
    // null, which getVBoxManagePath and getVBoxHeadlessPath turn into VBoxNotFoundException.
    switch (OSUtil.getOS())
    {
      case 1: // Linux
        {
          String installPath = System.getenv(ENVVAR_VBOX_INSTALL_PATH);
          if (installPath != null)
          {
            // If VBOX_INSTALL_PATH is set but holds no such file, the search continues rather than
            // failing.
            File exe = new File(installPath + File.separator + name);
            if (exe.exists())
              return exe;
          }
  
          try
          {
            // The /usr/bin location is tried only when this lookup throws; a null result or a path
            // that does not exist ends the search with null.
            String commandPath = LinuxEnvironment.findCommandInPath(name);
            if (commandPath != null)
            {
              File exe = new File(commandPath).getAbsoluteFile();
              if (exe.exists())
                return exe;
            }
          }
          catch (ShellCommand.CommandException e)
          {
            File exe = new File(VBOX_UNIX_DEFAULT_INSTALL_PATH + File.separator + name);
            if (exe.exists())
              return exe;
          }
        }
        return null;

      case 2: // Mac OS X
        {
          String installPath = System.getenv(ENVVAR_VBOX_INSTALL_PATH);
          if (installPath != null)
          {
            File exe = new File(installPath + File.separator + name);
            if (exe.exists())
              return exe;
          }
  
          try
          {
            String commandPath = MacOSXEnvironment.findCommandInPath(name);
            if (commandPath != null)
            {
              File exe = new File(commandPath).getAbsoluteFile();
              if (exe.exists())
                return exe;
            }
          }
          catch (ShellCommand.CommandException e)
          {
            File exe = new File(VBOX_UNIX_DEFAULT_INSTALL_PATH + File.separator + name);
            if (exe.exists())
              return exe;
          }
        }
        return null;

      case 3: // Windows
        {
          // If the environment variable VBOX_INSTALL_PATH is set, use that.
          String installPath = System.getenv(ENVVAR_VBOX_INSTALL_PATH);
          if (installPath != null)
          {
            File exe = new File(installPath + File.separator + name);
            if (exe.exists())
              return exe;
          }

          // Try finding the path in the Registry.
          try
          {
            // The three registry keys are tried in order until one yields a value; if a query
            // itself fails, the whole search aborts with VBoxException instead of falling back to
            // the folders.
            installPath = WindowsRegistry.queryKeyValue(VBOX_WIN_REG_KEYNAME1, VBOX_WIN_REG_VALUENAME);
            if (installPath == null)
              installPath = WindowsRegistry.queryKeyValue(VBOX_WIN_REG_KEYNAME2, VBOX_WIN_REG_VALUENAME);
            if (installPath == null)
              installPath = WindowsRegistry.queryKeyValue(VBOX_WIN_REG_KEYNAME3, VBOX_WIN_REG_VALUENAME);
          }
          catch (ShellCommand.CommandException e)
          {
            throw new VBoxException(e);
          }

          // Try looking where we expect it to be installed (don't assume any particular drive).
          if (installPath == null)
            installPath = findVirtualBoxAppFolder(WindowsEnvironment.getProgramFilesFolder());
          if (installPath == null)
            installPath = findVirtualBoxAppFolder(WindowsEnvironment.getProgramFilesx86Folder());
          if (installPath == null)
            installPath = findVirtualBoxAppFolder(WindowsEnvironment.getProgramFilesW6432Folder());

          if (installPath == null)
            return null; // complete failure

          // Try finding the executable.
          File exe = new File(installPath + File.separator + name);
          if (exe.exists())
            return exe;
        }
        return null;

      default:
        return null;
    }
  }

  private String findVirtualBoxAppFolder(String programFiles)
  {
    // Returns the first of the three subfolders that exists; only the folder is checked, not the
    // executable inside it.
    if (programFiles == null)
      return null;

    String path = programFiles + File.separator + VBOX_WIN_DEFAULT_INSTALL_PATH1;
    if (new File(path).exists())
      return path;

    path = programFiles + File.separator + VBOX_WIN_DEFAULT_INSTALL_PATH2;
    if (new File(path).exists())
      return path;

    path = programFiles + File.separator + VBOX_WIN_DEFAULT_INSTALL_PATH3;
    if (new File(path).exists())
      return path;

    return null;
  }
}
