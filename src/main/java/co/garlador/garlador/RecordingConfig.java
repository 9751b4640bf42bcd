package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;

/**
 * <p>The <code>RecordingConfig</code> is used to configure a recording.</p>
 *
 * <p>Any property that configures <em>the recording</em> belongs in the
 * <code>RecordingConfig</code>.</p>
 */
public final class RecordingConfig extends ImmutableRecordingConfig {

    /**
     * Stays null until playbackFrameRate(int) is called. Once set, frameRate(int) no longer
     * overwrites the playback rate. Only the null check is ever read.
     */
    private volatile Boolean playbackFrameRateSet;

    /**
     * Merges this config with the given one; values set on <code>microConfig</code> take precedence.
     */
    @NonNull
    ImmutableRecordingConfig mergeWith(@Nullable RecordingConfig microConfig) {
        // Builds a new config. frameOverlay and the BaseOverflowStrategy field are not copied
        // here, only the values assigned below.
        ImmutableRecordingConfig config = new ImmutableRecordingConfig();

        // maxFrames and the overflow strategy are resolved first because their combination is
        // checked before anything is copied.
        final Reference newOverflowStrategyRef = microConfig != null && microConfig.overflowStrategyRef != null ? microConfig.overflowStrategyRef : this.overflowStrategyRef;
        final Integer newMaxFrames = microConfig != null && microConfig.maxFrames != null ? microConfig.maxFrames : this.maxFrames;
        // A single frame cannot be a timelapse, so TIMELAPSE with maxFrames 1 is replaced by
        // LATEST in the merged config. The source configs are left unchanged.
        final Reference overflowStrategyRef = newMaxFrames != null && newMaxFrames == 1 && newOverflowStrategyRef != null && ((OverflowStrategy)newOverflowStrategyRef.get()).equals(OverflowStrategy.TIMELAPSE)
                ? new SoftReference(OverflowStrategy.LATEST)
                : newOverflowStrategyRef;
        // Same condition as above, only to log the substitution. Keep both conditions in step.
        if (newMaxFrames != null && newMaxFrames == 1 && newOverflowStrategyRef != null && ((OverflowStrategy)newOverflowStrategyRef.get()).equals(OverflowStrategy.TIMELAPSE)) {
            Debugger.logWarn("maxFrames=1 and strategy=timelapse are incompatible, using latest instead");
        }
        // With no microConfig, the merged config holds this config's values.
        if (microConfig == null) {
            config.cropRect = cropRect;
            config.frameRate = frameRate;
            config.playbackFrameRate = playbackFrameRate;
            config.lastFrameDelay = lastFrameDelay;
            config.lastFrameOverlayImage = lastFrameOverlayImage;
            config.lastFrameOverlayAsset = lastFrameOverlayAsset;
            config.maxFrames = newMaxFrames;
            config.overflowStrategyRef = overflowStrategyRef;
            config.peakLocation = peakLocation;
            config.recordingId = recordingId;
        } else {
            // For each field, a non-null value on microConfig wins. Otherwise this config's value
            // is kept.
            config.cropRect = microConfig.cropRect != null ? microConfig.cropRect : cropRect;
            config.frameRate = microConfig.frameRate != null ? microConfig.frameRate : frameRate;
            config.playbackFrameRate = microConfig.playbackFrameRate != null ? microConfig.playbackFrameRate : playbackFrameRate;
            config.lastFrameDelay = microConfig.lastFrameDelay != null ? microConfig.lastFrameDelay : lastFrameDelay;
            config.lastFrameOverlayImage = microConfig.lastFrameOverlayImage != null ? microConfig.lastFrameOverlayImage : lastFrameOverlayImage;
            config.lastFrameOverlayAsset = microConfig.lastFrameOverlayAsset != null ? microConfig.lastFrameOverlayAsset : lastFrameOverlayAsset;
            config.maxFrames = newMaxFrames;
            config.overflowStrategyRef = overflowStrategyRef;
            config.peakLocation = microConfig.peakLocation != null ? microConfig.peakLocation : peakLocation;
            config.recordingId = microConfig.recordingId != null ? microConfig.recordingId : recordingId;
        }
        return config;
    }

    /**
     * Unique ID of the recording. A <code>null</code> ID is stored as an empty string.
     *
     * @param recordingId The unique ID of a recording.
     * @return Self, to chain property modifiers
     */
    @NonNull
    @Keep
    public RecordingConfig id(@Nullable String recordingId) {
        // After this call recordingId is never null.
        this.recordingId = recordingId == null ? "" : recordingId;
        return this;
    }

    /**
     * Extra duration to pause on last frame before looping, in milliseconds.
     *
     * @param lastFrameDuration Last frame duration in milliseconds.
     *                          Values less than <code>0</code> are set to <code>0</code>
     * @return Self, to chain property modifiers
     */
    @Keep
    @NonNull
    public RecordingConfig lastFrameDelay(@IntRange(from = 0) int lastFrameDuration) {
        // Negative delays are clamped rather than rejected. For example, -50 is stored as 0.
        if (lastFrameDuration < 0) {
            Debugger.logWarn("Attempted to set last frame delay less than 0, setting to 0");
            lastFrameDuration = 0;
        }
        this.lastFrameDelay = lastFrameDuration;
        return this;
    }


    /**
     * Sets the maximum number of frames in this recording.
     *
     * @param maxFrames Maximum amount of frames. Min allowed value is one
     * @return Self, to chain property modifiers
     */
    @Keep
    @NonNull
    public RecordingConfig maxFrames(@IntRange(from = 1) int maxFrames) {
        // Values below 1, including 0 and negatives, are stored as 1.
        if (maxFrames < 1) {
            Debugger.logWarn("Attempted to set max frames to less than 1, setting to 1");
            this.maxFrames = 1;
        } else {
            this.maxFrames = maxFrames;
        }
        return this;
    }

    /**
     * Sets the desired playback frame rate of the video and gif created.
     *
     * Min playback frame rate is 1fps
     *
     * If not set, the playback frame rate follows the frame rate * 1.2
     *
     * @param playbackFrameRate The desired playback frame rate of the video
     *                          and gif generated from this recording
     * @return Self, to chain property modifiers
     */
    @Keep
    @NonNull
    public RecordingConfig playbackFrameRate(@IntRange(from = 1) int playbackFrameRate) {
        // Marked as set even when the value is clamped below. From then on frameRate(int) leaves
        // playbackFrameRate untouched, whatever the call order.
        this.playbackFrameRateSet = true;

        if (playbackFrameRate < 1) {
            Debugger.logWarn("Attempted to set playback frame rate less than 1, setting to 1");
            this.playbackFrameRate = 1;
        } else {
            this.playbackFrameRate = playbackFrameRate;
        }
        return this;
    }


    /**
     * Sets the peak location ratio.
     *
     * @param peakLocation Peak location ratio.
     *                     Values below <code>0</code> are set to <code>0</code>,
     *                     values above <code>1</code> are set to <code>1</code>
     * @return Self, to chain property modifiers
     */
    @Keep
    @NonNull
    public RecordingConfig peakLocation(@FloatRange(from = 0, to = 1) double peakLocation) {
        if (peakLocation < 0) {
            Debugger.logWarn("Attempted to set peak location to less than 0, setting to 0");
            this.peakLocation = 0d;
        } else if (peakLocation > 1) {
            Debugger.logWarn("Attempted to set peak location to more than 1, setting to 1");
            this.peakLocation = 1d;
        } else {
            this.peakLocation = peakLocation;
        }
        return this;
    }

    /**
     * Set the target frame rate of image sampling.
     *
     * Min allowed value is one
     *
     * @param frameRate Target frame rate of image sampling
     * @return Self, to chain property modifiers
     */
    @Keep
    @NonNull
    public RecordingConfig frameRate(int frameRate) {

        // After clamping, the playback rate is derived from the new frame rate unless it was set
        // explicitly.
        if (frameRate < 1) {
            Debugger.logWarn("Attempted to set frame rate less than 1, setting to 1");
            this.frameRate = 1;
            updatePlaybackFrameRate();
        } else {
            this.frameRate = frameRate;
            updatePlaybackFrameRate();
        }

        return this;
    }

    /**
     * No validation. Passing null clears any crop.
     */
    @NonNull
    RecordingConfig setCropRect(@Nullable Rect cropRect) {
        this.cropRect = cropRect;
        return this;
    }

    /**
     * Configures how image frames are used when the number of frames overflows the maximum.
     *
     * @param overflowStrategy The overflow strategy to use, must not be null
     * @return Self, to chain property modifiers
     */
    @Keep
    @NonNull
    public RecordingConfig overflowStrategy(OverflowStrategy overflowStrategy) {
        // Stored as a SoftReference. mergeWith reads it back through get().
        this.overflowStrategyRef = new SoftReference(overflowStrategy);
        return this;
    }



    /**
     * Sets the BaseOverflowStrategy field. This is separate from the OverflowStrategy reference
     * set by overflowStrategy(OverflowStrategy).
     */
    @NonNull
    RecordingConfig setOverflowStrategy(BaseOverflowStrategy overflowStrategy) {
        this.overflowStrategy = overflowStrategy;
        return this;
    }

    /**
     * An image asset placed as an overlay on the last frame.
     *
     * @param overlayAsset Name of a frame overlay asset
     * @return Self, to chain property modifiers
     */
    @Keep
    @NonNull
    public RecordingConfig lastFrameOverlayAsset(String overlayAsset) {
        this.lastFrameOverlayAsset = overlayAsset;
        return this;
    }

    /**
     * A drawable placed as an overlay on the last frame.
     *
     * @param overlayImage Image to place as overlay
     * @return Self, to chain property modifiers
     */
    @Keep
    @NonNull
    public RecordingConfig lastFrameOverlay(@DrawableRes int overlayImage) {
        this.lastFrameOverlayImage = overlayImage;
        return this;
    }

    /**
     * An overlay for the last frame of the GIF.
     */
    @NonNull
    RecordingConfig setFrameOverlay(FrameOverlay frameOverlay) {
        this.frameOverlay = frameOverlay;
        return this;
    }

    /**
     * Derives playback at 1.2 times the frame rate, rounded. For example, 10 gives 12, 15 gives
     * 18, and 1 gives 1.
     */
    private void updatePlaybackFrameRate() {
        if (playbackFrameRateSet != null) {
            return;
        }

        this.playbackFrameRate = Math.round(1.2f * frameRate);
    }


}
