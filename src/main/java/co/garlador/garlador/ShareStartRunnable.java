/*
 * Runnable that triggers the manager's share-completion check through its share verifier.
 */
package co.garlador.garlador;

class ShareStartRunnable implements Runnable {
    final SharingManager manager;

    ShareStartRunnable(SharingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        this.manager.shareVerifier.verifyCompletion();
    }
}
