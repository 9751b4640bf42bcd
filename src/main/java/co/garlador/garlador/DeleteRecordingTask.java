/*
 * Deletes one recording by ID on the factory's handler. If that recording is the current one, it
 * is first finished and dropped from memory.
 */
package co.garlador.garlador;

/**
 * Deletes the recording state associated with a recording ID.
 */
class DeleteRecordingTask implements Runnable {
    final RecordingFactory manager;
    final String recordingId;

    DeleteRecordingTask(RecordingFactory manager, String recordingId) {
        this.manager = manager;
        this.recordingId = recordingId;
    }

    @Override
    public void run() {
        Recording recording = manager.currentRecording;
        if (recording != null && recordingId.equals(recording.getRecordingId())) {
            recording.finish();
            manager.currentRecording = null;
        }
        // The store delete runs only after awaitEncoders returns, which happens once each encoder
        // has run the callback or 20 seconds have passed.
        manager.awaitEncoders();
        manager.recordingStore.deleteById(recordingId);
    }
}
