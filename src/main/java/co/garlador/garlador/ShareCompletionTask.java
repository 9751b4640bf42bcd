/*
 * Holds a share callback and a list of shares so the callback receives that list whenever this
 * runnable runs.
 */
package co.garlador.garlador;

import java.util.List;

class ShareCompletionTask implements Runnable {
    final SharingManager manager;
    final Garlador$ShareCallback callback;
    final List shares;

    ShareCompletionTask(SharingManager manager, Garlador$ShareCallback callback, List shares) {
        this.manager = manager;
        this.callback = callback;
        this.shares = shares;
    }

    @Override
    public void run() {
        this.callback.shares(this.shares);
    }
}
