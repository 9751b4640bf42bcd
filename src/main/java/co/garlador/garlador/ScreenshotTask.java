package co.garlador.garlador;

import android.app.Activity;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Runs on the recording thread once the current recording has stopped: captures one frame of the
 * view as the screenshot recording and shares it as an image. The given configs are set to the
 * screenshot recording.
 */
class ScreenshotTask implements Runnable {
    /**
     * The capture and the share both use this id, so the share picks up the frame captured here.
     */
    static final String SCREENSHOT_RECORDING_ID = "co.garlador.garlador.ScreenshotRecordingId";

    final Garlador garlador;
    final long timestamp;
    @Nullable
    final RecordingConfig recordingConfig;
    @Nullable
    final View view;
    @Nullable
    final ShareConfig shareConfig;
    final Activity activity;

    ScreenshotTask(Garlador garlador, long timestamp, @Nullable RecordingConfig recordingConfig,
                   @Nullable View view, @Nullable ShareConfig shareConfig, Activity activity) {
        this.garlador = garlador;
        this.timestamp = timestamp;
        this.recordingConfig = recordingConfig;
        this.view = view;
        this.shareConfig = shareConfig;
        this.activity = activity;
    }

    @Override
    public void run() {
        Debugger.instrumentMedium("share-screenshot.async");
        try {
            Debugger.recordQueueWait(timestamp);
            // A single frame makes the share an image (PNG) rather than a GIF.
            RecordingConfig config = (recordingConfig != null ? recordingConfig : new RecordingConfig())
                    .id(SCREENSHOT_RECORDING_ID).maxFrames(1);
            // Must come before the share, which looks the recording up by the id set above.
            garlador.recordingManager.captureFrameFor(view, config, true);

            ShareConfig share = (shareConfig != null ? shareConfig : new ShareConfig())
                    .recordingId(SCREENSHOT_RECORDING_ID);
            garlador.shareInternal(activity, share, null);
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            // Ends the action begun above on every path, so the thread's trace stack stays
            // balanced.
            Debugger.endInstrumentation();
        }
    }
}
