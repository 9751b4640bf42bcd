package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * What SharingManager takes from the started SDK: the share-result reporter of its components.
 * The reporter reads the sharing manager when it is built, so the manager can't build it itself.
 */
class ShareCallbackAdapter {
    private final Garlador garlador;

    ShareCallbackAdapter(@NonNull Garlador garlador) {
        this.garlador = garlador;
    }

    @NonNull
    ShareEventReporter getShareVerifier() {
        // Looked up on each call, not kept at construction, since the reporter is built only once
        // the sharing manager exists.
        return ComponentFactory.getInstance(garlador.getContext()).getShareEventReporter();
    }
}
