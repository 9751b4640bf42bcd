/*
 * Runs one share: builds the intent from the config, base URL, target packages and extras, starts
 * it from the activity and tracks a share-initiated event. It then schedules a completion check
 * ten seconds later on the manager's handler. Runtime failures are reported to the debugger
 * instead of propagating, and instrumentation is ended in every case.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

class ShareTask implements Runnable {
    final SharingManager manager;
    final long startTime;
    final ImmutableShareConfig config;
    final Uri baseUrl;
    final String[] targetPackages;
    final Bundle extras;
    final Activity activity;

    ShareTask(
            SharingManager manager,
            long startTime,
            ImmutableShareConfig config,
            Uri baseUrl,
            String[] targetPackages,
            Bundle extras,
            Activity activity
    ) {
        this.manager = manager;
        this.startTime = startTime;
        this.config = config;
        this.baseUrl = baseUrl;
        this.targetPackages = targetPackages;
        this.extras = extras;
        this.activity = activity;
    }

    @Override
    public void run() {
        Debugger.instrumentLow("share.async");
        try {
            // startTime is when the task was queued, so the debugger can measure how long it
            // waited before running.
            Debugger.recordQueueWait(this.startTime);
            Debugger.tagObject("shareConfig", this.config);
            Intent shareIntent = this.manager.createShareIntent(this.config, this.baseUrl, this.targetPackages, this.extras);
            this.activity.startActivity(shareIntent);
            final String id = this.manager.analytics.getId();
            // The event uses the share id of the referral code createShareIntent made for this
            // share.
            this.manager.eventTracker.track(ShareInitiatedEvent.create(id, this.manager.referralCodeProvider.getReferralCode().getShareId()));

            // Check for completion of the share after 10 seconds
            this.manager.handler.postDelayed(new ShareTimeoutTask(this), 10000L);
        } catch (RuntimeException e) {
            // If building the intent or starting the activity throws, no event is tracked and no
            // timeout check is scheduled.
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }
}
