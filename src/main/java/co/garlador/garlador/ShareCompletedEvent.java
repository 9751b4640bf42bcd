/*
 * Share event named share-completed that stores the share target and share id in the data object
 * created by the base constructor.
 */
package co.garlador.garlador;

class ShareCompletedEvent extends ShareEvent {
    private ShareCompletedEvent(String sessionId, String shareTarget, String shareId) {
        super("share-completed", sessionId);
        this.data.shareTarget = shareTarget;
        this.data.shareId = shareId;
    }

    public static ShareCompletedEvent create(String sessionId, String shareTarget, String shareId) {
        return new ShareCompletedEvent(sessionId, shareTarget, shareId);
    }
}
