/*
 * Checked failure of an emulator operation, carrying either a message or a wrapped cause.
 */
package com.belraria.webos.emulator;

/**
 * Failure of an emulator operation.
 */
public class EmulatorException extends Exception {
	private static final long serialVersionUID = 1L;

	public EmulatorException(String message) {
		super(message);
	}

	public EmulatorException(Throwable cause) {
		super(cause);
	}
}
