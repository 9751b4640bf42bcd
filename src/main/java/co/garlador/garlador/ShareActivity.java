/*
 * Launches the share intent passed in its extras and reports the outcome to SharingManager when
 * that intent returns. The share id travels from the launching intent into a field, is saved
 * across recreation, and is handed to SharingManager.onShareFinished; the activity then finishes
 * whatever the result.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * An activity for the share process; for internal usage only.
 *
 * <p>It is responsible for invoking the Android share
 * intent and keeping track of the <code>ShareId</code> in the case where the
 * activity is recreated.</p>
 */
public class ShareActivity extends Activity {

    static volatile long shareStartNanos;

    private String shareId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Debugger.instrumentMedium("share-activity");
        try {
            super.onCreate(savedInstanceState);

            // A saved share id means this instance is recreated while the share intent was already
            // started, so launching it again would open it twice; shareId comes back in
            // onRestoreInstanceState instead.
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                Debugger.logDebug("Restored ShareActivity, no need to recreate share modal. Aborting");
                Debugger.tagBoolean("restored", true);
                return;
            }

            Intent intent = getIntent();
            Intent sendIntent = intent.getParcelableExtra("EXTRA_SHARE_INTENT");
            shareId = intent.getStringExtra("EXTRA_SHARE_ID");
            if (sendIntent != null) {
                // Request code 0 must match the case handled in onActivityResult, or the result is
                // ignored.
                startActivityForResult(sendIntent, 0);
                // Zero means no start time was recorded, so no elapsed time is logged.
                if (shareStartNanos > 0) {
                    Debugger.recordElapsedMs("endToEndShareMs", shareStartNanos);
                }
            } else {
                Debugger.logDebug("No share intent detected, aborting");
                Debugger.tagBoolean("missingIntent", true);
                finish();
            }
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
            finish();
        } finally {
            Debugger.endInstrumentation();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        shareId = bundle.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        // Saved before super so the recreated instance can still report which share finished.
        bundle.putString("EXTRA_SHARE_ID", shareId);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debugger.instrumentMedium("share-activity-result");
        try {
            Debugger.tagInt("request", requestCode);
            Debugger.tagInt("code", resultCode);
            super.onActivityResult(requestCode, resultCode, data);
            switch (requestCode) {
                case 0:
                    ComponentFactory components = ComponentFactory.getInstance(getApplicationContext());
                    SharingManager sharingManager = components.getSharingManager();
                    // Only RESULT_OK counts as a completed share; any other code, including a
                    // cancel, reports false.
                    boolean didShare = resultCode == Activity.RESULT_OK;
                    sharingManager.onShareFinished(didShare, shareId);
                    break;
            }
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            // Done in finally so the in-progress flag is cleared and the activity closes even when
            // reporting throws.
            SharingManager.clearShareInProgress();
            finish();
            Debugger.endInstrumentation();
        }
    }
}
