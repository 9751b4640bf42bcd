/*
 * Share event named share-initiated; unlike the aborted, completed and unknown-result events, it
 * replaces the data with a new EventData before setting the target.
 */
package co.garlador.garlador;

class ShareInitiatedEvent extends ShareEvent {
    private ShareInitiatedEvent(String sessionId, String shareTarget) {
        super("share-initiated", sessionId);
        this.data = new EventData(this, sessionId);
        this.data.shareTarget = shareTarget;
    }

    public static ShareInitiatedEvent create(String sessionId, String shareTarget) {
        return new ShareInitiatedEvent(sessionId, shareTarget);
    }
}
