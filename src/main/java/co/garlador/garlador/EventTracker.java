package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Queues events until the API client confirms them. The client reports which events the server
 * took through onEventsSent, and only those leave the queue. An event being uploaded is not sent
 * again by a later flush; retry sends again what an upload got no answer for.
 */
class EventTracker implements EventsListener {
    private final ComponentFactory components;
    private final List<ShareEvent> unsent = new ArrayList<>();
    /**
     * Keyed by identity, not equals, so two equal events are tracked as separate events.
     */
    private final Set<ShareEvent> sending =
            Collections.newSetFromMap(new IdentityHashMap<ShareEvent, Boolean>());

    EventTracker(@NonNull ComponentFactory components) {
        this.components = components;
    }

    void track(@NonNull ShareEvent event) {
        // unsent is also the lock for sending, so the two always change together.
        synchronized (unsent) {
            unsent.add(event);
        }
        Debugger.logDebugFormatted("Tracked event %s", event.name);
    }

    /**
     * Uploads the unsent events that no upload holds yet, also when there are none, since the
     * answer carries the user's referral code and notifications. Before start() built the API
     * client the events stay queued.
     */
    void flush() {
        upload(false);
    }

    /**
     * Like flush, but also sends again the events of earlier uploads that got no answer, e.g.
     * because the server could not be reached. The API client's timer calls it.
     */
    void retry() {
        upload(true);
    }

    private void upload(boolean again) {
        ApiClient apiClient = components.getApiClient();
        if (apiClient == null) {
            Debugger.logDebug("No API client yet, keeping events for later");
            return;
        }

        List<ShareEvent> events = new ArrayList<>();
        synchronized (unsent) {
            if (again) {
                // Forgets which events are in flight, so every unsent one goes out again. A late
                // answer to an earlier upload then removes events that are already gone, which
                // removeAll ignores.
                sending.clear();
            }
            for (ShareEvent event : unsent) {
                if (sending.add(event)) {
                    events.add(event);
                }
            }
        }
        // Called outside the lock, so a slow upload never blocks track. The list may be empty.
        apiClient.uploadEvents(events, true);
    }

    @Override
    public void onEventsSent(@NonNull List<ShareEvent> events) {
        synchronized (unsent) {
            // ArrayList.removeAll matches by equals, while sending matches by identity.
            unsent.removeAll(events);
            sending.removeAll(events);
        }
    }
}
