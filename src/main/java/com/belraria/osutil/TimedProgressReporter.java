package com.belraria.osutil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A progress-reporter runs on a timed basis and updates the progress. It does
 * this by creating a timer and updateing the worked() value by a fixed amount
 * of ticks each time.
 * 
 */
public class TimedProgressReporter implements ProgressReporter {
    private ProgressReporter progress;

    private long ticks;

    private long interval;

    private volatile Timer timer;

    private TimerTask timerTask;

    /**
     * Runs on the Timer's thread and stops the timer itself once progress is done or cancelled.
     */
    private class UpdateProgress extends TimerTask {
        public void run() {
            // done() or cancel() may clear the timer at any time, so it is read once.
            Timer t = timer;
            if (t == null) {
                return;
            }

            if (isDone() || isCancelled()) {
                t.cancel();
                timer = null;

                return;
            }

            // Goes through the wrapped reporter, which may clamp the ticks at its total.
            worked(ticks);
        }
    }

    /**
     * Creates a timed progress reporter. The timer starts on begin(). It will
     * update the progress by the number of ticks every interval until the
     * progress is done or cancelled.
     * 
     * @param progress
     *            The progress to report to
     * @param ticks
     *            Amount of ticks to report each time the runnable runs
     * @param interval
     *            Milliseconds between calls
     */
    public TimedProgressReporter(ProgressReporter progress, long ticks,
            long interval) {
        // Store progress
        this.progress = progress;
        this.ticks = ticks;
        this.interval = interval;
        // A TimerTask can be scheduled only once, so each instance supports a single timed run.
        this.timerTask = new UpdateProgress();
    }

    public void begin(String progress, long ticks) {
        this.progress.begin(progress, ticks);

        // Create timer when it hasn't been created
        if (timer == null) {
            timer = new Timer();
            // The first update runs immediately, then every interval milliseconds. Fixed-rate
            // scheduling catches up on runs that were delayed.
            timer.scheduleAtFixedRate(timerTask, 0, interval);
        }
    }

    public void setMessage(String message) {
        this.progress.setMessage(message);
    }

    public void worked(long ticks) {
        this.progress.worked(ticks);
    }

    public void done() {
        this.progress.done();

        // Stops updates on completion. Timer.cancel lets a run already in progress finish.
        Timer t = timer;
        if (t != null) {
            t.cancel();
            timer = null;
        }
    }

    public boolean isDone() {
        return this.progress.isDone();
    }

    public void cancel() {
        this.progress.cancel();

        Timer t = timer;
        if (t != null) {
            t.cancel();
            timer = null;
        }
    }

    public boolean isCancelled() {
        return this.progress.isCancelled();
    }

    public String getMessage() {
        return this.progress.getMessage();
    }

    public long getTotal() {
        return this.progress.getTotal();
    }

    public long getWorked() {
        return this.progress.getWorked();
    }

}
