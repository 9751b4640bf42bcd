package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

/**
 * Counts the latch down each time it runs, so posting it behind queued work tells a waiting
 * thread that the work before it is done. One instance may be posted to several handlers.
 */
class LatchCallback implements Runnable {
    final CountDownLatch latch;

    LatchCallback(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        // Each run counts down once, so a latch with a count of n waits until n posts have run.
        latch.countDown();
    }
}
