/*
 * Share event named share-aborted that stores the share target and share id in the data the base
 * class set up.
 */
package co.garlador.garlador;

class ShareAbortedEvent extends ShareEvent {
    private ShareAbortedEvent(String sessionId, String shareTarget, String shareId) {
        super("share-aborted", sessionId);
        this.data.shareTarget = shareTarget;
        this.data.shareId = shareId;
    }

    public static ShareAbortedEvent create(String sessionId, String shareTarget, String shareId) {
        return new ShareAbortedEvent(sessionId, shareTarget, shareId);
    }
}
