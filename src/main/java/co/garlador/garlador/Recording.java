/*
 * Represents one recording: its immutable config, the overflow strategy that numbers and keeps
 * frames, the capturer that takes them and a measured capture frame rate. startCapturing begins a
 * FrameCaptureTask loop on a static handler shared by all recordings. Each task is posted with
 * this recording as its token, so finish and cancelPendingCaptures remove only this recording's
 * ticks. captureFrame asks the strategy for a frame number, hands the capturer that number and the
 * strategy's directory, and on success feeds the strategy and the frame rate meter. The measured
 * rate scales the playback rate and the default last frame delay. Equality and hashing use only
 * the recording ID, and writeFieldTo and appendTo dump the state as JSON properties and as
 * key=value text.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Holds the state of a recording.
 * <p/>
 * It holds recording parameters such as config and overflow strategy, the capturer that takes
 * its frames and the measured capture frame rate.
 */
class Recording implements FieldWriter, SizeListener {

    /**
     * Fixed for the life of the recording; the ID, target rates, frame limit, crop rect and
     * overlay are all read from it rather than kept in fields.
     */
    @NonNull
    final ImmutableRecordingConfig config;

    /**
     * Taken from the config; it supplies frame numbers, the frame directory, the stored files, the
     * frame count and the score.
     */
    private final BaseOverflowStrategy overflowStrategy;
    /**
     * Width and height follow the capturer through onSizeChanged, because this recording registers
     * as its size listener.
     */
    private int width;
    private int height;
    private transient ViewCapturer screenCapture;
    /**
     * Measured capture rate in frames per second; it starts at the config's target rate and is
     * changed only by captureFrame and setFrameRate.
     */
    private int frameRate;

    /**
     * Its capacity comes from the config's max frames.
     */
    private final transient FrameRateMeter frameRateMeter;
    /**
     * Null while the recording runs; isFinished is only a null check on it.
     */
    private Date finishTime;

    /**
     * Guards only tempName; no other field is synchronized.
     */
    private final transient Object lock = new Object();
    private String tempName;

    /**
     * A single static handler serves every Recording, so capture ticks of all recordings share one
     * thread.
     */
    private final static Handler handler = FileUtils.createHandler("CaptureScheduler");

    Recording(ImmutableRecordingConfig config) {
        this(config, true);
    }

    /**
     * When attachStrategy is false, the overflow strategy is not bound to this recording.
     */
    Recording(@NonNull ImmutableRecordingConfig config, boolean attachStrategy) {
        this.config = config;

        this.frameRate = config.getFrameRate();


        this.frameRateMeter = new FrameRateMeter(config.getMaxFrames());

        this.overflowStrategy = config.overflowStrategy;

        // The capturer is attached before its size is read, so the first width and height come
        // from it; later changes arrive through onSizeChanged.
        setCapturer(RecordingFactory.getScreenCapturer());
        onSizeChanged(screenCapture.getWidth(), screenCapture.getHeight());

        if (attachStrategy) attachStrategy();
    }

    private void attachStrategy() {
        this.finishTime = null;
        overflowStrategy.bind(this);
    }

    /**
     * Captures an actual frame with the view passed in.
     *
     * @param view a view to take a screenshot of
     */
    public void captureFrame(@Nullable View view, boolean forceCapture) {
        Debugger.tagObject("recording", this);

        // A negative number means the strategy declines this frame, so nothing is captured, stored
        // or measured; forceCapture is passed through for the strategy to weigh.
        int frameNumber = overflowStrategy.countFrames(forceCapture);

        if (frameNumber < 0) {
            return;
        }
        // The capturer gets the view, the crop rect, the strategy's directory path and the frame
        // number; only its boolean result is used here.
        boolean success = screenCapture.tryCapture(view, config.getCropRect(), overflowStrategy.getRecordingDirectory().getAbsolutePath(), frameNumber);

        Debugger.tagString("captor", screenCapture.getSourceName());
        Debugger.tagBoolean("success", success);
        Debugger.tagInt("frameNumber", frameNumber);
        if (success) {
            overflowStrategy.onFrameStored();
            // Under a timelapse strategy frameRate keeps its value. Otherwise a meter reading of
            // zero or less also leaves it unchanged, and any positive reading replaces it.
            if (!(overflowStrategy instanceof TimelapseOverflowStrategy)) {
                int measuredRate = frameRateMeter.recordCapture();
                if (measuredRate > 0) frameRate = measuredRate;
            }
        }
    }

    /**
     * Waits for outstanding captures and returns the recorded frame files.
     */
    public List<File> awaitFiles(long waitTimeMillis) {
        // Files are read only after the wait, so captures queued before this call get the chance
        // to run first; after a timeout the files are returned anyway.
        waitForCaptures(waitTimeMillis);
        return overflowStrategy.getFiles();
    }

    void waitForCaptures(long waitTimeMillis) {
        // The latch is local and handed only to the posted LatchCallback, so only that callback
        // can end the wait early. Capture tasks posted earlier to the same handler run before it.
        final CountDownLatch latch = new CountDownLatch(1);
        ComponentFactory.getInstance().getRecordingFactory().postToHandler(new LatchCallback(latch));
        // A timeout is only logged and an interrupt is swallowed, so control returns either way
        // and callers cannot tell the cases apart.
        try {
            if (!latch.await(waitTimeMillis, TimeUnit.MILLISECONDS)) {
                Debugger.logDebug("Timed out while waiting for outstanding captures to finish");
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * @return the id of the recording
     */
    public String getRecordingId() {
        return config.getRecordingId();
    }

    /**
     * @return the max number of frames
     */
    public int getMaxFrames() {
        return config.getMaxFrames();
    }

    /**
     * @return the width of the recording
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return the height of the recording
     */
    public int getHeight() {
        return height;
    }

    /**
     * @return targeted playback frame rate in frames per second
     */
    public int getPlaybackFrameRate() {
        return config.getPlaybackFrameRate();
    }

    public int getLastFrameDelay() {
        int lastFrameDelay = config.getLastFrameDelay();
        // With no configured delay, the delay is one frame at the scaled playback rate. For
        // example, 10 fps measured against 20 targeted, with playback 20, gives 10 fps and 100 ms.
        return (lastFrameDelay == 0) ? 1000 / getScaledPlaybackFrameRate() : lastFrameDelay;
    }

    public double getPeakLocation() {
        return config.getPeakLocation();
    }

    public BaseOverflowStrategy getOverflowStrategy() {
        return overflowStrategy;
    }

    public int getTargetFrameRate() {
        return config.getFrameRate();
    }

    public int getStrategyFrameCount() {
        return overflowStrategy.getFrameCount();
    }

    @Nullable
    public Rect getCropRect() {
        return config.getCropRect();
    }

    /**
     * Sets the capturer for this recording and listens to its size changes.
     */
    public void setCapturer(ViewCapturer capturer) {
        this.screenCapture = capturer;
        // Registering as the size listener is what keeps width and height current after
        // construction.
        this.screenCapture.setSizeListener(this);
    }

    void setFinishTime(Date finishTime) {
        this.finishTime = finishTime;
    }

    public boolean isFinished() {
        return finishTime != null;
    }

    private void markFinished() {
        finishTime = new Date();
    }

    public void startCapturing(View view) {
        // Only the first tick has zero delay. FrameCaptureTask then reposts itself at the frame
        // interval. A resumed recording measures its rate anew, without the pause.
        frameRateMeter.restart();
        postCaptureDelayed(new FrameCaptureTask(this, view), 0);
    }

    void postCaptureDelayed(Runnable task, long delay) {
        // Posted with this recording as the token, so cancelPendingCaptures removes only its tasks.
        handler.postAtTime(task, this, SystemClock.uptimeMillis() + delay);
    }

    /**
     * Cancels pending captures and marks the recording as finished.
     */
    public void finish() {
        // Pending ticks are removed before the finish time is set.
        cancelPendingCaptures();

        markFinished();
    }

    public void cancelPendingCaptures() {
        // Only this recording's tasks are removed from the shared static handler, so other
        // recordings' capture loops go on.
        handler.removeCallbacksAndMessages(this);
        screenCapture.onCapturesCancelled();
    }

    public boolean isSupported() {
        // Requires API level 18 or newer, a positive width and height, and at least one frame held
        // by the strategy, so a recording with no frames yet is not supported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                getWidth() > 0 && getHeight() > 0 &&
                getStrategyFrameCount() > 0;
    }

    /**
     * @return true if this recording has a max number of frames of exactly one
     */
    boolean isSingleFrame() {
        return getMaxFrames() == 1;
    }

    boolean isMultiFrame() {
        return !isSingleFrame();
    }

    /**
     * Recordings are equal when their recording ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Recording other = (Recording) o;
        // Only IDs are compared, so a recording loaded from the store equals an in-memory one with
        // the same ID; hashCode hashes the same ID to stay consistent.
        return getRecordingId().equals(other.getRecordingId());
    }

    public boolean matchesConfig(@Nullable RecordingConfig config) {
        // A null config is treated as the empty-string ID, the same default that findRecording and
        // resolveRecording use for null.
        if (config == null) {
            return (getRecordingId().equals(""));
        }
        return getRecordingId().equals(config.getRecordingId());
    }

    public int getRecordingScore() {
        return overflowStrategy.getRecordingScore();
    }

    @Override
    public int hashCode() {
        return getRecordingId().hashCode();
    }

    @Override
    public void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        // Keeps the meter's frameRate field equal to the value set here.
        this.frameRateMeter.frameRate = frameRate;
    }

    private double getCaptureAdjustment() {
        // Measured rate divided by target rate; for example, 15 measured against 30 targeted gives
        // 0.5.
        return (double) getFrameRate() / getTargetFrameRate();
    }

    public int getScaledPlaybackFrameRate() {
        return scalePlaybackFrameRate(getCaptureAdjustment());
    }

    private int scalePlaybackFrameRate(double captureAdjustment) {
        // A frame rate of zero falls back to the unscaled playback rate. Otherwise the product is
        // truncated and kept at 1 or more: an adjustment of 0.5 with playback 15 gives 7.
        if (getFrameRate() == 0) {
            return getPlaybackFrameRate();
        } else {
            return Math.max((int) (captureAdjustment * getPlaybackFrameRate()), 1);
        }
    }

    @Nullable
    public FrameOverlay getFrameOverlay() {
        return config.getFrameOverlay();
    }

    @Nullable
    Date getFinishTime() {
        return finishTime;
    }

    public String getTempName() {
        synchronized (lock) {
            return tempName;
        }
    }

    public void setTempName(@Nullable String tempName) {
        // A null name is replaced by a random UUID, made before the lock is taken because only the
        // assignment needs it.
        if (tempName == null) {
            tempName = UUID.randomUUID().toString();
        }
        synchronized (lock) {
            this.tempName = tempName;
        }
    }

    void clearTempName() {
        synchronized (lock) {
            tempName = null;
        }
    }

    @Override
    public void writeFieldTo(@NonNull JsonObject writer, @NonNull String prefix) {
        // The adjustment is computed once, so the playback rate and the captureAdjustment property
        // use the same value.
        double captureAdjustment = getCaptureAdjustment();
        FrameOverlay overlay = getFrameOverlay();

        writer.addProperty(prefix + ".width", width);
        writer.addProperty(prefix + ".height", height);
        writer.addProperty(prefix + ".overflowStrategy", overflowStrategy.getName());
        writer.addProperty(prefix + ".frameRate", frameRate);
        writer.addProperty(prefix + ".targetFrameRate", getTargetFrameRate());
        writer.addProperty(prefix + ".playbackFrameRate", scalePlaybackFrameRate(captureAdjustment));
        writer.addProperty(prefix + ".targetPlaybackFrameRate", getPlaybackFrameRate());
        writer.addProperty(prefix + ".captureAdjustment", captureAdjustment);
        writer.addProperty(prefix + ".lastFrameDelay", getLastFrameDelay());
        writer.addProperty(prefix + ".maxFrames", getMaxFrames());
        writer.addProperty(prefix + ".peakLocation", getPeakLocation());
        writer.addProperty(prefix + ".frames", getStrategyFrameCount());
        writer.addProperty(prefix + ".score", getRecordingScore());

        // Overlay properties go under the same prefix, and only when the config has an overlay.
        if (overlay != null) {
            overlay.writeFieldTo(writer, prefix);
        }
    }

    @Override
    public void appendTo(@NonNull StringBuilder builder, @NonNull String prefix) {
        // Pairs are written as prefix.key=value separated by single spaces, with the ID first and
        // the overlay part last; no space follows the overlay part.
        builder.append(prefix);
        builder.append(".id=");
        TimedAction.appendValue(builder, config.recordingId);
        builder.append(" ");
        double captureAdjustment = getCaptureAdjustment();
        FrameOverlay overlay = getFrameOverlay();

        builder.append(prefix);
        builder.append(".frames=");
        builder.append(getStrategyFrameCount());
        builder.append(" ");

        builder.append(prefix);
        builder.append(".score=");
        builder.append(getRecordingScore());
        builder.append(" ");

        builder.append(prefix);
        builder.append(".width=");
        builder.append(width);
        builder.append(" ");

        builder.append(prefix);
        builder.append(".height=");
        builder.append(height);
        builder.append(" ");

        builder.append(prefix);
        builder.append(".overflowStrategy=");
        builder.append(overflowStrategy.getName());
        builder.append(" ");

        builder.append(prefix);
        builder.append(".frameRate=");
        builder.append(frameRate);
        builder.append(" ");

        builder.append(prefix);
        builder.append(".targetFrameRate=");
        builder.append(getTargetFrameRate());
        builder.append(" ");

        builder.append(prefix);
        builder.append(".playbackFrameRate=");
        builder.append(scalePlaybackFrameRate(captureAdjustment));
        builder.append(" ");

        builder.append(prefix);
        builder.append(".targetPlaybackFrameRate=");
        builder.append(getPlaybackFrameRate());
        builder.append(" ");

        builder.append(prefix);
        builder.append(".captureAdjustment=");
        TimedAction.appendMillis(builder, captureAdjustment);
        builder.append(" ");

        builder.append(prefix);
        builder.append(".lastFrameDelay=");
        builder.append(getLastFrameDelay());
        builder.append(" ");

        builder.append(prefix);
        builder.append(".maxFrames=");
        builder.append(getMaxFrames());
        builder.append(" ");

        builder.append(prefix);
        builder.append(".peakLocation=");
        builder.append(getPeakLocation());
        builder.append(" ");

        // Without an overlay, an explicit lastFrameOverlay=null entry is written, so the text
        // always ends with an overlay field.
        if (overlay == null) {
            builder.append(prefix);
            builder.append(".lastFrameOverlay=null");
        } else {
            overlay.appendTo(builder, prefix);
        }
    }
}
