package com.belraria.webos.emulator.ui;

import com.belraria.osutil.ProgressReporter;
import com.belraria.osutil.SubprogressReporter;
import com.belraria.webos.emulator.EmulatorException;
import com.belraria.webos.emulator.EmulatorVM;

public class EmulatorLauncher {

	private EmulatorVM image;
	
	public EmulatorLauncher(EmulatorVM image) {
		this.image = image;
	}
	
	/**
	 * Installs a missing image or repairs an installed one, then starts it. The sub-reporters take
	 * 80 and 20 of the 110 units, and done() runs even when a step throws.
	 */
	public void start(ProgressReporter progress) throws EmulatorException {
		int total = 110;
		progress.begin("Preparing Emulator...", total);
		try {
			
			if (!image.exists()) {
			   image.create(new SubprogressReporter(progress, 80, true));
			} else {
			   // The in-use check comes before repair, so a running image is never repaired.
			   if (image.isRunning())
		            throw new EmulatorException("The virtual machine \"" + image.getName()
		                    + "\" is already in use");
			   image.repair(new SubprogressReporter(progress, 80, true));
			}
			image.start(new SubprogressReporter(progress, 20, true));
			
		} finally {
			progress.done();
		}
	}
	
	
}
