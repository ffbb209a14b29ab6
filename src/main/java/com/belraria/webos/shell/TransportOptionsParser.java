package com.belraria.webos.shell;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

/**
 * Registers --protocol, --host and --port, and reads them after the arguments are parsed.
 */
public class TransportOptionsParser {

    private CmdLineParser parser;
    private Option protocolOption;
    private Option hostOption;
    private Option portOption;

    public TransportOptionsParser(CmdLineParser parser) {
        this.parser = parser;
        this.protocolOption = parser.addStringOption("protocol");
        this.hostOption = parser.addStringOption("host");
        this.portOption = parser.addIntegerOption("port");
    }

    /**
     * Returns null when none of the options was given.
     */
    public TransportOptions parse() {
        String protocol = (String) parser.getOptionValue(protocolOption);
        String host = (String) parser.getOptionValue(hostOption);
        Integer port = (Integer) parser.getOptionValue(portOption);
        if (protocol == null && host == null && port == null) {
            return null;
        }
        return new TransportOptions(protocol == null ? "novacom" : protocol, host, port == null ? 0 : port);
    }
}
