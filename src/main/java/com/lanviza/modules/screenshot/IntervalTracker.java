package com.lanviza.modules.screenshot;

/**
 * The time between screenshots: the configured interval, grown while captures take long so that
 * capturing uses at most a tenth of the time, and never below the configured value.
 */
public class IntervalTracker {

    private static final int CAPTURE_SHARE = 10;

    private final long baseInterval;
    private volatile long interval;

    public IntervalTracker(long interval) {
        this.baseInterval = interval;
        this.interval = interval;
    }

    public void record(long timeTaken) {
        interval = Math.max(baseInterval, timeTaken * CAPTURE_SHARE);
    }

    public long getInterval() {
        return interval;
    }
}
