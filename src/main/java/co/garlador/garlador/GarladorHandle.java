package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * What the API client's timer may do with the SDK instance: upload the queued events and retry
 * the shares and media whose upload has not gone through.
 */
class GarladorHandle {
    private final Garlador garlador;

    GarladorHandle(@NonNull Garlador garlador) {
        this.garlador = garlador;
    }

    void uploadPendingEvents() {
        garlador.eventTracker.retry();
    }

    void retryUnsent() {
        // Both retries run on every call, shares before media uploads.
        garlador.sharingManager.retryUnsentShares();
        garlador.sharingManager.retryMediaUploads();
    }
}
