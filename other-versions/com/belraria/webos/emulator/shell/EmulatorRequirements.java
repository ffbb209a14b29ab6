/*
 * Checks the host before the emulator runs. checkVBox asks the VirtualBox system for its version
 * and throws an EmulatorRequirementsException with a message for the user when none is found or
 * its major.minor lies outside the supported range. checkNovacom asks the NovacomChecker whether
 * the service answers. The two checks share no state, and both report every failure through the
 * same nested exception type, so a caller needs to catch only one type.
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
     * Carries either a ready-made message for the user or the underlying cause of a failed check.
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

    private static final String APP_NAME = "Palm webOS Emulator";

    /**
     * Bounds of the supported range; only major and minor take part in the comparisons below, so a
     * maximum of 3.2.99 admits every 3.2 release whatever its patch number.
     */
    private static final VBoxVersion VBOX_MIN = new VBoxVersion(3, 0, 0);
    private static final VBoxVersion VBOX_MAX = new VBoxVersion(3, 2, 99);
    private IVBoxSystem vbox;
    private NovacomChecker novacomChecker;

    public EmulatorRequirements(IVBoxSystem vbox, NovacomChecker checker) {
        this.vbox = vbox;
        this.novacomChecker = checker;
    }

    public IVBoxSystem getVBox() {
        return vbox;
    }

    public void checkVBox() throws EmulatorRequirementsException {
        VBoxVersion version = null;
        try {
            version = vbox.getVersion();
        } catch (VBoxNotFoundException e) {
            // Reached when no installation is found; the message lists the supported range, which
            // with the bounds above reads "The currently supported versions are 3.0 to 3.2."
            String versions = MessageFormat.format("The currently supported versions are " +
                    "{0}.{1} to {2}.{3}.",
                    VBOX_MIN.getMajor(), VBOX_MIN.getMinor(),
                    VBOX_MAX.getMajor(), VBOX_MAX.getMinor());
            String message = "VirtualBox not detected.\n\n" + APP_NAME + " requires VirtualBox to " +
                             "be installed.\n\n" + versions;
            throw new EmulatorRequirementsException(message);
        } catch (VBoxException e) {
            // Any other VirtualBox failure is passed on as the cause.
            throw new EmulatorRequirementsException(e);
        }

        // Example: an installed 2.2.4 compares below 3.0 and gets the "more recent version"
        // message, 3.1.6 passes both checks, and 3.3.0 compares above 3.2 and gets the "previous
        // version" message.
        if (version.compareMajorMinor(VBOX_MIN) < 0) {
            String versions = MessageFormat.format("The currently supported versions are " +
                    "{0}.{1} to {2}.{3}.",
                    VBOX_MIN.getMajor(), VBOX_MIN.getMinor(),
                    VBOX_MAX.getMajor(), VBOX_MAX.getMinor());
            String message = "VirtualBox version not supported.\n\n" + APP_NAME + " requires a " +
                             "more recent version of VirtualBox to be installed.\n\n" + versions;
            throw new EmulatorRequirementsException(message);
        }
        if (version.compareMajorMinor(VBOX_MAX) > 0) {
            String versions = MessageFormat.format("The currently supported versions are " +
                    "{0}.{1} to {2}.{3}.",
                    VBOX_MIN.getMajor(), VBOX_MIN.getMinor(),
                    VBOX_MAX.getMajor(), VBOX_MAX.getMinor());
            String message = "VirtualBox version not supported.\n\n" + APP_NAME + " requires a " +
                    "previous version of VirtualBox to be installed.\n\n" + versions;
            throw new EmulatorRequirementsException(message);
        }
    }

    public void checkNovacom() throws EmulatorRequirementsException {
        // A null checker skips the check, so the requirement counts as met.
        if (novacomChecker != null) {
            try {
                boolean running = novacomChecker.isNovacomRunning();
                if (running == false) {
                    throw new EmulatorRequirementsException("novacom not running");
                }
            } catch (IOException e) {
                // Also reached when the service gives no answer within the checker's timeout,
                // which the checker reports as an IOException.
                throw new EmulatorRequirementsException(e);
            }
        }
    }
}
