package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Hears which events the API server has taken.
 */
interface EventsListener {
    /**
     * Receives only the events the server took. All others stay queued.
     */
    void onEventsSent(@NonNull List<ShareEvent> events);
}
