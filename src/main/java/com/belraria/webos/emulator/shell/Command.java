package com.belraria.webos.emulator.shell;

import com.belraria.webos.shell.AbstractCommand;

/**
 * Base class for shell commands in the SDK framework.
 * <p>
 * This class does not currently add anything to the command API, but serves
 * to group together the {@link AbstractCommand} subclasses that are specific
 * to the Palm SDK.
 */
public abstract class Command extends AbstractCommand
{
}
