package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.List;

class ShareCallbackWrapper implements Garlador.ShareCallback {
    final SharingManager manager;
    final Garlador.ShareCallback callback;

    ShareCallbackWrapper(SharingManager manager, Garlador.ShareCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void shares(@NonNull List<Share> items) {
        // Shares go through manager.verifyShares together with the wrapped callback, not straight
        // to that callback.
        this.manager.verifyShares(items, this.callback);
    }
}
