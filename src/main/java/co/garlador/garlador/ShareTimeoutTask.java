/*
 * Delayed runnable that, when fired, runs the share verifier's completion check for its task's
 * manager.
 */
package co.garlador.garlador;

class ShareTimeoutTask implements Runnable {
    final ShareTask task;

    ShareTimeoutTask(ShareTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.manager.shareVerifier.verifyCompletion();
    }
}
