package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The share behaviors used while the server has given none, one map per kind of share (see
 * SharingManager.getBehaviorMap), keyed by "package/activity". The values are the behavior bits
 * pickUri reads: 1 starts the target in a new task, 2 shares text only, 4 prefers the fallback or
 * a still image, 8 allows the MP4; 0 leaves the target out. Targets not listed get 0 bits and the
 * GIF.
 */
final class BehaviorDefaults {
    private static final String YOUTUBE =
            "com.google.android.youtube/com.google.android.apps.youtube.app.application.Shell$UploadActivity";
    private static final String INSTAGRAM =
            "com.instagram.android/com.instagram.share.handleractivity.ShareHandlerActivity";
    private static final String FACEBOOK =
            "com.facebook.katana/com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias";

    /**
     * A link with a still image: YouTube takes only videos, Facebook shows the link's own preview.
     */
    static final Map<String, Integer> linkImageDefaults = create(YOUTUBE, 0, FACEBOOK, 2);

    /**
     * A link with an animation that is also encoded as MP4.
     */
    static final Map<String, Integer> linkGifDefaults = create(YOUTUBE, 8, INSTAGRAM, 8, FACEBOOK, 2);

    /**
     * Media without an MP4: YouTube can't take it, Instagram and Facebook don't animate GIFs.
     */
    static final Map<String, Integer> mediaImageDefaults = create(YOUTUBE, 0, INSTAGRAM, 4, FACEBOOK, 4);

    /**
     * Media that is also encoded as MP4, which these targets play where they wouldn't a GIF.
     */
    static final Map<String, Integer> mediaGifDefaults = create(YOUTUBE, 8, INSTAGRAM, 8, FACEBOOK, 8);

    private BehaviorDefaults() {
    }

    /**
     * @param keysAndBehaviors Pairs of a "package/activity" key and its behavior bits
     */
    @NonNull
    private static Map<String, Integer> create(@NonNull Object... keysAndBehaviors) {
        final Map<String, Integer> map = new HashMap<>();
        for (int i = 0; i < keysAndBehaviors.length; i += 2) {
            map.put((String) keysAndBehaviors[i], (Integer) keysAndBehaviors[i + 1]);
        }
        return Collections.unmodifiableMap(map);
    }
}
