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
     * an unknown result, maps to sharePossiblyCompleted.
     */
    @Override
    public void run() {
        if (event instanceof ShareAbortedEvent) {
            owner.listener.shareDismissed();
        } else if (event instanceof ShareCompletedEvent) {
            owner.listener.shareCompleted();
        } else {
            owner.listener.sharePossiblyCompleted();
        }
    }
}
