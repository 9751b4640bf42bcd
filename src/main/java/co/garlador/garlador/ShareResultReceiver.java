/*
 * Handles the broadcast that follows the user's pick of a share target. It reads the chosen
 * component from the intent extras and tags its package and activity with Debugger. If the
 * original share intent was attached, it also tags that intent's stream and type, and then passes
 * the package and class to the ShareTargetListener. A missing intent, missing extras or a missing
 * component ends the call with an outcome tag, and the listener is not called. A RuntimeException
 * is submitted to Debugger instead of being thrown.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

class ShareResultReceiver extends BroadcastReceiver {
    private final ShareTargetListener callback;

    ShareResultReceiver(ShareTargetListener callback) {
        this.callback = callback;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public void onReceive(Context context, Intent intent) {
        try {
            Debugger.instrumentMedium("intent-selected");

            if (intent == null) {
                Debugger.tagString("outcome", "missing-intent");
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Debugger.tagString("outcome", "missing-extras");
                return;
            }

            // EXTRA_CHOSEN_COMPONENT needs API 22 (see the method's TargetApi).
            ComponentName selected = extras.getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);

            if (selected != null) {
                String packageName = selected.getPackageName();
                String className = selected.getClassName();

                Debugger.tagString("package", packageName);
                Debugger.tagString("activity", className);

                // The original share intent travels under this extra key; a value that is not an
                // Intent only skips the file and type tags.
                final Parcelable o = intent.getParcelableExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT");
                if (o instanceof Intent) {
                    final Intent originalIntent = (Intent)o;
                    final Parcelable file = originalIntent.getParcelableExtra(Intent.EXTRA_STREAM);
                    Debugger.tagObject("file", file);

                    String type = originalIntent.getType();
                    Debugger.tagString("type", type);
                }
                callback.onShared(packageName, className);
            } else {
                Debugger.tagString("outcome", "missing-component-info");
            }
        } catch (RuntimeException e) {
            Debugger.submitThrowable(e);
        } finally {
            // Runs on every exit path, including the early returns, so the instrumentation begun
            // at entry is always ended.
            Debugger.endInstrumentation();
        }
    }
}
