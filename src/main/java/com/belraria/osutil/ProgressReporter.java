/*
 * Tracks a task in ticks: begin sets a message and total, worked adds ticks, done completes,
 * cancel sets a flag.
 */
package com.belraria.osutil;

/**
 * Progress reporter.
 */
public interface ProgressReporter {

    public void begin(String progress, long ticks);

    public void worked(long ticks);

    public void done();

    public void cancel();

    public boolean isCancelled();

    public boolean isDone();

    public long getTotal();

    public void setMessage(String message);

    public String getMessage();

    public long getWorked();
}
