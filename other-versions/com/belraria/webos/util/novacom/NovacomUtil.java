/*
 * Wraps a novacom controller, reached by host and port, to check whether the service answers, list
 * and pick devices, connect to one, and run mkdir, rm or rmdir on a device through NovacomCommand.
 * Every controller lookup goes through getController, which turns a null host or zero port into
 * the local defaults. IOException and NovacomException from the controller are logged and rethrown
 * wrapped in NovacomUtilException. isNovacomRunning runs its probe on a separate thread bounded by
 * a ten-second join, so a daemon that never replies gives NovacomNotRespondingException instead of
 * a hang.
 */
package com.belraria.webos.util.novacom;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

public class NovacomUtil
{
	/**
	 * Checked exception for every failure here, built from a message or by wrapping the underlying
	 * cause.
	 */
	public static class NovacomUtilException extends Exception
	{
		private static final long serialVersionUID = -5664544611671659863L;
		
		public NovacomUtilException(String msg)
		{
			super(msg);
		}
	
		public NovacomUtilException(Throwable cause)
		{
			super(cause);
		}
	}
	
	/**
	 * Thrown only by isNovacomRunning, when its probe thread has left no result.
	 */
	public static class NovacomNotRespondingException extends NovacomUtilException
	{
		private static final long serialVersionUID = -1407678276087529836L;
	
		public NovacomNotRespondingException()
		{
			super("novacom wedged");
		}
	}
	
	/**
	 * Milliseconds for the probe thread's join: 10 * 1000 = 10000 ms.
	 */
	private static final int NOVACOM_TIMEOUT = 10 * 1000;
	
	private NovacomUtil() {}

	public static boolean isNovacomRunning() throws NovacomNotRespondingException
	{
		return isNovacomRunning("127.0.0.1", 6968);
	}
	
	/**
	 * Returns true only if getDeviceList finishes without an exception inside the timeout. It
	 * returns false if the call threw; for example, an IOException after two seconds stores its
	 * toString, which is not "success".
	 */
	public static boolean isNovacomRunning(final String host, final int port) throws NovacomNotRespondingException
	{
		// A one-element array lets the anonymous Runnable hand back its outcome, because captured
		// locals must be effectively final.
		final String[] result = { null };
		final String SUCCESS = "success";
		Runnable r = new Runnable()
		{
			public void run()
			{
				try
				{
					INovacomController controller = getController(host, port);
					controller.getDeviceList();
					// Any non-null string marks the probe as finished; only this exact value means
					// it succeeded.
					result[0] = SUCCESS;
				}
				catch (IOException io)
				{
					result[0] = io.toString();
				}
				catch (NovacomException ne)
				{
					result[0] = ne.toString();
				}
				catch (Exception e)
				{
					// Only unexpected exceptions are logged; IO and novacom failures are just
					// recorded as text.
					Logging.getLogger().log(Level.SEVERE, "novacom exception", e);
					result[0] = e.toString();
				}
			}
		};

		try
		{
			Thread t = new Thread(r);
			// A daemon that never answers leaves the thread blocked; it must not keep the JVM alive.
			t.setDaemon(true);
			t.start();
			t.join(NOVACOM_TIMEOUT);
		}
		catch (InterruptedException ie)
		{
			// fall through, we'll throw an exception below
		}

		// A null result means the worker had not finished when join returned, either on timeout or
		// on interrupt. The worker thread is not stopped and may still be running, as a daemon.
		if (result[0] == null)
			// something is wrong with novacom
			throw new NovacomNotRespondingException();

		return result[0].equals(SUCCESS);
	}

	/**
	 * Example: name "dev", uid "abc", transport "usb", port 5 gives "dev (abc:usb:5)". A null part
	 * prints as "null" through string concatenation.
	 */
	public static String getDeviceName(NovaDeviceInfo info)
	{
		String name = info.getName();
		int port = info.getPort();
		String uid = info.getUIDString();
		String transport = info.getTransport();
		return name+" ("+uid+":"+transport+":"+port+")";
	}
	
	public static String getDeviceName(INovacomDevice device)
	{
		return getDeviceName(device.getDeviceInfo());
	}
	
	private static INovacomController getController(String host, int port)
	{
		if (host == null)
			host = "127.0.0.1";
		if (port == 0)
			port = 6968;
		INovacomController controller = Novacom.getController(host, port);
		return controller;
	}
	
	public static NovaDeviceInfo getDefaultNovacomDevice() throws NovacomUtilException
	{
		return getDefaultNovacomDevice("127.0.0.1", 6968);
	}
	
	/**
	 * Returns null for an empty device list. Because findDevice compares each key with the uid,
	 * name, transport and port, a device whose name is "usb" also counts as a usb match.
	 */
	public static NovaDeviceInfo getDefaultNovacomDevice(String host, int port) throws NovacomUtilException
	{
		INovacomController controller = getController(host, port);

		NovaDeviceInfo[] devices = null;
		try
		{
			devices = controller.getDeviceList();
		}
		catch (IOException io)
		{
			Logging.getLogger().log(Level.SEVERE, "novacom exception", io);
			throw new NovacomUtilException(io);
		}
		catch (NovacomException ne)
		{
			Logging.getLogger().log(Level.SEVERE, "novacom exception", ne);
			throw new NovacomUtilException(ne);
		}
		if (devices.length == 0)
			return null;
		
		// if a usb device exists, pick it
		NovaDeviceInfo info = findDevice(devices, "usb");
		if (info != null)
			return info;

		// next, try to match with a tcp device
		info = findDevice(devices, "tcp");
		if (info != null)
			return info;
			
		// nothing matched, pick the first one in the list
		return devices[0];
	}
	
	/**
	 * Returns the formatted names in the controller's list order, or an empty array when the list
	 * is null or empty.
	 */
	public static String[] listDevices(String host, int port) throws NovacomUtilException
	{
		INovacomController controller = getController(host, port);
		
		ArrayList<String> deviceNames = new ArrayList<String>();
		
		NovaDeviceInfo[] devices = null;
		try
		{
			devices = controller.getDeviceList();

			if (devices != null && devices.length > 0)
			{
				for (NovaDeviceInfo d : devices)
				{
					String deviceName = getDeviceName(d);
					deviceNames.add(deviceName);
				}
			}
		}
		catch (IOException io)
		{
			Logging.getLogger().log(Level.SEVERE, "novacom exception", io);
			throw new NovacomUtilException(io);
		}
		catch (NovacomException ne)
		{
			Logging.getLogger().log(Level.SEVERE, "novacom exception", ne);
			throw new NovacomUtilException(ne);
		}
	
		return deviceNames.toArray(new String[deviceNames.size()]);
	}
	
	/**
	 * Returns the first device that matches deviceId, or null when none match or the list is
	 * empty.
	 */
	public static NovaDeviceInfo findNovacomDevice(String host, int port, String deviceId) throws NovacomUtilException
	{
		INovacomController controller = getController(host, port);

		NovaDeviceInfo[] devices = null;
		try
		{
			devices = controller.getDeviceList();
		}
		catch (IOException io)
		{
			Logging.getLogger().log(Level.SEVERE, "novacom exception", io);
			throw new NovacomUtilException(io);
		}
		catch (NovacomException ne)
		{
			Logging.getLogger().log(Level.SEVERE, "novacom exception", ne);
			throw new NovacomUtilException(ne);
		}
		if (devices.length == 0)
			return null;
		// match by uid, name, transport or port
		return findDevice(devices, deviceId);
	}

	/**
	 * Each device is tested on uid, then name, then transport, all case-insensitive, then on port
	 * as an exact decimal string. The first device with any match wins, so list order matters more
	 * than field order: deviceId "5" returns an earlier device named "5" before a later one on
	 * port 5. Port 0 never matches, and deviceId must not be null because methods are called on
	 * it.
	 */
	private static NovaDeviceInfo findDevice(NovaDeviceInfo[] devices, String deviceId)
	{
		for (NovaDeviceInfo info : devices)
		{
			String uuid = info.getUIDString();
			if (uuid != null && deviceId.equalsIgnoreCase(uuid))
				return info;
			String name = info.getName();
			if (name != null && deviceId.equalsIgnoreCase(name))
				return info;
			String transport = info.getTransport();
			if (transport != null && deviceId.equalsIgnoreCase(transport))
				return info;
			int port = info.getPort();
			if (port != 0 && deviceId.equals(String.valueOf(port)))
				return info;
		}
		return null;
	}
	
	public static INovacomDevice connect(NovaDeviceInfo deviceInfo) throws NovacomUtilException
	{
		return connect("127.0.0.1", 6968, deviceInfo);
	}
	
	/**
	 * Failures during lookup or connection are logged and wrapped; a successful call returns the
	 * controller's device unchanged.
	 */
	public static INovacomDevice connect(String host, int port, NovaDeviceInfo deviceInfo) throws NovacomUtilException
	{
		try
		{
			INovacomController controller = getController(host, port);
			return controller.connectToDevice(deviceInfo);
		}
		catch (IOException io)
		{
			Logging.getLogger().log(Level.SEVERE, "novacom exception", io);
			throw new NovacomUtilException(io);
		}
		catch (NovacomException ne)
		{
			Logging.getLogger().log(Level.SEVERE, "novacom exception", ne);
			throw new NovacomUtilException(ne);
		}
	}

	/**
	 * Builds /bin/mkdir [-p] dest; a NovacomCommandException from run is wrapped without being
	 * logged.
	 */
	public static void mkdir(INovacomDevice device, String dest, boolean createIntermediates) throws NovacomUtilException
	{
		String cmd = "/bin/mkdir"; //NON-NLS
		ArrayList<String> args = new ArrayList<String>();
		if (createIntermediates)
		{
			args.add("-p");
		}
		args.add(dest);

		NovacomCommand command = new NovacomCommand(device, cmd, args.toArray(new String[args.size()]));
		try
		{
			command.run();
		}
		catch (NovacomCommand.NovacomCommandException e)
		{
			throw new NovacomUtilException(e);
		}
	}

	/**
	 * Builds /bin/rm [-f] dest, with -f only when force is set.
	 */
	public static void rm(INovacomDevice device, String dest, boolean force) throws NovacomUtilException
	{
		String cmd = "/bin/rm"; //NON-NLS
		ArrayList<String> args = new ArrayList<String>();
		if (force)
		{
			args.add("-f");
		}
		args.add(dest);

		NovacomCommand command = new NovacomCommand(device, cmd, args.toArray(new String[args.size()]));
		try
		{
			command.run();
		}
		catch (NovacomCommand.NovacomCommandException e)
		{
			throw new NovacomUtilException(e);
		}
	}
	
	/**
	 * When recursive is false, /bin/rmdir dest runs and force has no effect. When it is true, the
	 * command becomes /bin/rm -r, with -f added when force is set.
	 */
	public static void rmdir(INovacomDevice device, String dest, boolean recursive, boolean force) throws NovacomUtilException
	{
		String cmd = "/bin/rmdir"; //NON-NLS
		ArrayList<String> args = new ArrayList<String>();
		if (recursive)
		{
			cmd = "/bin/rm"; //NON-NLS
			args.add("-r");
			if (force)
				args.add("-f");
		}
		args.add(dest);
		
		NovacomCommand command = new NovacomCommand(device, cmd, args.toArray(new String[args.size()]));

		try
		{
			command.run();
		}
		catch (NovacomCommand.NovacomCommandException e)
		{
			throw new NovacomUtilException(e);
		}
	}
}
