/*
 * Runnable that calls update on its GifImageView each time it runs.
 */
package co.garlador.garlador;

final class ViewUpdateTask implements Runnable {
    final GifImageView view;

    ViewUpdateTask(final GifImageView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.update();
    }
}
