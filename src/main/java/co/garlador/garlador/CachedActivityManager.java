/*
 * Keeps an in-memory cache of installed activities that accept shared GIF, MP4 or text content,
 * together with a persisted recency value per activity key. Refreshes and frecency updates run as
 * tasks posted to this manager's handler, and each task is first taken from a small bounded queue,
 * so at most one refresher and two incrementers can be out at once. Reloading queries the
 * PackageManager, merges each activity's type flags, copies stored recency onto matching entries
 * and swaps in a new ActivityCache with one volatile write. Reads such as filterActivities and
 * grantPermissions work on whichever cache is current.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

class CachedActivityManager {
    private static final Type frecencyMapType = new StringLongMapType().getType();

    private final Handler handler = FileUtils.createHandler("CachedActivityManager");
    /**
     * Maps an activity key to its persisted lastUsed value; each single call on the map is
     * synchronized.
     */
    private final Map<String, Long> frecencies = Collections.synchronizedMap(new HashMap<String, Long>());

    /**
     * Reusable task tokens: polling removes one, so an empty queue means both incrementers added
     * in the constructor are out.
     */
    final ArrayBlockingQueue<FrecencyIncrementer> incrementers = new ArrayBlockingQueue<>(2);
    /**
     * Holds the single refresher; while it is taken out, requestRefresh drops new requests.
     */
    final ArrayBlockingQueue<PackageRefresher> refreshers = new ArrayBlockingQueue<>(1);

    /**
     * Reassigned as a whole by reloadActivities and removePackage; volatile so readers on other
     * threads see the latest assignment.
     */
    private volatile ActivityCache activityCache = new ActivityCache(new HashMap<String, CachedActivity>());

    private final PackageManager packageManager;
    private final Gson serializer;
    private final Context context;
    private final SharedPreferences prefs;

    private CachedActivityManager(final Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
        serializer = ComponentFactory.getInstance(context).getGson();
        prefs = ComponentFactory.getInstance().getPreferences();

        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        // Package add, remove and replace broadcasts carry a package: URI, so the filter needs
        // this data scheme or none of them would match.
        context.registerReceiver(new PackageChangeReceiver(this), filter);

        incrementers.add(new FrecencyIncrementer(this));
        incrementers.add(new FrecencyIncrementer(this));

        refreshers.add(new PackageRefresher(this));
    }

    /**
     * Starts a full refresh right after construction, so the cache begins empty and fills once the
     * posted refresher runs.
     */
    static CachedActivityManager create(Context context) {
        CachedActivityManager manager = new CachedActivityManager(context);
        manager.refreshAll();
        return manager;
    }

    /**
     * Loads stored values only into an empty map, so a later call keeps anything already bumped in
     * memory; an empty stored string adds nothing.
     */
    void loadFrecencies() {
        if (!frecencies.isEmpty()) {
            // Return early if map is already loaded
            return;
        }
        final String json = prefs.getString("PREF_GARLADOR_FRECENCY_SCORES", "");
        if (json.isEmpty()) {
            // Return early if no json string found
            return;
        }
        final Map<String, Long> map = serializer.fromJson(json, frecencyMapType);
        Debugger.tagInt("frecencies", map.size());
        frecencies.putAll(map);
    }

    /**
     * Serializes the whole map and writes it with apply, which updates the in-memory preferences
     * at once and writes to disk in the background.
     */
    void saveFrecencies() {
        final String json = serializer.toJson(frecencies);
        prefs.edit().putString("PREF_GARLADOR_FRECENCY_SCORES", json).apply();
    }

    @NonNull
    List<CachedActivity> filterActivities(boolean showHidden, @NonNull Map<String, Integer> scores) {
        final List<CachedActivity> list = activityCache.getAll();
        final Iterator<CachedActivity> it = list.iterator();
        while (it.hasNext()) {
            final CachedActivity pkg = it.next();
            if (!showHidden && isHidden(pkg)) {
                it.remove();
                continue;
            }
            final Integer score = scores.get(pkg.getKey());
            if (score != null) {
                if (score == 0) {
                    it.remove();
                } else {
                    pkg.setScore(score);
                }
            }
        }
        return list;
    }

    /**
     * Hidden means the flags are exactly 8, i.e. the activity matched only the MP4 query; 8
     * combined with 4 or 16 is not hidden.
     */
    static boolean isHidden(CachedActivity pkg) {
        return pkg.getFlags() == 8;
    }

    void refreshAll() {
        requestRefresh(null);
    }

    /**
     * Takes the refresher without blocking; if it is already out, the request is logged and
     * dropped rather than queued. A null packageName is handed on as is, which is how refreshAll
     * asks for everything.
     */
    void requestRefresh(@Nullable String packageName) {
        final PackageRefresher r = refreshers.poll();
        if (r == null) {
            Debugger.logDebug("Package refresh already in progress, ignoring request");
        }
        else {
            r.setPackage(packageName);
            handler.post(r);
        }
    }

    /**
     * An activity found by several queries gets a single entry whose flags OR together, e.g. GIF
     * plus text gives 4 | 16 = 20.
     */
    @NonNull
    Map<String, CachedActivity> buildActivityMap(@NonNull List<ResolveInfo> gifActivities,  @NonNull List<ResolveInfo> mp4Activities, @NonNull List<ResolveInfo> textActivities) {
        final Map<String, CachedActivity> activityMap = new HashMap<>();

        // Package our activities into an enclosing object and index them
        for (final ResolveInfo info : gifActivities) {
            addResolveInfo(activityMap, info, 4);
        }
        for (final ResolveInfo info : mp4Activities) {
            addResolveInfo(activityMap, info, 8);
        }
        for (final ResolveInfo info : textActivities) {
            addResolveInfo(activityMap, info, 16);
        }
        return activityMap;
    }

    /**
     * Entries without activityInfo are skipped. The label is loaded only when a key is first seen,
     * so later matches just add their type bit.
     */
    private void addResolveInfo(@NonNull final Map<String, CachedActivity> activityMap, @NonNull final ResolveInfo info, int type) {
        if (info.activityInfo == null) {
            return;
        }
        final String key = CachedActivity.makeKey(info.activityInfo.packageName, info.activityInfo.name);
        CachedActivity app = activityMap.get(key);
        if (app == null) {
            app = new CachedActivity(
                info.activityInfo.name,
                info.loadLabel(packageManager),
                info.activityInfo.packageName,
                info.activityInfo.icon
            );
            activityMap.put(key, app);
        }
        app.addFlag(type);
    }

    /**
     * Copies each stored time onto the activity with the same key; keys with no matching activity
     * are skipped but stay in the frecencies map. The passed activities are changed in place
     * before being wrapped in a new ActivityCache.
     */
    @NonNull
    static ActivityCache mergeFrecencies(@NonNull final Map<String, CachedActivity> activityMap, @NonNull final Map<String, Long> frecencies) {
        for (final Map.Entry<String, Long> entry : frecencies.entrySet()) {
            final CachedActivity activity = activityMap.get(entry.getKey());
            if (activity == null) {
                continue;
            }
            activity.setLastUsed(entry.getValue());
        }
        return new ActivityCache(activityMap);
    }

    final void reloadActivities() {
        // NOTE: This will only return activities compatible with Android's share target API
        final List<ResolveInfo> activities = queryActivities(MediaFormat.GIF.getMimeType());
        final List<ResolveInfo> textActivities = queryActivities("text/*");
        // MP4 is queried only when MediaFormat reports support; otherwise no activity gets flag 8.
        final List<ResolveInfo> videoActivities = MediaFormat.MP4.isSupported(context) ? queryActivities(MediaFormat.MP4.getMimeType()) : Collections.<ResolveInfo>emptyList();
        final Map<String, CachedActivity> activityMap = buildActivityMap(activities, videoActivities, textActivities);
        Debugger.tagInt("activities", activityMap.size());
        // The map is built fully before this assignment, so readers never see a half-filled cache.
        activityCache = mergeFrecencies(activityMap, frecencies);
    }

    final void removePackage(@NonNull String packageName) {
        final Map<String, CachedActivity> map = activityCache.getMap();
        final Iterator<Map.Entry<String, CachedActivity>> it = map.entrySet().iterator();
        // The trailing slash keeps package com.a from matching keys that belong to com.ab.
        final String prefix = packageName + "/";
        int count = 0;
        while (it.hasNext()) {
            final Map.Entry<String, CachedActivity> entry = it.next();
            if (entry.getKey().startsWith(prefix)) {
                it.remove();
                count++;
            }
        }
        // With nothing removed, the current cache is kept as is.
        if (count < 1) {
            Debugger.logDebugFormatted("No activities found in cache to remove for package %s", packageName);
            return;
        }
        activityCache = new ActivityCache(map);
    }

    /**
     * Waits up to two seconds for a free incrementer. A timeout or an interrupt logs and drops the
     * increment, and on interrupt the thread's interrupt flag is set again so callers can still
     * see it.
     */
    void incrementFrecency(@NonNull final String packageName, @NonNull final String activityName) {
        final FrecencyIncrementer task;
        try {
            task = incrementers.poll(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Debugger.logDebugFormatted("Unable to increment frecency for activity %s: Timed out while waiting for incrementers.", CachedActivity.makeKey(packageName, activityName));
            Thread.currentThread().interrupt();
            return;
        }
        if (task == null) {
            Debugger.logDebugFormatted("Unable to increment frecency for activity %s: Timed out while waiting for incrementers.", CachedActivity.makeKey(packageName, activityName));
            return;
        }
        // The task is filled in with the names before it is posted, so it runs later on the
        // handler thread.
        task.update(packageName, activityName);
        handler.post(task);
    }

    /**
     * Looks up the current cache; a key missing from it is logged and ignored, so nothing is
     * stored for it.
     */
    void bumpFrecency(String packageName, String activityName) {
        final String key = CachedActivity.makeKey(packageName, activityName);
        final CachedActivity app = activityCache.get(key);

        if (app == null) {
            Debugger.logDebugFormatted("No cached package found to increment frecency for key: %s", key);
            return;
        }

        // touch advances lastUsed, then the new value is recorded and the whole map is saved on
        // every bump.
        app.touch();
        frecencies.put(key, app.getLastUsed());
        saveFrecencies();
    }

    private List<ResolveInfo> queryActivities(@NonNull String mimeType) {
        return packageManager.queryIntentActivities(createQueryIntent(mimeType), 0);
    }

    /**
     * Grants read access to the URI to the package of each visible cached activity. Only when the
     * cache has none visible does it query the PackageManager with the given intent, limited to
     * MATCH_DEFAULT_ONLY. The finally block ends the instrumentation begun above even if a grant
     * throws.
     */
    void grantPermissions(Uri uri, Intent intent) {
        Debugger.instrumentMedium("grant-read-permissions");
        try {
            final List<CachedActivity> cachedPackages = activityCache.getVisible();
            Debugger.tagInt("cachedActivities", cachedPackages.size());
            if (!cachedPackages.isEmpty()) {
                // Use the cached versions
                for (CachedActivity activity : cachedPackages) {
                    context.grantUriPermission(activity.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            else {
                // Cached packages are not available, fetch directly from PackageManager
                final PackageManager packageManager = context.getPackageManager();
                final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo info : activities) {
                    if (info.activityInfo == null) {
                        continue;
                    }
                    context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Intent filter matching uses the SEND action and the MIME type, not extras; the placeholder
     * extras only fill the text and stream slots.
     */
    private static Intent createQueryIntent(@NonNull String mimeType) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, "Dummy text");
        intent.putExtra(Intent.EXTRA_STREAM, "Dummy stream");
        intent.setType(mimeType);
        return intent;
    }
}
