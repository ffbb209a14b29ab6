/*
 * Base of the shell commands. CommandShell calls init to hand over the name, console and logger,
 * and only then calls parse. parse builds a new parser and lets addParserOptions register the
 * options. It then parses the arguments, applies the logging options, and answers --help or
 * --version itself. parse reads helpOption and versionOption, which only the base addParserOptions
 * sets, so a subclass override has to call it.
 */
package com.belraria.webos.shell;

import com.belraria.webos.emulator.VersionInfo;
import com.belraria.webos.emulator.internal.Logging;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;
import jargs.gnu.CmdLineParser.OptionException;

import java.util.logging.Logger;

/**
 * A shell command: parses its options and answers --help and --version. Subclasses add their own
 * options and go on where parse returns Integer.MIN_VALUE.
 */
public abstract class AbstractCommand {

    protected MessageConsole console;

    private String command;
    private Logger logger;
    private CmdLineParser parser;

    private Option helpOption;
    private Option versionOption;
    private Option[] loggingOptions;

    /**
     * Package-private, so only code in this package such as CommandShell can call it; until it
     * runs, console, command and logger are null and parse cannot print.
     */
    void init(String command, MessageConsole console, Logger logger) {
        this.command = command;
        this.console = console;
        this.logger = logger;
    }

    protected abstract String getUsageText();

    protected String getCommand() {
        return command;
    }

    protected MessageConsole getConsole() {
        return console;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected CmdLineParser getParser() {
        return parser;
    }

    protected void addParserOptions(CmdLineParser parser) {
        helpOption = parser.addBooleanOption("help");
        versionOption = parser.addBooleanOption("version");
        loggingOptions = Logging.addLoggingOptions(parser);
    }

    public void version() {
        console.message(VersionInfo.BUILD_INFO.getVersionString());
    }

    /**
     * Returns 0 after --help or --version, otherwise Integer.MIN_VALUE.
     */
    public int parse(String[] args) throws OptionException {
        // A new parser on every call, so options and values from an earlier parse never carry
        // over; getParser returns null before the first parse.
        parser = new CmdLineParser();
        addParserOptions(parser);
        parser.parse(args);
        // Logging options take effect before --help and --version are checked, so they also apply
        // to those runs.
        Logging.parseLoggingOptions(parser, loggingOptions);

        // --help is checked first, so with both flags given only the usage text prints.
        if ((Boolean) parser.getOptionValue(helpOption, Boolean.FALSE)) {
            console.message(getUsageText());
            return 0;
        }
        if ((Boolean) parser.getOptionValue(versionOption, Boolean.FALSE)) {
            version();
            return 0;
        }
        return Integer.MIN_VALUE;
    }
}
