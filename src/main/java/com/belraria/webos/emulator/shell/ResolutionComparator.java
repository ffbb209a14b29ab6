/*
 * Orders resolutions ascending by width, then height, then color depth; e.g. two 320-wide
 * resolutions with heights 480 and 400 put the 400 one first, and color depth decides only when
 * both dimensions match.
 */
package com.belraria.webos.emulator.shell;

import com.belraria.webos.emulator.EmulatorResolution;

import java.util.Comparator;

/**
 * Sorts resolutions by size, bit depth.
 *
 */
public class ResolutionComparator implements Comparator<EmulatorResolution> {

    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(EmulatorResolution o1, EmulatorResolution o2) {
        int result = compare(o1.getWidth(), o2.getWidth());
        if (result != 0) {
            return result;
        }
        result = compare(o1.getHeight(), o2.getHeight());
        if (result != 0) {
            return result;
        }
        return compare(o1.getColorDepth(), o2.getColorDepth());
    }

    /**
     * Compares directly instead of subtracting, so widely separated values cannot overflow into
     * the wrong sign.
     */
    private final int compare(int a, int b) {
        return a > b ? 1 : a < b ? -1 : 0;
    }
}
