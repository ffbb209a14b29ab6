/*
 * Maps a child task's own ticks onto a fixed share, parentTotal, of a parent reporter. begin sets
 * scalingFactor to parentTotal divided by the child's ticks. worked converts the child's running
 * total into parent ticks and forwards only the increase, and done forwards whatever remains, so
 * parentWorked never exceeds parentTotal. Cancellation is pushed to the parent, and isDone and
 * isCancelled also report the parent's state.
 */
package com.belraria.osutil;

/**
 * A progress reporter that serves as child progress of another progress
 * reporter.
 * 
 */
public class SubprogressReporter extends BasicProgressReporter {
    protected ProgressReporter parent;

    protected long parentTotal;

    protected boolean showMessages;

    // amount to multiply worked()'s ticks by to get parent ticks
    protected float scalingFactor;

    protected long parentWorked;

    public SubprogressReporter(ProgressReporter parent, long parentTotal,
            boolean showMessages) {
        this.parent = parent;
        this.parentTotal = parentTotal;
        this.showMessages = showMessages;
        this.scalingFactor = 0.0f;
        this.parentWorked = 0;
    }

    public void begin(String progress, long ticks) {
        super.begin(progress, ticks);
        if (ticks > 0) {
            // For example, parentTotal 50 and ticks 200 give a factor of 0.25. When ticks is 0 or
            // less, the previous factor is kept.
            this.scalingFactor = (float) parentTotal / ticks;
        }

        if (showMessages) {
            parent.setMessage(progress);
        }
    }

    /**
     * Only forwards to the parent, so getMessage still returns the text given to begin.
     */
    public void setMessage(String message) {
        if (showMessages) {
            parent.setMessage(message);
        }
    }

    public void worked(long ticks) {
        super.worked(ticks);

        long delta = 0;

        // When the child reaches its total, the whole remainder is sent, so truncated fractions
        // never leave the parent short.
        if (super.isDone()) {
            delta = parentTotal - parentWorked;
            parentWorked = parentTotal;
        } else {
            // For example, 30 of 200 ticks at 0.25 gives 7. Reaching 32 then gives 8, so only 1 is
            // forwarded.
            long newWorked = (long) (super.getWorked() * scalingFactor);

            if (newWorked > parentWorked) {
                delta = (newWorked - parentWorked);
                parentWorked = newWorked;
            }
        }

        if (delta > 0) {
            parent.worked(delta);
        }
    }

    public void done() {
        super.done();

        // Setting parentWorked to parentTotal means any later worked or done call forwards nothing
        // more.
        long delta = parentTotal - parentWorked;
        parentWorked = parentTotal;
        if (delta > 0) {
            parent.worked(delta);
        }
    }

    public boolean isDone() {
        return super.isDone() || parent.isDone();
    }

    public void cancel() {
        super.cancel();
        parent.cancel();
    }

    public boolean isCancelled() {
        return super.isCancelled() || parent.isCancelled();
    }
}
