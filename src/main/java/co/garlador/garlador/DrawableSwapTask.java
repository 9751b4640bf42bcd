/*
 * Runnable that moves a GifImageView's pending drawable into its current slot and then shows it.
 */
package co.garlador.garlador;

import java.util.concurrent.CountDownLatch;

class DrawableSwapTask implements Runnable {
    final GifImageView view;
    final CountDownLatch latch;

    DrawableSwapTask(final GifImageView view, final CountDownLatch latch) {
        this.view = view;
        this.latch = latch;
    }

    @Override
    public void run() {
        try {
            // The swap and the latch countdown happen under drawableLock, so a thread released by
            // the latch sees nextDrawable already cleared; setImageDrawable runs after the lock is
            // released.
            synchronized (view.drawableLock) {
                view.currentDrawable = view.nextDrawable;
                view.nextDrawable = null;
                latch.countDown();
            }
            view.setImageDrawable(view.currentDrawable);
        } catch (final RuntimeException e) {
            Debugger.reportThrowable(e);
        }
    }

}
