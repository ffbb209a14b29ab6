package com.belraria.vbox;

import java.util.Collection;

/**
 * Interface definition for a class to be used to execute the vboxmanage binary.
 *
 */

public interface IVBoxManageCmd {
    /**
     * @param options
     * @return output collected during command execution
     * @throws VBoxException if an error occured during the execution of vboxmanage.
     */
    String[] run(String... options) throws VBoxException;

    /**
     * @param options
     * @return output collected during command execution
     * @throws VBoxException if an error occured during the execution of vboxmanage.
     */
    String[] run(Collection<String> options) throws VBoxException;
}
