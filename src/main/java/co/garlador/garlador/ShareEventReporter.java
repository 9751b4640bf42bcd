package co.garlador.garlador;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class ShareEventReporter {
    /* package */ volatile BaseEventListener listener;

    private final EventTracker dispatcher;
    private final Analytics analytics;
    private final SharingManager manager;

    ShareEventReporter() {
        final ComponentFactory factory = ComponentFactory.getInstance();
        this.dispatcher = factory.getEventTracker();
        this.manager = factory.getSharingManager();
        this.analytics = factory.getAnalytics();
    }

    @NonNull
    private ShareEvent buildEvent(boolean completed, String shareTarget, String sessionId) {
        // The share id is read and then cleared, so each id goes into at most one event.
        String shareId = this.manager.getShareId();
        this.manager.setShareId(null);

        if (completed) {
            return ShareCompletedEvent.create(sessionId, shareTarget, shareId);
        } else {
            // Without completion: below API 22 the result is always unknown. From 22 on, a
            // non-empty id means unknown, and a null or empty id means aborted.
            boolean unknownResult;
            final boolean hasSharedId = shareId != null && !shareId.isEmpty();
            // Only on API 22 and later does a missing id mean the share was aborted
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                unknownResult = true;
            } else {
                unknownResult = hasSharedId;
            }

            if (unknownResult) {
                return ShareUnknownResultEvent.create(sessionId, shareTarget, shareId);
            }
            return ShareAbortedEvent.create(sessionId, shareTarget, shareId);
        }
    }

    void report(boolean completed, String shareTarget) {
        final String sessionId = this.analytics.getId();
        ShareEvent event = this.buildEvent(completed, shareTarget, sessionId);
        this.dispatcher.track(event);

        // The volatile field is read once, so the null check and the post use the same listener.
        final BaseEventListener listener = this.listener;
        if (listener == null) {
            return;
        }

        FileUtils.runOnHandler(listener, new ShareListenerNotifier(this, event));
    }

    /**
     * The completion check: when a target was chosen but the chooser's result has not come back,
     * the share still in progress is reported now, with an unknown result; the chooser's result,
     * if it comes later, is then not reported again.
     */
    void verifyCompletion() {
        if (this.manager.getShareId() != null && SharingManager.finishShareInProgress()) {
            report(false, this.manager.referralCodeProvider.getReferralCode().getShareId());
        }
    }

    void setListener(@Nullable BaseEventListener listener) {
        if (listener != null) {
            // The thread tag is set only when a listener is installed; passing null leaves it as
            // it was.
            BaseEventListener.handlerHolder.set(FileUtils.createMainHandler("ShareListener"));
        }
        this.listener = listener;
    }
}
