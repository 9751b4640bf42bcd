/*
 * Reusable runnable that does one frame capture with the view, config and recording last passed to
 * update, then returns itself to the recorder's pool of capture slots. update and run both lock
 * the task, so run reads a consistent set of the four values. With a recording, it captures into
 * that recording only while recording is active; otherwise it captures for the config alone.
 */
package co.garlador.garlador;

import android.view.View;

import androidx.annotation.Nullable;

class CaptureSlotTask implements Runnable {

    @Nullable
    private View view;
    @Nullable
    private RecordingConfig config;
    private boolean forceCapture;
    private Recording recording;

    final RecordingFactory recorder;

    CaptureSlotTask(RecordingFactory recorder) {
        this.recorder = recorder;
    }

    /**
     * Sets the view, config and recording this task captures with when it runs.
     */
    synchronized void update(@Nullable View view, @Nullable RecordingConfig config, @Nullable Recording recording, boolean forceCapture) {
        this.view = view;
        this.config = config;
        this.forceCapture = forceCapture;
        this.recording = recording;
    }

    @Override
    public void run() {
        Debugger.instrumentHigh("capture-frame.async");
        try {
            View view;
            RecordingConfig config;
            boolean forceCapture;
            Recording recording;

            synchronized (this) {
                // take local copies of the fields because they might have changed
                // by the time we want to use them
                view = this.view;
                config = this.config;
                forceCapture = this.forceCapture;
                recording = this.recording;
            }

            if (recording != null) {
                // A recording paused after this task was scheduled is skipped rather than
                // captured.
                if(!recorder.recordingActive.get()) {
                    Debugger.logDebug("Ignoring scheduled capture frame for recording that has been paused");
                } else {
                    recorder.captureFrameAndClearTemp(view, recording, forceCapture);
                }
            } else {
                recorder.captureFrameFor(view, config, forceCapture);
            }
        } finally {
            // Returning the slot in finally keeps it reusable even when a capture throws.
            recorder.captureSlots.offer(this);
            Debugger.endInstrumentation();
        }
    }
}
