/*
 * Runnable posted by startRecordingAsync to the factory's handler. It calls startRecording there
 * with the view and config captured when it was built.
 */
package co.garlador.garlador;

import android.view.View;

/**
 * Starts a recording with the given view and config.
 */
class StartRecordingTask implements Runnable {
    final RecordingFactory manager;
    final View view;
    final RecordingConfig config;

    StartRecordingTask(RecordingFactory manager, View view, RecordingConfig config) {
        this.manager = manager;
        this.view = view;
        this.config = config;
    }

    @Override
    public void run() {
        manager.startRecording(view, config);
    }
}
