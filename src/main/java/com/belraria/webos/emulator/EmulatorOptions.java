package com.belraria.webos.emulator;

/**
 * Options of an emulator run that the checks before a start read.
 */
public class EmulatorOptions {
	public boolean vboxCheckDisabled;
	public boolean novacomCheckDisabled;
}
