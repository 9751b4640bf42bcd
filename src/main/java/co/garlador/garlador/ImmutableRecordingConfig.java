package co.garlador.garlador;

import android.content.Context;
import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;

/**
 * The values of a recording configuration. A value stays null until it is set, so that
 * {@link RecordingConfig#mergeWith(RecordingConfig)} can tell set values from unset ones; the
 * getters give the defaults for unset values: 10 fps, playback at 1.2 times the frame rate, 30
 * frames, no extra last frame delay, a peak location of 0.25, the LATEST strategy and the empty id.
 */
class ImmutableRecordingConfig {
    static final int DEFAULT_FRAME_RATE = 10;
    static final int DEFAULT_MAX_FRAMES = 30;
    static final double DEFAULT_PEAK_LOCATION = 0.25;
    static final OverflowStrategy DEFAULT_OVERFLOW_STRATEGY = OverflowStrategy.LATEST;

    @Nullable
    Rect cropRect;
    @Nullable
    Integer frameRate;
    @Nullable
    Integer playbackFrameRate;
    @Nullable
    Integer lastFrameDelay;
    @Nullable
    Integer lastFrameOverlayImage;
    @Nullable
    String lastFrameOverlayAsset;
    @Nullable
    Integer maxFrames;
    /**
     * Holds the chosen {@link OverflowStrategy}.
     */
    @Nullable
    Reference overflowStrategyRef;
    @Nullable
    Double peakLocation;
    @Nullable
    String recordingId;
    /**
     * Set only on configs rebuilt from saved state; takes precedence over the overlay image and
     * asset.
     */
    @Nullable
    FrameOverlay frameOverlay;
    /**
     * The strategy instance of the session; set by createRecording, or from saved state.
     */
    @Nullable
    BaseOverflowStrategy overflowStrategy;

    /**
     * Builds a new recording session whose overflow strategy is the chosen one, bound to it.
     */
    @NonNull
    Recording createRecording(@NonNull Context context) {
        // A cleared reference gives null, which counts as unset and falls back to LATEST.
        OverflowStrategy strategy = overflowStrategyRef != null ? (OverflowStrategy) overflowStrategyRef.get() : null;
        // Stored before the Recording is built from this config; each call replaces the strategy
        // of the previous session.
        overflowStrategy = BaseOverflowStrategy.create(context.getApplicationContext(),
                strategy != null ? strategy : DEFAULT_OVERFLOW_STRATEGY);
        return new Recording(this);
    }

    @NonNull
    String getRecordingId() {
        // An unset id is the empty string, never null.
        return recordingId != null ? recordingId : "";
    }

    int getFrameRate() {
        return frameRate != null ? frameRate : DEFAULT_FRAME_RATE;
    }

    int getPlaybackFrameRate() {
        // Rounded from 1.2 times the capture rate: the default 10 fps plays back at 12, and 15 fps
        // at 18.
        return playbackFrameRate != null ? playbackFrameRate : Math.round(1.2f * getFrameRate());
    }

    int getLastFrameDelay() {
        return lastFrameDelay != null ? lastFrameDelay : 0;
    }

    int getMaxFrames() {
        return maxFrames != null ? maxFrames : DEFAULT_MAX_FRAMES;
    }

    double getPeakLocation() {
        return peakLocation != null ? peakLocation : DEFAULT_PEAK_LOCATION;
    }

    @Nullable
    Rect getCropRect() {
        return cropRect;
    }

    /**
     * The overlay for the last frame: the restored overlay, else the asset, else the drawable.
     */
    @Nullable
    FrameOverlay getFrameOverlay() {
        if (frameOverlay != null) {
            return frameOverlay;
        }
        // An asset wins over a drawable when both are set.
        if (lastFrameOverlayAsset != null) {
            return new AssetOverlay(lastFrameOverlayAsset);
        }
        // A resource id of 0 counts as no image.
        if (lastFrameOverlayImage != null && lastFrameOverlayImage != 0) {
            return new DrawableOverlay(lastFrameOverlayImage);
        }
        return null;
    }
}
