package co.garlador.garlador;

import androidx.annotation.Nullable;

/**
 * An analytics event as the API server receives it in the "data" list of POST /events. Gson
 * writes the fields; null fields are left out.
 */
class ShareEvent {
    /**
     * Version name of the host app, sent with every event made after it is set.
     */
    @Nullable
    private static volatile String hostVersion;

    final String name;
    final String sessionId;
    final String timestamp;
    @Nullable
    final String hostAppVersion;
    EventData data;
    final Properties properties = new Properties();

    ShareEvent(String name, String sessionId) {
        this.name = name;
        this.sessionId = sessionId;
        // The time the event is made, not when it is sent.
        this.timestamp = FileUtils.currentTimestamp();
        // Read at construction, so a version set later reaches only events made after it.
        this.hostAppVersion = hostVersion;
        // Built last, as it is handed this event, whose other fields are set by then.
        this.data = new EventData(this, sessionId);
    }

    static void setHostVersion(@Nullable String version) {
        hostVersion = version;
    }

    /**
     * Details of a chosen share channel.
     */
    static final class Properties {
        @Nullable
        String channel;
        @Nullable
        String appVersion;
    }
}
