package com.belraria.vbox.internal.vbox40;

import com.belraria.vbox.IVBoxVM;
import com.belraria.vbox.VBoxException;
import com.belraria.vbox.internal.AbstractSystemProperties;
import com.belraria.vbox.internal.AbstractVM;
import com.belraria.vbox.internal.VBoxSystem;

import java.io.File;

public class VBox40SystemProperties extends AbstractSystemProperties {

	/**
	 * The VM most recently made by createVM() on this instance. getHardDiskFolder() reads from it.
	 */
	protected AbstractVM vm;

	public VBox40SystemProperties(VBoxSystem vbox) {
		super(vbox);
	}

	@Override
	protected AbstractVM newVM(String name, String uuid) throws VBoxException {
		return new VBox40VM(vbox, name, uuid);
	}

	@Override
	protected AbstractVM newVM() throws VBoxException {
		return new VBox40VM(vbox);
	}

	@Override
	public IVBoxVM createVM(String name) throws VBoxException {
		vm = newVM();
		vm.create(name);
		return vm;
	}

	/*
	 * The hard disk folder is taken as the parent folder of the config file
	 * of the most recently created VM.
	 */

	@Override
	public String getHardDiskFolder() throws VBoxException {
		// vm is null until createVM() has run on this instance.
		if (vm == null)
			throw new VBoxException("could not get hard disk folder: no VM created yet");
		String configFilePath = vm.getConfigFile();
		if (configFilePath != null && configFilePath.length() != 0) {
			// This returns the full path of the VM Config File
			// eg. D:\VMs\sample\sample.vbox
			File vmConfigFile = new File(configFilePath);
			// This is null when the config path has no parent folder.
			return vmConfigFile.getParent();
		} else
			throw new VBoxException("could not get config file path");
	}
}
