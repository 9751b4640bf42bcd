package co.garlador.garlador;

/**
 * Saves the currently active recording to disk, then invokes the callback.
 */
class FinishRecordingWithCallbackTask implements Runnable {
    final RecordingFactory manager;
    final Runnable callback;

    FinishRecordingWithCallbackTask(RecordingFactory manager, Runnable callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Saves without marking the recording finished. The callback runs even when there is no
        // current recording.
        manager.finishRecording(callback);
    }
}
