package com.belraria.webos.emulator.shell;

import com.belraria.webos.emulator.EmulatorException;
import com.belraria.webos.emulator.EmulatorVM;
import com.belraria.osutil.ProgressReporter;
import com.belraria.osutil.SubprogressReporter;

/**
 * Emulator launch utility.
 */
public class EmulatorLauncher
{
	private EmulatorVM vm;

	/**
	 * Constructs a new emulator launcher.
	 * 
	 * @param vm the virtual machine to launch.
	 */
	public EmulatorLauncher(EmulatorVM vm) {
		this.vm = vm;
	}

	/**
	 * Starts the virtual machine.
	 * 
	 * @param progress progress reporter.
	 * @throws EmulatorException if the virtual machine is already in use or cannot be prepared or started.
	 */
	public void start(ProgressReporter progress) throws EmulatorException {
		// Progress runs over 110 units, with 80 given to creating or repairing the image and 20 to
		// starting it.
		int total = 100 + 10;
		progress.begin("Preparing Emulator...", total);
		try {
			if (! this.vm.exists()) {
				this.vm.create(new SubprogressReporter(progress, 80, true));
			} else {
				if (this.vm.isRunning()) {
					throw new EmulatorException("The virtual machine \"" + this.vm.getName() + "\" is already in use");
				}
				this.vm.repair(new SubprogressReporter(progress, 80, true));
			}
			this.vm.start(new SubprogressReporter(progress, 20, true));
		} finally {
			// Runs in finally so the reporter is closed even when a step throws.
			progress.done();
		}
	}

}
