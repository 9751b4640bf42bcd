package co.garlador.garlador;

import android.os.SystemClock;

/**
 * Measures the capture rate of a recording from the times of its latest captures, kept in a ring
 * the size of the recording's maximum number of frames (at least two). Times are read from
 * SystemClock.uptimeMillis, the clock the capture loop is scheduled by.
 */
class FrameRateMeter {
    private final long[] captureTimes;
    private int next;
    private int stored;

    /**
     * Captures per second last measured, 0 until two captures were timed. Recording sets it when
     * a measured rate is restored.
     */
    int frameRate;

    FrameRateMeter(int maxFrames) {
        // A rate needs two times, so the ring has at least two slots, even for a maxFrames of 0 or
        // less.
        this.captureTimes = new long[Math.max(maxFrames, 2)];
    }

    /**
     * Forgets the timed captures, so the next ones are measured without the time before; the last
     * measured rate stays until two new captures were timed.
     */
    synchronized void restart() {
        stored = 0;
    }

    /**
     * Records a capture made now and returns the captures per second over the stored captures.
     * Two captures 100 ms apart give 10.
     */
    synchronized int recordCapture() {
        long now = SystemClock.uptimeMillis();
        captureTimes[next] = now;
        next = (next + 1) % captureTimes.length;
        if (stored < captureTimes.length) {
            stored++;
        }
        if (stored >= 2) {
            // next has already moved past now, so stepping back stored slots lands on the oldest
            // time. With 3 slots, next 1 and stored 3: (1 - 3 + 3) % 3 = 1.
            long oldest = captureTimes[(next - stored + captureTimes.length) % captureTimes.length];
            long elapsed = now - oldest;
            // Captures in the same millisecond keep the previous rate instead of dividing by zero.
            if (elapsed > 0) {
                // The stored captures span stored - 1 intervals: 30 captures over 2900 ms give
                // round(29 × 1000 / 2900) = 10.
                frameRate = (int) Math.round((stored - 1) * 1000.0 / elapsed);
            }
        }
        return frameRate;
    }
}
