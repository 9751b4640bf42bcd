package co.garlador.garlador;

import android.view.View;

/**
 * A self-rescheduling capture loop. It runs until its recording's cancelPendingCaptures removes it.
 */
class FrameCaptureTask implements Runnable {
    final Recording recording;
    private final View view;
    private final RecordingFactory manager;

    public FrameCaptureTask(Recording recording, View view) {
        this.recording = recording;
        this.view = view;
        this.manager = ComponentFactory.getInstance().getRecordingFactory();
    }

    @Override
    public void run() {
        // If scheduling throws, the repost below is skipped and the loop stops after reporting. At
        // 30 fps the next tick comes in 1000 / 30 = 33 ms.
        try {
            // Capture is skipped when no recording is active
            manager.scheduleFrameCaptureOn(view, recording, false);

            // Do not slow down the capture cadence by longer captures
            recording.postCaptureDelayed(this, 1000L / recording.config.getFrameRate());
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        }
    }
}
