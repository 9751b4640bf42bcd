package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * Responsible for listening to when a user ID is received by the Garlador SDK.
 */
@Keep
public interface Garlador$OnUserIdReceivedListener extends BaseEventSource {
    /**
     * Called when a user ID is known.
     * @param userId The user ID being received.
     */
    void onUserIdReceived(@NonNull String userId);
}
