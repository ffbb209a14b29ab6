/*
 * Builds and runs VBoxManage command lines for the VBoxSystem passed to the constructor. run puts
 * the flags from getDefaultArgs first, then the caller's arguments, and starts the executable from
 * the system's setup through ShellCommand. It then returns the output lines. A nonzero exit code
 * raises VBoxCommandFailedException, and a ShellCommand.CommandException is wrapped in
 * VBoxException. Even on exit code zero, run fails if any output line begins with an error marker.
 * The Collection overload converts its argument to an array and delegates to the varargs run.
 */
package com.belraria.vbox.internal;

import com.belraria.osutil.ShellCommand;
import com.belraria.vbox.IVBoxManageCmd;
import com.belraria.vbox.IVBoxSystem;
import com.belraria.vbox.VBoxCommandFailedException;
import com.belraria.vbox.VBoxCommandParseException;
import com.belraria.vbox.VBoxException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implementation for {@link IVBoxManageCmd}.
 */
public abstract class AbstractManage implements IVBoxManageCmd {

    protected VBoxSystem vbox;

    public AbstractManage(VBoxSystem vbox) {
        this.vbox = vbox;
    }

    /**
     * Return set of default arguments for every "vbox manage" command.
     */
    protected String[] getDefaultArgs() {
        // --nologo is always first; at most one of the three settings-conversion flags follows,
        // chosen by comparing convertSettings against the IVBoxSystem constants.
        ArrayList<String> args = new ArrayList<String>();
        args.add("--nologo");
        if (vbox.getConvertSettings() == IVBoxSystem.CONVERT_SAVE) {
            args.add("--convertSettings");
        } else if (vbox.getConvertSettings() == IVBoxSystem.CONVERT_BACKUP) {
            args.add("--convertSettingsBackup");
        } else if (vbox.getConvertSettings() == IVBoxSystem.CONVERT_IGNORE) {
            args.add("--convertSettingsIgnore");
        }
        // Any other convertSettings value adds no flag, so the result is only --nologo.
        return args.toArray(new String[args.size()]);
    }

    /** {@inheritDoc} */
    public String[] run(String...args) throws VBoxException {
        // build command line arguments
        ArrayList<String> vbArgs = new ArrayList<String>(args.length);
        // add default arguments
        String[] defaultArgs = getDefaultArgs();
        // Defaults are added before the caller's arguments, so they always come ahead of the
        // subcommand, e.g. run("list", "vms") becomes --nologo list vms.
        for (String arg : defaultArgs) {
            vbArgs.add(arg);
        }
        // add user arguments
        for (String arg : args) {
            vbArgs.add(arg);
        }
        // run VBoxManage
        File vboxManageCmd = vbox.getSetup().getVBoxManagePath();
        ShellCommand command = new ShellCommand(vboxManageCmd, vbArgs);
        try {
            command.run();
            int result = command.waitForResult();
            // The exit code is checked before any output scan, so a failing command reports its
            // code and output rather than a matched error line.
            if (result != 0) {
                throw new VBoxCommandFailedException(
                        command.getCommandLine(), result, command.getOutput());
            }
        } catch (ShellCommand.CommandException e) {
            throw new VBoxException(e);
        }
        String[] output = command.getOutput();
        // A zero exit code alone is not accepted; the output lines are also scanned for error
        // markers.
        detectErrors(command, output);
        return output;
    }

    /**
     * Argument order is the collection's iteration order.
     */
    public String[] run(Collection<String> args) throws VBoxException {
        return run(args.toArray(new String[args.size()]));
    }

    /** detect "syntax error:", "error:" and "[!]" messages in VBoxManage --nologo output */
    private static final Pattern PATTERN_ERROR_MSG =
        Pattern.compile("^(syntax error:|error:|\\[!\\])", Pattern.CASE_INSENSITIVE);

    /** detect Warning: message in VBoxManage --nologo output */
    private static final Pattern PATTERN_WARNING_MSG =
        Pattern.compile("^(warning:)", Pattern.CASE_INSENSITIVE);

    /**
     * Check command output and raise exception if errors detected.
     */
    static void detectErrors(ShellCommand command, String[] output)
            throws VBoxException {
        // One Matcher is reused by resetting it per line. The pattern is anchored and
        // case-insensitive, so "ERROR: x" matches but " error: x" (leading space) and "disk error:
        // x" do not.
        Matcher matcher = PATTERN_ERROR_MSG.matcher("");
        for (int i = 0; i < output.length; ++i) {
            String line = output[i];
            matcher.reset(line);
            if (matcher.find()) {
                throw new VBoxCommandParseException(command.getCommandLine(),
                        line, output);
            }
        }
    }

    /**
     * Check command output and raise exception if warnings detected.
     */
    static void detectWarnings(ShellCommand command, String[] output)
            throws VBoxException {
        // Same scan as detectErrors, but throws on the first line beginning with "warning:" in any
        // letter case.
        Matcher matcher = PATTERN_WARNING_MSG.matcher("");
        for (int i = 0; i < output.length; ++i) {
            String line = output[i];
            matcher.reset(line);
            if (matcher.find()) {
                throw new VBoxCommandParseException(command.getCommandLine(),
                        line, output);
            }
        }
    }

}
