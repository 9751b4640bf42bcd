package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.List;

class ShareCallbackWrapper implements Garlador$ShareCallback {
    final SharingManager manager;
    final Garlador$ShareCallback callback;

    ShareCallbackWrapper(SharingManager manager, Garlador$ShareCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void shares(@NonNull List<Share> items) {
        // The updated shares are stored before the wrapped callback gets them.
        this.manager.saveAndNotify(items, this.callback);
    }
}
