package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Listens to the outcome of the shares a user starts. Set it with
 * {@link GarladorConfig#baseEventListener(BaseEventListener)}.
 */
@Keep
public interface BaseEventListener extends BaseEventSource {
    /**
     * Called when a share was completed.
     */
    void shareCompleted();

    /**
     * Called when the user dismissed the share sheet without sharing.
     */
    void shareDismissed();

    /**
     * Called when a share may have been completed, but its result is not known.
     */
    void sharePossiblyCompleted();
}
