/*
 * Handles a broadcast carrying a referrer string: a null intent or a referrer that fails
 * FileUtils.isValidName is dropped, otherwise the referrer is parsed as a Uri and passed to
 * Garlador.handleDeepLink. Runtime exceptions are reported instead of propagating.
 */
package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

/**
 * BroadcastReceiver that forwards the <code>referrer</code> extra of a received intent
 * to {@link Garlador#handleDeepLink(Uri)}.
 */
public class ReferralReceiver extends BroadcastReceiver {

    @Keep
    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        Debugger.instrumentMedium("receive-referral");
        try {
            if (intent == null) {
                Debugger.logDebug("Received null intent");
                return;
            }
            String referrer = intent.getStringExtra("referrer");
            Debugger.logDebug("Received the following intent " + referrer);
            if (!FileUtils.isValidName(referrer)) {
                Debugger.tagBoolean("handled", false);
                return;
            }
            Uri referrerUrl = Uri.parse(referrer);
            Garlador.handleDeepLink(referrerUrl);
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            // Runs on every path, including the early returns, so each instrumentMedium call is
            // closed.
            Debugger.endInstrumentation();
        }
    }

}
