/*
 * A reusable job that bumps one target's frecency: update sets the target, run bumps it, then the
 * job returns itself to the manager's incrementers pool.
 */
package co.garlador.garlador;

/**
 * Raises the frecency of one target on the manager's thread, then goes back to the manager's
 * queue of incrementers.
 */
class FrecencyIncrementer implements Runnable {
    final CachedActivityManager manager;
    private String packageName;
    private String activityName;

    FrecencyIncrementer(CachedActivityManager manager) {
        this.manager = manager;
    }

    synchronized void update(String packageName, String activityName) {
        this.packageName = packageName;
        this.activityName = activityName;
    }

    @Override
    public void run() {
        try {
            String packageName;
            String activityName;
            // Reads both names under one lock, so a concurrent update can't mix two targets.
            synchronized (this) {
                packageName = this.packageName;
                activityName = this.activityName;
            }
            manager.bumpFrecency(packageName, activityName);
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            // Runs even when the bump throws, so the pool never loses this instance.
            manager.incrementers.offer(this);
        }
    }
}
