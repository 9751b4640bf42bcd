/*
 * Installs the view's pending drawable as its current one and restarts frame scheduling, timing
 * the step as "preview-first-frame" when a start time was recorded.
 */
package co.garlador.garlador;

class FirstFrameLoader implements Runnable {
    final GifImageView view;

    FirstFrameLoader(GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // getAndSet(-1) reads and clears the start time at once, so only the first run after it is
        // set is timed; values of 0 or less mean no timing.
        long startTime = view.animationStartTime.getAndSet(-1);

        int width = 0;
        int height = 0;

        try {
            if (startTime > 0) {
                Debugger.instrumentMedium("preview-first-frame");
                Debugger.setStartTime(startTime);
            }

            // Swap the pending drawable in under the frame lock
            synchronized (view.drawableLock) {
                view.currentDrawable = view.nextDrawable;
                view.nextDrawable = null;
                if (view.currentDrawable != null) {
                    width = view.currentDrawable.getIntrinsicWidth();
                    height = view.currentDrawable.getIntrinsicHeight();
                }
            }

            view.scheduleNextFrame();
        } catch (RuntimeException ex) {
            Debugger.reportThrowable(ex);
        } finally {
            if (startTime > 0) {
                Debugger.tagInt("width", width);
                Debugger.tagInt("height", height);
                Debugger.endInstrumentation();
            }
        }
    }
}
