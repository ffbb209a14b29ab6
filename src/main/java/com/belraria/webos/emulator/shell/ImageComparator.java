package com.belraria.webos.emulator.shell;

import com.belraria.webos.emulator.EmulatorImage;

import java.util.Comparator;

/**
 * Sorts images by the image name.
 */
public class ImageComparator implements Comparator<EmulatorImage> {

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(EmulatorImage o1, EmulatorImage o2) {
        // Case-insensitive, so names differing only in case compare equal and keep their input
        // order under Arrays.sort.
        return o1.getName().compareToIgnoreCase(o2.getName());
    }
}
