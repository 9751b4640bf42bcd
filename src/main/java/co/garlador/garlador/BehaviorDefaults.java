package co.garlador.garlador;

import java.util.Collections;
import java.util.Map;

/**
 * The share behaviors used while the server has given none, one map per kind of share (see
 * SharingManager.getBehaviorMap), keyed by "package/activity". None are built in: a target that no
 * map lists keeps the media flags it was found with (see CachedActivity.getScore), which pickUri
 * reads as its behavior bits.
 */
final class BehaviorDefaults {
    /**
     * These are empty, unmodifiable maps, so any put throws UnsupportedOperationException. Copy a
     * map before adding to it.
     */
    static final Map<String, Integer> linkImageDefaults = Collections.emptyMap();
    static final Map<String, Integer> linkGifDefaults = Collections.emptyMap();
    static final Map<String, Integer> mediaImageDefaults = Collections.emptyMap();
    static final Map<String, Integer> mediaGifDefaults = Collections.emptyMap();

    /**
     * Holds only constants, so it is never instantiated.
     */
    private BehaviorDefaults() {
    }
}
