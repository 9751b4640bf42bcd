package co.garlador.garlador;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Keeps the share targets in step with the installed apps: a removed package leaves the cache,
 * an added or replaced one is looked up again.
 */
class PackageChangeReceiver extends BroadcastReceiver {
    final CachedActivityManager manager;

    PackageChangeReceiver(CachedActivityManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Uri data = intent.getData();
        // Package broadcasts carry a package: URI, and without one there is no package to act on.
        if (data == null) {
            return;
        }
        final String packageName = data.getSchemeSpecificPart();
        // On an update the platform sends REMOVED and then ADDED, so the package is dropped and
        // then looked up again.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            manager.removePackage(packageName);
        } else {
            manager.requestRefresh(packageName);
        }
    }
}
