package com.belraria.osutil;

/**
 * NULL implementation of a ProgressReporter
 */
public class NullProgress extends BasicProgressReporter {
}
