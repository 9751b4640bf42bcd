package co.garlador.garlador;

/**
 * Finishes the currently active recording and saves it to disk.
 */
class FinishRecordingTask implements Runnable {
    final RecordingFactory manager;

    FinishRecordingTask(RecordingFactory manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Marks the current recording finished, then saves it. Does nothing if there is none.
        manager.finishAndPersist();
    }
}
