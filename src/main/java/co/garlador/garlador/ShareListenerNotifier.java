package co.garlador.garlador;

class ShareListenerNotifier implements Runnable {
    final ShareEventReporter owner;
    final ShareEvent event;

    ShareListenerNotifier(ShareEventReporter owner, ShareEvent event) {
        this.owner = owner;
        this.event = event;
    }

    /**
     * Aborted maps to shareDismissed and completed to shareCompleted. Every other event, including
     * an unknown result, maps to sharePossiblyCompleted. The volatile listener is read once; if
     * it was cleared since the post, nobody is told.
     */
    @Override
    public void run() {
        final BaseEventListener listener = owner.listener;
        if (listener == null) {
            return;
        }
        if (event instanceof ShareAbortedEvent) {
            listener.shareDismissed();
        } else if (event instanceof ShareCompletedEvent) {
            listener.shareCompleted();
        } else {
            listener.sharePossiblyCompleted();
        }
    }
}
