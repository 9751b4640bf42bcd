/*
 * Share event named share-completed-unknown-result, used when a share's outcome cannot be told; it
 * stores the share target and share id.
 */
package co.garlador.garlador;

class ShareUnknownResultEvent extends ShareEvent {
    private ShareUnknownResultEvent(String sessionId, String shareTarget, String shareId) {
        super("share-completed-unknown-result", sessionId);
        this.data.shareTarget = shareTarget;
        this.data.shareId = shareId;
    }

    public static ShareUnknownResultEvent create(String sessionId, String shareTarget, String shareId) {
        return new ShareUnknownResultEvent(sessionId, shareTarget, shareId);
    }

}
