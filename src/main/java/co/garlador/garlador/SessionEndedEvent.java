/*
 * Share event named session-ended, carrying only the session id it was created with.
 */
package co.garlador.garlador;

class SessionEndedEvent extends ShareEvent {
    private SessionEndedEvent(String sessionId) {
        super("session-ended", sessionId);
    }

    public static SessionEndedEvent create(String sessionId) {
        return new SessionEndedEvent(sessionId);
    }
}
