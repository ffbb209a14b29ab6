/*
 * Checks that the host can run the emulator. One shared instance owns the VBoxSystem handle, and
 * checkRequirements runs the VirtualBox check and then the novacom check, stopping at the first
 * failure. Every failed check surfaces as an EmulatorInstallException that either carries a
 * message for the user or wraps the lower-level exception.
 */
package com.belraria.webos.emulator.internal;

import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxSystem;
import com.belraria.vbox.VBoxVersion;
import com.belraria.webos.emulator.EmulatorException;
import com.belraria.webos.util.novacom.NovacomUtil;

/**
 * Encapsulates the local system and detection of a valid install environment.
 *
 */
public class EmulatorInstall
{
	/**
	 * The message constructor carries text shown to the user; the Throwable constructor keeps a
	 * VBox or novacom failure as its cause.
	 */
	public static class EmulatorInstallException extends EmulatorException
	{
		private static final long serialVersionUID = -6085261194483078292L;

		public EmulatorInstallException(String message)
		{
			super(message);
		}
		
		public EmulatorInstallException(Throwable t)
		{
			super(t);
		}
	}

	private static final VBoxVersion VBOX_MIN = new VBoxVersion(3, 0, 0);			// first supported
	private static final VBoxVersion VBOX_MAX = new VBoxVersion(3, 0, 12);			// last supported
	
	private static EmulatorInstall instance;
	
	private VBoxSystem vbox;
	
	/**
	 * Created on the first call and reused afterwards, so every caller shares one VBoxSystem.
	 */
	public static EmulatorInstall getInstance()
	{
		if (instance == null) {
			instance = new EmulatorInstall();
		}
		return instance;
	}
	
	private EmulatorInstall()
	{
		vbox = new VBoxSystem();
	}

	public VBoxSystem getVBox()
	{
		return vbox;
	}

	public void checkRequirements() throws EmulatorInstallException
	{
		checkVBox();
		checkNovacom();
	}
	
	public void checkVBox() throws EmulatorInstallException
	{
		// Installation is checked before the version so that a missing VirtualBox is reported
		// apart from an unsupported one.
		if (!vbox.isInstalled()) {
			String message = "VirtualBox not detected.\n\n" +
							 "Palm Emulator requires VirtualBox to be installed. Currently supported versions are " + VBOX_MIN + " to " + VBOX_MAX + ".";
			throw new EmulatorInstallException(message);
		}

		// now check for a supported version
		VBoxVersion version = null;
		try {
			version = vbox.getVersion();
		}
		catch (VBoxException e) {
			throw new EmulatorInstallException(e);
		}
		// Both bounds are inclusive: only versions comparing strictly below VBOX_MIN or strictly
		// above VBOX_MAX are rejected, so a version that compares equal to either bound passes.
		if (version.compareTo(VBOX_MIN) < 0) {
			String message = "VirtualBox version too old.\n\n" +
							 "Palm Emulator requires a more recent version of VirtualBox to be installed. Currently supported versions are " + VBOX_MIN + " to " + VBOX_MAX + ".";
			throw new EmulatorInstallException(message);
		}

		if (version.compareTo(VBOX_MAX) > 0) {
			String message = "VirtualBox version not supported.\n\n" +
							 "Palm Emulator requires a previous version of VirtualBox to be installed. Currently supported versions are " + VBOX_MIN + " to " + VBOX_MAX + ".";
			throw new EmulatorInstallException(message);
		}
	}

	public void checkNovacom() throws EmulatorInstallException
	{
		try {
			// A false answer and a not-responding novacom both end in EmulatorInstallException,
			// and the not-responding case keeps the original exception as its cause.
			boolean running = NovacomUtil.isNovacomRunning();
			if (!running) {
				throw new EmulatorInstallException("novacom not running");
			}
		}
		catch (NovacomUtil.NovacomNotRespondingException e) {
			throw new EmulatorInstallException(e);
		}
	}
}
