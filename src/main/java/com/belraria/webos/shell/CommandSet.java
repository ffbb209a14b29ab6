package com.belraria.webos.shell;

import java.util.HashMap;
import java.util.Map;

/**
 * The commands a shell offers, found by the name they are started with.
 */
public class CommandSet {

    private Map<String, Class<? extends AbstractCommand>> commands = new HashMap<String, Class<? extends AbstractCommand>>();

    /**
     * Several names may start the command of one id; the id itself is not looked up.
     */
    public void addCommand(String id, String name, Class<? extends AbstractCommand> clazz) {
        commands.put(name, clazz);
    }

    public Class<? extends AbstractCommand> getCommandClass(String name) {
        return commands.get(name);
    }
}
