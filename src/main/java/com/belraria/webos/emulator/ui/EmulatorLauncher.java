package com.belraria.webos.emulator.ui;

import com.belraria.osutil.ProgressReporter;
import com.belraria.osutil.SubprogressReporter;
import com.belraria.webos.emulator.EmulatorException;
import com.belraria.webos.emulator.EmulatorVM;

public class EmulatorLauncher {

	private EmulatorVM vm;
	
	public EmulatorLauncher(EmulatorVM vm) {
		this.vm = vm;
	}
	
	/**
	 * Creates a missing VM or repairs an existing one, then starts it. The sub-reporters take
	 * 80 and 20 of the 110 units, and done() runs even when a step throws.
	 */
	public void start(ProgressReporter progress) throws EmulatorException {
		int total = 110;
		progress.begin("Preparing Emulator...", total);
		try {
			
			if (!vm.exists()) {
			   vm.create(new SubprogressReporter(progress, 80, true));
			} else {
			   // The in-use check comes before repair, so a running VM is never repaired.
			   if (vm.isRunning())
		            throw new EmulatorException("The virtual machine \"" + vm.getName()
		                    + "\" is already in use");
			   vm.repair(new SubprogressReporter(progress, 80, true));
			}
			vm.start(new SubprogressReporter(progress, 20, true));
			
		} finally {
			progress.done();
		}
	}
	
	
}
