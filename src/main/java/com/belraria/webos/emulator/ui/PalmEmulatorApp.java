package com.belraria.webos.emulator.ui;

import com.belraria.webos.emulator.EmulatorException;
import com.belraria.webos.emulator.EmulatorOptions;
import com.belraria.webos.emulator.EmulatorVM;
import com.belraria.webos.emulator.ImageManager;
import com.belraria.webos.emulator.shell.EmulatorLauncher;
import com.belraria.webos.emulator.shell.EmulatorRequirements;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.widgets.Display;

/**
 This class implements the graphical interface for the Palm Emulator.
*/
public class PalmEmulatorApp 
{

	private static final String SDK_NAME = "Palm webOS SDK";	
	
	private final Logger logger = Logger.getLogger("com.belraria.webos.emulator.ui");
	private ImageManager manager;
	private EmulatorRequirements requirements;
	private EmulatorOptions options; 
	private Display display;
	private ImagePicker picker;
	private SplashScreen splash;

	/**
	 Constructor given the image manager.
	 
	 @param manager The manager providing the available emulator images
	*/
	public PalmEmulatorApp(ImageManager manager)
	{
		this.manager = manager;
	}

	/**
	 Constructor given application attributes.
	 
	 @param manager The manager providing the available emulator images
	 @param options The emulator options
	 @param requirements The checker for the emulator's external requirements
	*/
	public PalmEmulatorApp(ImageManager manager, EmulatorOptions options, EmulatorRequirements requirements)
	{
		this.manager = manager;
		this.options = options;
		this.requirements = requirements;
	}

	/**
	 Checks to make sure everything is okay before startup.
	*/
	private void init() throws EmulatorException
	{
		// SWT takes the application name only if it is set before the Display is created.
		Display.setAppName(Labels.getAppName());
		display = new Display();

		// vbox test
		if (!options.vboxCheckDisabled)
		{
			try
			{
				requirements.checkVBox();
			}
			catch (EmulatorRequirements.EmulatorRequirementsException e)
			{
				// No dialog can be shown on a disposed display, so the check is abandoned without
				// rethrowing.
				if (display.isDisposed())
				{
					return;
				}				
				ErrorDialog dialog = new ErrorDialog(display, getAppName(), e.getMessage());
				dialog.open();
				// Rethrown so the caller disposes the display and stops before any window opens.
				throw e;
			}
		}

		// novacom test
		// A novacom failure is not catastrophic to the functionality of the emulator, but it does make installing
		// or debugging on the emulator much more laborious, so we can optionally let the user know a check failed
		// and present the option of aborting. However, we need to cycle back if they choose to check novacom again.
		if (!options.novacomCheckDisabled)
		{
			boolean retryNovacom = true;
			while(retryNovacom)
			{
				// Cleared on every pass so only an explicit Retry runs the check again.
				retryNovacom = false;	
				try
				{
					requirements.checkNovacom();
				}
				catch (EmulatorRequirements.EmulatorRequirementsException e)
				{
					if (display.isDisposed())
					{
						return;
					}

					final String message = "In order to install or debug applications in the " + 
							Labels.getAppName() + ", " +
							"the novacom service must be running on your desktop.\n" +
							"\nPlease verify that you have the latest " + SDK_NAME + " installed correctly.";
					// A one-element array lets the anonymous Runnable hand the pressed button
					// back, since captured locals must be final.
					final int[] result = new int[] { SWT.RETRY };
					// syncExec blocks until the dialog closes, so result[0] is set before it is
					// read below.
					display.syncExec(new Runnable()
					{
						@Override
						public void run()
						{
							WarningDialog dialog = new WarningDialog(display, "Novacom Not Responding", message, SWT.ABORT | SWT.RETRY | SWT.IGNORE);
							result[0] = dialog.open();
						}
					});

					// Retry is the only non-fatal outcome
					retryNovacom = result[0] == SWT.RETRY;

					// Otherwise, we need to throw the exception if the user chose to abort
					if (result[0] == SWT.ABORT)
					{
						throw e;
					}
				}				
			}
		}
	}	

	/**
	 Starts up the emulator application.
	*/
	public void start()
	{	
		try
		{
			// On failure the display is disposed and the picker never opens.
			init();
		}
		catch (EmulatorException e)
		{
			quit();
			return;
		}

		picker = new ImagePicker(manager, this);
		picker.open();
		
		try
		{
			// Runs until quit() or any other code disposes the display.
			while(!display.isDisposed())
			{
				if (!display.readAndDispatch())
				{					
					display.sleep();
				}
			}
		}
		catch (SWTException e)
		{
			logger.log(Level.SEVERE, "swt exception", e);
		}

		// Still needed when the loop ends on an SWTException with the display alive.
		quit();
	}

	/**
	 * Skips the picker and launches the given VM directly. The application closes itself once
	 * the VM starts or fails.
	 */
	public void startWithImage(final EmulatorVM vm)
	{
		try
		{
			init();
		}
		catch (EmulatorException e)
		{
			quit();
			return;
		}

	    launchEmulator(vm, new LaunchListener()
	    		{
					@Override
					public void vmStarted()
					{
						// Called on the launcher thread; quit() hands the dispose to the UI
						// thread.
						quit();
					}

					@Override
					public void vmError(final Exception e)
					{
						if (!display.isDisposed())
						{
							// The dialog must be built on the UI thread. syncExec holds the
							// launcher thread until it is dismissed, so quit() runs afterwards.
							display.syncExec(new Runnable()
							{
								@Override
								public void run()
								{
									ErrorDialog dialog = new ErrorDialog(display, PalmEmulatorApp.this.getAppName(), e.getMessage());
									dialog.open();									
								}
							});
						}						
						quit();
					}	    			
	    		});

		try
		{
			while(!display.isDisposed())
			{
				if (!display.readAndDispatch())
				{					
					display.sleep();
				}
			}
		}
		catch (SWTException e)
		{
			logger.log(Level.SEVERE, "swt exception", e);
		}

		// Still needed when the loop ends on an SWTException with the display alive.
		quit();			
	}	
	
	public String getAppName()
	{
		return Labels.getAppName();
	}
	
	public EmulatorOptions getOptions()
	{
		return options;
	}	
	
	public Display getDisplay()
	{
		return display;
	}	
	
	/**
	 * Does nothing before init or once the display is disposed, so it may be called repeatedly and
	 * from any thread.
	 */
	public void quit()
	{
		if (display != null && !display.isDisposed())
		{
			display.syncExec(new Runnable()
			{
				@Override
				public void run()
				{
					display.dispose();
				}				
			});
		}		
	}

	
	public interface LaunchListener
	{
		void vmStarted();
		void vmError(Exception e);
	}	
	

	/**
	 * Must be called on the UI thread because the splash shell is created here. The launch runs on
	 * its own thread so the event loop keeps the splash repainting.
	 */
	public void launchEmulator(EmulatorVM vm, final LaunchListener listener)
	{
		String name = Labels.getAppName();

		splash = new SplashScreen(display, name, vm);
		splash.open();

		Runnable r = new Runnable()
		{
			public void run()
			{
				try
				{
					EmulatorLauncher launcher = new EmulatorLauncher(vm);					
					launcher.start(splash);					
					listener.vmStarted();
				}
				catch (EmulatorException e)
				{
					listener.vmError(e);
				}	
				finally
				{
					// Runs after either listener callback. close() itself checks for a disposed
					// display, since the listener may already have called quit().
					splash.close();
				}
			} 
		};

		Thread thread = new Thread(r);
		thread.setName("emulator launcher");
		thread.start();
	}	
}
