/*
 * Immutable width, height and depth value. equals and hashCode compare all three fields, so it
 * works as a map or set key.
 */
package com.belraria.webos.emulator;

/**
 * A screen resolution an emulator image can run at.
 */
public class EmulatorResolution {
	private final int width;
	private final int height;
	private final int colorDepth;

	public EmulatorResolution(int width, int height, int colorDepth) {
		this.width = width;
		this.height = height;
		this.colorDepth = colorDepth;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getColorDepth() {
		return colorDepth;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(o instanceof EmulatorResolution)) {
			return false;
		}
		EmulatorResolution r = (EmulatorResolution) o;
		return width == r.width && height == r.height && colorDepth == r.colorDepth;
	}

	@Override
	public int hashCode() {
		// Folds the fields in base 31. For example, 320x480x32 gives (320*31+480)*31+32, which is
		// 322432.
		return (width * 31 + height) * 31 + colorDepth;
	}

	/**
	 * For example "320x480x32".
	 */
	@Override
	public String toString() {
		return width + "x" + height + "x" + colorDepth;
	}
}
