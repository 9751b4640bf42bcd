package co.garlador.garlador;

/**
 * Event named "preview-shown", tracked when preview data of a recording is handed out.
 */
class AnalyticsEvent extends ShareEvent {
    private AnalyticsEvent(String sessionId) {
        super("preview-shown", sessionId);
    }

    static AnalyticsEvent forId(String sessionId) {
        return new AnalyticsEvent(sessionId);
    }
}
