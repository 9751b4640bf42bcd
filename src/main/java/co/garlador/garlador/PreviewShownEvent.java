package co.garlador.garlador;

/**
 * Event named "preview-shown", tracked when preview data of a recording is handed out.
 */
class PreviewShownEvent extends ShareEvent {
    private PreviewShownEvent(String sessionId) {
        super("preview-shown", sessionId);
    }

    /**
     * The only way to get an instance, since the constructor is private.
     */
    static PreviewShownEvent create(String sessionId) {
        return new PreviewShownEvent(sessionId);
    }
}
