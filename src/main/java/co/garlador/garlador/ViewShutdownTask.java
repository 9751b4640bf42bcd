/*
 * Stops the view's animator, clears all pending work on its handler, then quits that handler's
 * looper.
 */
package co.garlador.garlador;

class ViewShutdownTask implements Runnable {
    final GifImageView view;

    ViewShutdownTask(final GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.animator.stop();
        view.handler.removeCallbacksAndMessages(null);
        view.handler.getLooper().quitSafely();
    }
}
