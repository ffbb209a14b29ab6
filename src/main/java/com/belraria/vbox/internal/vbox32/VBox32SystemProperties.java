/*
 * Supplies version 3.2 VM objects to the shared system properties code. Both newVM factories build
 * VBox32VM instances on the inherited vbox, and createVM builds an empty VM that then creates
 * itself under the given name.
 */
package com.belraria.vbox.internal.vbox32;

import com.belraria.vbox.IVBoxVM;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.internal.AbstractSystemProperties;
import com.belraria.vbox.internal.AbstractVM;
import com.belraria.vbox.internal.VBoxSystem;

/**
 * Version 3.2 system properties, creating {@link VBox32VM} instances.
 */
public class VBox32SystemProperties extends AbstractSystemProperties {

	public VBox32SystemProperties(VBoxSystem vbox) {
		super(vbox);
	}

	@Override
	protected AbstractVM newVM(String name, String uuid) throws VBoxException {
		return new VBox32VM(vbox, name, uuid);
	}

	@Override
	protected AbstractVM newVM() throws VBoxException {
		return new VBox32VM(vbox);
	}

	@Override
	public IVBoxVM createVM(String name) throws VBoxException {
		AbstractVM vm = newVM();
		// A VBoxException from create propagates, and the VM is returned only after create
		// succeeds.
		vm.create(name);
		return vm;
	}
}
