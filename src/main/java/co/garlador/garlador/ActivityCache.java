package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The share targets found on the device, keyed by "package/activity". It is not changed once
 * published: CachedActivityManager builds a new one for every change.
 */
class ActivityCache {
    /**
     * Kept as given, not copied, so whoever built this map must not change it afterwards.
     */
    private final Map<String, CachedActivity> activities;

    ActivityCache(@NonNull Map<String, CachedActivity> activities) {
        this.activities = activities;
    }

    /**
     * Copies of the targets, most recently used first, so a caller may score and drop them
     * without touching the cache.
     */
    @NonNull
    List<CachedActivity> getAll() {
        final List<CachedActivity> list = new ArrayList<>(activities.size());
        for (CachedActivity activity : activities.values()) {
            list.add(new CachedActivity(activity));
        }
        Collections.sort(list);
        return list;
    }

    /**
     * The targets that are not hidden, as cached.
     */
    @NonNull
    List<CachedActivity> getVisible() {
        final List<CachedActivity> list = new ArrayList<>(activities.size());
        // Unlike getAll, this returns the cached objects themselves, so a caller must not change
        // them.
        for (CachedActivity activity : activities.values()) {
            if (!CachedActivityManager.isHidden(activity)) {
                list.add(activity);
            }
        }
        return list;
    }

    /**
     * The cached target itself, so that a change of its last use shows in the cache.
     */
    @Nullable
    CachedActivity get(@NonNull String key) {
        return activities.get(key);
    }

    /**
     * A copy of the map, to build the next cache from.
     */
    @NonNull
    Map<String, CachedActivity> getMap() {
        // A shallow copy: the values are the same CachedActivity objects the cache holds.
        return new HashMap<>(activities);
    }
}
