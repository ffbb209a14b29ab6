package com.belraria.osutil;

/**
 * Provides a basic implementation of the ProgressReporter interface. It also is
 * an implementation of ProgressReporter that does no work, i.e. a NULL
 * Progressreporter. See {@link NullProgress}.
 */
public class BasicProgressReporter implements ProgressReporter {
    /**
     * Progress is counted in ticks. worked never goes above total, so isDone turns true once the
     * ticks reach total.
     */
    private long total;

    private String message;

    private long worked;

    private boolean cancelled;

    /**
     * @see ProgressReporter#begin(String,long)
     */
    public void begin(String message, long total) {
        // Also clears the cancelled flag, so calling begin again restarts a reporter that was
        // cancelled.
        reset();
        this.total = total;
        this.message = message;
        this.worked = 0;
    }

    private void reset() {
        total = 0;
        message = null;
        worked = 0;
        cancelled = false;
    }

    /**
     * @see ProgressReporter#getTotal()
     */
    public long getTotal() {
        return total;
    }

    /**
     * @see ProgressReporter#setMessage(String)
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @see ProgressReporter#getMessage()
     */
    public String getMessage() {
        return message;
    }

    /**
     * @see ProgressReporter#getWorked()
     */
    public long getWorked() {
        return worked;
    }

    /**
     * @see ProgressReporter#worked(long)
     */
    public void worked(long work) {
        // Clamped at total. With total 10, worked(7) then worked(5) leaves worked at 10.
        worked += work;
        if (worked > total) {
            worked = total;
        }
    }

    /**
     * @see ProgressReporter#done()
     */
    public void done() {
        worked = total;
    }

    /**
     * @see ProgressReporter#isDone()
     */
    public boolean isDone() {
        // With a total of 0 this is true right after begin.
        return (worked == total);
    }

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
