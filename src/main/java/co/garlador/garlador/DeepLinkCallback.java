package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Hands a link that the API server sends back for this user to the SDK instance, which handles
 * it as a deep link the host received.
 */
class DeepLinkCallback {
    private final Garlador garlador;

    DeepLinkCallback(@NonNull Garlador garlador) {
        this.garlador = garlador;
    }

    void onDeepLink(@NonNull Uri url) {
        // The whole link, query parameters included, goes to the debug log.
        Debugger.logDebugFormatted("Got deep link from the server: %s", url);
        Garlador.handleDeepLink(url);
    }
}
