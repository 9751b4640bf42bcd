/*
 * Runnable that calls refresh() on the GifImageView it was given, so the refresh can be posted
 * wherever a Runnable is accepted.
 */
package co.garlador.garlador;

class GifViewRefresher implements Runnable {
  final GifImageView view;

  GifViewRefresher(GifImageView view) {
    this.view = view;
  }

  @Override
  public void run() {
    view.refresh();
  }
}
