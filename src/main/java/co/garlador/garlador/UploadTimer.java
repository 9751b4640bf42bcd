package co.garlador.garlador;

import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * The API client's timer. Each run uploads the pending events and retries unsent shares and
 * media. A run first books the next one in five minutes, so uploads go on after a failure; an
 * answered events upload books it anew (see ApiClient), and a failed media upload runs it at
 * once.
 */
class UploadTimer implements Runnable {
    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    private static final long RETRY_DELAY_MS = 300000;

    private final Handler handler = FileUtils.createHandler("Timer");
    private final GarladorHandle garlador;

    UploadTimer(@NonNull GarladorHandle garlador) {
        this.garlador = garlador;
    }

    /**
     * The first run comes right away, so the events of the starting session go out.
     */
    void start() {
        runNow();
    }

    /**
     * Replaces the booked run, if any, with one after the given delay.
     */
    void scheduleIn(long delayMs) {
        // Removing first keeps at most one run booked, so repeated calls never stack runs.
        handler.removeCallbacks(this);
        handler.postDelayed(this, delayMs);
    }

    void runNow() {
        scheduleIn(0);
    }

    @Override
    public void run() {
        Debugger.instrumentLow("upload-timer");
        try {
            // Booked before the work, so a throw in the uploads still leaves the next run booked.
            scheduleIn(RETRY_DELAY_MS);
            garlador.uploadPendingEvents();
            garlador.retryUnsent();
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }
}
