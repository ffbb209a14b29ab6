package com.belraria.vbox;

import com.belraria.vbox.internal.VBoxSystem;

/**
 * Entry point for clients working with virtual boxes and virtual machines. Create
 * a virtual box client by using the {@link #getSystem} method. This will return
 * a handle of the IVBoxSystem interface.
 *
 */
public class VBox {
    /**
     * Creates a new virtualmachine factory, {@code IVBoxSystem}. Use this factory
     * to work with virtual boxes for the specific system you are in control of.
     * 
     * @return virtualbox system
     */
    public static IVBoxSystem getSystem() {
        // Every call returns a new instance; nothing is cached or shared between callers.
        return new VBoxSystem();
    }

    /**
     * The private constructor allows only the static factory use.
     */
    private VBox() { }
}
