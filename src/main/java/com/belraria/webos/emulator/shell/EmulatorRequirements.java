/*
 * Checks the prerequisites for running the emulator: checkVBox requires VirtualBox to be installed
 * with a major.minor version from VBOX_MIN to VBOX_MAX, and checkNovacom requires novacom to be
 * running when a checker was supplied. Both report failure by throwing
 * EmulatorRequirementsException carrying a user-facing message or the underlying cause, and
 * neither call changes any field.
 */
package com.belraria.webos.emulator.shell;

import com.belraria.vbox.IVBoxSystem;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.VBoxNotFoundException;
import com.belraria.vbox.VBoxVersion;
import com.belraria.webos.emulator.EmulatorException;

import java.io.IOException;
import java.text.MessageFormat;

public class EmulatorRequirements {
	/**
	 * Failure type for both checks; it extends EmulatorException, so callers catching that also
	 * catch it.
	 */
	public static class EmulatorRequirementsException extends EmulatorException {
		private static final long serialVersionUID = 4031492772256005185L;
		
		public EmulatorRequirementsException(String message) {
			super(message);
		}
		
		public EmulatorRequirementsException(Throwable t) {
			super(t);
		}
	}

	//**************************************************************************************************************
	// Fields
	//**************************************************************************************************************

    private static final String APP_NAME = "HP webOS Emulator";

    /**
     * Only major and minor are compared and printed, so the messages read "3.0 to 4.1" and any 4.1
     * patch level passes.
     */
    private static final VBoxVersion VBOX_MIN = new VBoxVersion(3, 0, 0);
    private static final VBoxVersion VBOX_MAX = new VBoxVersion(4, 1, 99);

	private IVBoxSystem vbox;
	
	/**
	 * May be null, which makes checkNovacom pass without checking.
	 */
	private NovacomChecker novacomChecker;



	//**************************************************************************************************************
	// Constructors
	//**************************************************************************************************************

	public EmulatorRequirements(IVBoxSystem vbox, NovacomChecker novacomChecker) {
		this.vbox = vbox;
		
		this.novacomChecker = novacomChecker; 
	}



	//**************************************************************************************************************
	// Getters
	//**************************************************************************************************************

	public IVBoxSystem getVBox() {
		return this.vbox;
	}

	//**************************************************************************************************************
	// Public interface
	//**************************************************************************************************************

	public void checkVBox() throws EmulatorRequirementsException {
		VBoxVersion version = null;
    	try {
    		// A missing installation gets its own explanatory message; any other VBox error is
    		// wrapped as the cause.
    		version = this.vbox.getVersion();
    	} catch (VBoxNotFoundException ex) {
    		String versions = MessageFormat.format("The currently supported versions are {0}.{1} to {2}.{3}.", VBOX_MIN.getMajor(), VBOX_MIN.getMinor(), VBOX_MAX.getMajor(), VBOX_MAX.getMinor());
    		String message = "VirtualBox not detected.\n\n" + APP_NAME + " requires VirtualBox to be installed.\n\n" + versions;
    		throw new EmulatorRequirementsException(message);
    	} catch (VBoxException ex) {
    		throw new EmulatorRequirementsException(ex);
    	}

    	// version is non-null here because every failure above throws. For example 2.2 fails as
    	// too old, 4.2 as too new, and 3.2.10 passes.
    	if (version.compareMajorMinor(VBOX_MIN) < 0) {
    		String versions = MessageFormat.format("The currently supported versions are {0}.{1} to {2}.{3}.", VBOX_MIN.getMajor(), VBOX_MIN.getMinor(), VBOX_MAX.getMajor(), VBOX_MAX.getMinor());
    		String message = "VirtualBox version not supported.\n\n" + APP_NAME + " requires a more recent version of VirtualBox to be installed.\n\n" + versions;
    		throw new EmulatorRequirementsException(message);
    	} else if (version.compareMajorMinor(VBOX_MAX) > 0) {
    		String versions = MessageFormat.format("The currently supported versions are {0}.{1} to {2}.{3}.", VBOX_MIN.getMajor(), VBOX_MIN.getMinor(), VBOX_MAX.getMajor(), VBOX_MAX.getMinor());
    		String message = "VirtualBox version not supported.\n\n" + APP_NAME + " requires a previous version of VirtualBox to be installed.\n\n" + versions;
    		throw new EmulatorRequirementsException(message);
    	}
	}

	/**
	 * A null checker means no novacom check applies; otherwise a not-running result or an I/O
	 * error while checking both throw.
	 */
	public void checkNovacom() throws EmulatorRequirementsException {
        if (novacomChecker != null) {
            try {
                boolean running = this.novacomChecker.isNovacomRunning();
                if (!running) {
            		throw new EmulatorRequirementsException("novacom not running");
                }
            } catch (IOException ex) {
        		throw new EmulatorRequirementsException(ex);
            }
        }
	}
}
