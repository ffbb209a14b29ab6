package com.belraria.vbox.internal;

import com.belraria.osutil.OSUtil;
import com.belraria.osutil.ShellCommand;
import com.belraria.osutil.linux.LinuxEnvironment;
import com.belraria.osutil.macosx.MacOSXEnvironment;
import com.belraria.osutil.windows.WindowsEnvironment;
import com.belraria.osutil.windows.WindowsRegistry;
import com.belraria.vbox.VBoxException;

import java.io.File;

/**
 * Internal class that finds the VBox program executables.
 * <p>
 * Note that there is no handling for multiple VBox installations.
 */
public class VBoxInstallation
{
	/**
	 * Default install path for Unix systems
	 */
	private static final String VBOX_UNIX_DEFAULT_INSTALL_PATH = "/usr/bin";
	
	/**
	 * Unix executable name
	 */
	private static final String VBOX_UNIX_BIN = "VBoxManage";

	/**
	 * Environment variable for install path
	 */
	private static final String ENVVAR_VBOX_INSTALL_PATH = "VBOX_INSTALL_PATH";

	/**
	 * Default install path for Windows systems 1
	 */
	private static final String VBOX_WIN_DEFAULT_INSTALL_PATH1 = "Sun\\VirtualBox";
	
	/**
	 * Default install path for Windows systems 2
	 */
	private static final String VBOX_WIN_DEFAULT_INSTALL_PATH2 = "Sun\\xVM VirtualBox";

	/**
	 * Default registry keys for VirtualBox installations in Windows systems.
	 */
	private static final String VBOX_WIN_REG_KEYNAME1 = "HKLM\\SOFTWARE\\Sun\\VirtualBox";
	private static final String VBOX_WIN_REG_KEYNAME2 = "HKLM\\SOFTWARE\\Sun\\xVM VirtualBox";
	
	/**
	 * Registry value name for install path.
	 */
	private static final String VBOX_WIN_REG_VALUENAME = "InstallDir";
	
	/**
	 * Windows executable name
	 */
	private static final String VBOX_WIN_EXE = "VBoxManage.exe";
	
	/**
	 * VBoxManage executable
	 */
	private static File vboxExe;
	
	/**
	 * Class cannot be instantiated.
	 */
	private VBoxInstallation()
	{
		
	}
	
	/**
	 * Return the path to the VBoxManage executable.
	 * @throws VBoxException VBoxManage not found
	 */
	public static File getVBoxManageExecutable() throws VBoxException
	{
		// The found file is cached for the process, but its existence is checked again on every
		// call, so removing it later throws.
		if(vboxExe == null)
			vboxExe = findVBoxManage();
		if(vboxExe == null || !vboxExe.exists())
			throw new VBoxException("VBoxManage not found");
		
		return vboxExe;
	}
	
	/**
	 * Locate VirtualBox installation.
	 * @return Installed VBoxManage wrapped in File object, or null
	 * @throws VBoxException Registry query failed
	 */
	private static File findVBoxManage() throws VBoxException
	{
		File exe;
		String installPath;
		// Search order: VBOX_INSTALL_PATH first, then PATH on Linux and Mac, or the registry and
		// the Program Files folders on Windows. An unrecognized OS gives null, which the caller
		// reports as not found.
		switch(OSUtil.getOS())
		{
		case 1: // Linux

			//
			// try using VBOX_INSTALL_PATH
			//

			installPath = System.getenv(ENVVAR_VBOX_INSTALL_PATH);
			if(installPath != null)
			{
				// E.g. VBOX_INSTALL_PATH=/opt/vbox checks /opt/vbox/VBoxManage. If the variable is
				// set but the file is not there, the search goes on to the next method.
				exe = new File(installPath + File.separator + VBOX_UNIX_BIN);
				if(exe.exists())
					return exe;
			}
			
			//
			// the environment variable did not exist, so try PATH
			//
			
			// locate executable using PATH
			try
			{
				String cmd = VBOX_UNIX_BIN;
				installPath = LinuxEnvironment.findCommandInPath(cmd);
				// /usr/bin is tried only when the PATH search throws; a null result goes straight
				// to not found.
				if(installPath != null)
				{
					exe = new File(installPath).getAbsoluteFile();
					if(exe.exists())
						return exe;
				}
			}
			catch (ShellCommand.CommandException e)
			{
				// PATH search failed, so fall back to the standard install location
				exe = new File(VBOX_UNIX_DEFAULT_INSTALL_PATH + File.separator + VBOX_UNIX_BIN);
				if(exe.exists())
					return exe;
			}
			
			break;
		case 2: // Mac OS X

			//
			// try using VBOX_INSTALL_PATH
			//

			installPath = System.getenv(ENVVAR_VBOX_INSTALL_PATH);
			if(installPath != null)
			{
				exe = new File(installPath + File.separator + VBOX_UNIX_BIN);
				if(exe.exists())
					return exe;
			}
			
			//
			// the environment variable did not exist, so try PATH
			//
			
			// locate executable using PATH
			try
			{
				String cmd = VBOX_UNIX_BIN;
				installPath = MacOSXEnvironment.findCommandInPath(cmd);
				if(installPath != null)
				{
					exe = new File(installPath).getAbsoluteFile();
					if(exe.exists())
						return exe;
				}
			}
			catch (ShellCommand.CommandException e)
			{
				// PATH search failed, so fall back to the standard install location
				exe = new File(VBOX_UNIX_DEFAULT_INSTALL_PATH + File.separator + VBOX_UNIX_BIN);
				if(exe.exists())
					return exe;
			}
			
			break;
		case 3: // Windows

			//
			// try to use VBOX_INSTALL_PATH
			//

			installPath = System.getenv(ENVVAR_VBOX_INSTALL_PATH);
			if(installPath != null)
			{
				exe = new File(installPath + File.separator + VBOX_WIN_EXE);
				if(exe.exists())
					return exe;
			}
			
			//
			// the environment variable did not exist, so try Windows registry
			//
			
			try
			{
				// try to locate VirtualBox installation in registry
				installPath = WindowsRegistry.queryKeyValue(
					VBOX_WIN_REG_KEYNAME1,
					VBOX_WIN_REG_VALUENAME);
				// The first registry key takes precedence; the second is queried only when the
				// first has no InstallDir value.
				if(installPath == null)
					installPath = WindowsRegistry.queryKeyValue(
						VBOX_WIN_REG_KEYNAME2,
						VBOX_WIN_REG_VALUENAME);
			
				//
				// the registry value did not exist, so try common locations
				// to find the installation directory
				//
	
				// %ProgramFiles%
				if(installPath == null)
				{
					String base = WindowsEnvironment.getProgramFilesFolder();
					if(base!= null)
					{
						// Each base folder prefers "Sun\VirtualBox" over "Sun\xVM VirtualBox", and
						// the first base where either exists wins. E.g. a base of C:\Program Files
						// gives C:\Program Files\Sun\VirtualBox.
						String path = base + File.separator + VBOX_WIN_DEFAULT_INSTALL_PATH1;
						
						// try the alternate directory name
						if(!new File(path).exists())
						{
							path = base + File.separator + VBOX_WIN_DEFAULT_INSTALL_PATH2;
						}

						if(new File(path).exists())
							installPath = path;
					}
				}
				
				// %ProgramFiles(x86)%
				if(installPath == null)
				{
					String base = WindowsEnvironment.getProgramFilesx86Folder();
					if(base!= null)
					{
						String path = base + File.separator + VBOX_WIN_DEFAULT_INSTALL_PATH1;
						
						// try the alternate directory name
						if(!new File(path).exists())
						{
							path = base + File.separator + VBOX_WIN_DEFAULT_INSTALL_PATH2;
						}

						if(new File(path).exists())
							installPath = path;
					}
				}
				
				// %ProgramW6432%
				if(installPath == null)
				{
					String base = WindowsEnvironment.getProgramFilesW6432Folder();
					if(base!= null)
					{
						String path = base + File.separator + VBOX_WIN_DEFAULT_INSTALL_PATH1;
						
						// try the alternate directory name
						if(!new File(path).exists())
						{
							path = base + File.separator + VBOX_WIN_DEFAULT_INSTALL_PATH2;
						}

						if(new File(path).exists())
							installPath = path;
					}
				}

				// add executable name to install path
				exe = new File(installPath + File.separator + VBOX_WIN_EXE);
				if(exe.exists())
					return exe;
			}
			catch (ShellCommand.CommandException e)
			{
				// A registry or environment query failure ends the search as VBoxException instead
				// of falling back.
				throw new VBoxException(e);
			}

			break;
		default:
			break;
		}
		
		// not found
		return null;
	}
}
