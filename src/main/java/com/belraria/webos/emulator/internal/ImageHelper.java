package com.belraria.webos.emulator.internal;

import com.belraria.webos.emulator.EmulatorImage;

import java.io.File;
import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageHelper
{
	// three validation formats are supported:
	// vic_Image_2.6.1.84.vmdk.zip -> image `vic_Image_2.6.1.84`
	// vic_Image_2.6.1.84.vmdk -> image `vic_Image_2.6.1.84`
	// vic_Image_2.6.1.84.zip -> image `vic_Image_2.6.1.84`
	private static final String IMAGE_FILE_REGEX1 = "^(.+)\\.vmdk";
	private static final String IMAGE_FILE_REGEX2 = "^(.+)\\.vmdk\\.zip";
	private static final String IMAGE_FILE_REGEX3 = "^(.+)\\.zip";
	private static final Pattern IMAGE_FILE_PATTERN1 = Pattern.compile(IMAGE_FILE_REGEX1, Pattern.CASE_INSENSITIVE);
	private static final Pattern IMAGE_FILE_PATTERN2 = Pattern.compile(IMAGE_FILE_REGEX2, Pattern.CASE_INSENSITIVE);
	private static final Pattern IMAGE_FILE_PATTERN3 = Pattern.compile(IMAGE_FILE_REGEX3, Pattern.CASE_INSENSITIVE);
	/**
	 * Matchers are reused through reset, so one ImageHelper must not be used by several threads at
	 * once.
	 */
	private Matcher imageNameMatcher1 = IMAGE_FILE_PATTERN1.matcher("");
	private Matcher imageNameMatcher2 = IMAGE_FILE_PATTERN2.matcher("");
	private Matcher imageNameMatcher3 = IMAGE_FILE_PATTERN3.matcher("");

	public ImageHelper()
	{
	}
	
	// parses the image name from the image file itself
	public String getImageName(File location)
	{
		// Patterns are tried in order, and none is anchored at the end. So "x.vmdk.zip" is already
		// matched by the first pattern, giving "x". Returns null when nothing matches.
		String name = location.getName();

		// try regexes
		imageNameMatcher1.reset(name);
		if (imageNameMatcher1.find() && imageNameMatcher1.groupCount() == 1) {
			return imageNameMatcher1.group(1).trim();
		}
		imageNameMatcher2.reset(name);
		if (imageNameMatcher2.find() && imageNameMatcher2.groupCount() == 1) {
			return imageNameMatcher2.group(1).trim();
		}
		imageNameMatcher3.reset(name);
		if (imageNameMatcher3.find() && imageNameMatcher3.groupCount() == 1) {
			return imageNameMatcher3.group(1).trim();
		}

		return null;
	}

	private static final String VM_NAME_FORMAT = "{0} ({1}x{2})";
	public String getVMName(EmulatorImage image)
	{
		String name = image.getName();
		int w = image.getScreenWidth();
		int h = image.getScreenHeight();
		// Example: name "img" at 320x480 gives "img (320x480)". MessageFormat applies locale
		// number grouping, so a width of 1024 shows as "1,024" in many locales.
		return MessageFormat.format(VM_NAME_FORMAT, name, w, h);
	}
	
	private static final String VIDEOMODE_REGEX = "^(\\d+)x(\\d+)x(\\d+)";
	private static final Pattern VIDEOMODE_PATTERN = Pattern.compile(VIDEOMODE_REGEX, Pattern.CASE_INSENSITIVE);
	private Matcher resMatcher = VIDEOMODE_PATTERN.matcher("");
	/**
	 * Example: "320x480x32" gives {320, 480, 32}. A string that does not match leaves all three at
	 * 0. A digit run too large for an int throws NumberFormatException.
	 */
	public int[] parseVideoMode(String videoMode)
	{
		// parse resMatcher
		int[] result = {0, 0, 0};
		resMatcher.reset(videoMode);
		if (resMatcher.find() && resMatcher.groupCount() == 3) {
			result[0] = Integer.valueOf(resMatcher.group(1));
			result[1] = Integer.valueOf(resMatcher.group(2));
			result[2] = Integer.valueOf(resMatcher.group(3));
		}

		return result;
	}

	/**
	 * Cleans up a name to be used in a vm prefix.
	 *
	 * @param name
	 * @return
	 */
	public String makeVMPrefix(String name)
	{
		name = name.replaceAll("[^a-zA-Z0-9\\.]", "-");	// strip all instances of any character except alpha-numeric-dot
		name = name.replaceAll("([-]+)", "-");			// replace >1 dashes in a row with a single dash
		name = name.replaceAll("^([-]+)", "");			// strip leading dashes
		name = name.replaceAll("([-]+)$", "");			// strip trailing dashes

		return name;
	}
}
