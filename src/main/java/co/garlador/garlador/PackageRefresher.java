package co.garlador.garlador;

import androidx.annotation.Nullable;

/**
 * Reloads the share targets on the manager's thread, with the stored frecencies, then goes back to
 * the manager's queue of refreshers.
 */
class PackageRefresher implements Runnable {
    final CachedActivityManager manager;
    @Nullable
    private volatile String packageName;

    PackageRefresher(CachedActivityManager manager) {
        this.manager = manager;
    }

    /**
     * @param packageName The package that changed, or null; it is only tagged, since every run
     *                    reloads all targets
     */
    void setPackage(@Nullable String packageName) {
        this.packageName = packageName;
    }

    @Override
    public void run() {
        Debugger.instrumentLow("refresh-packages");
        // Only RuntimeExceptions are reported here. Other throwables still pass through finally
        // and propagate.
        try {
            Debugger.tagString("package", packageName);
            manager.loadFrecencies();
            manager.reloadActivities();
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            // Offered back in finally, even after a failure, so this refresher is always available
            // for reuse.
            manager.refreshers.offer(this);
            Debugger.endInstrumentation();
        }
    }
}
