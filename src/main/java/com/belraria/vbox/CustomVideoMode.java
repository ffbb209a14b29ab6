package com.belraria.vbox;

/**
 * A custom video mode of a virtual machine, stored as CustomVideoModeN extra data.
 */
public class CustomVideoMode {
	private final int width;
	private final int height;
	private final int colorDepth;

	public CustomVideoMode(int width, int height, int colorDepth) {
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
}
