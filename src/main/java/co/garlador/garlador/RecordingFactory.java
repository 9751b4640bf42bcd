/*
 * Owns the single current recording and serializes work on it through one handler thread. Start,
 * stop, delete and capture requests are posted there as tasks and run in the order posted.
 * resolveRecording picks the recording for a config: it reuses the unfinished in-memory one,
 * restores an unfinished one from the store, or creates one from the default config merged with
 * the given one. The recording it replaces is saved or deleted. Frame captures draw from a pool of
 * three CaptureSlotTask objects, so a capture is dropped when none is free. recordingActive gates
 * the capture loop's frames, and the static capturer is read when each recording is constructed.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides access to the state of the current recording (or absence of it).
 * <p/>
 * This class is stateful and contains recordings and capturers.
 * <p/>
 * Will serialize the current recording state to disk when:
 * <ul>
 * <li>replaced by a new recording
 * <li>the recording is stopped
 * </ul>
 */
class RecordingFactory {
    /**
     * Shared by all factories and recordings. Each Recording takes this instance in its
     * constructor, so a later setCaptureMethod does not change recordings that already exist.
     */
    protected static ViewCapturer defaultCapturer = null;
    private final Context context;
    final RecordingStore recordingStore;
    private EventTracker eventTracker;
    private Analytics analytics;
    /**
     * When true, startRecording keeps completed recordings on disk, and resolveRecording still
     * saves a finished recording it replaces.
     */
    private final AtomicBoolean keepCompleted = new AtomicBoolean(false);

    /**
     * Methods copy it into a local before use, so a concurrent swap cannot change it between the
     * null check and the call.
     */
    @Nullable
    volatile Recording currentRecording;

    /**
     * Cleared by stopRecording and stopRecordingAsync before their task is posted, and set by
     * startRecording after capturing begins. scheduleFrameCaptureOn and registerScoreChange do
     * nothing while it is false.
     */
    final AtomicBoolean recordingActive = new AtomicBoolean(false);

    /**
     * One thread runs start, finish, delete, wait and capture-slot tasks one at a time, in the
     * order they are posted.
     */
    private Handler handler;

    /**
     * Pool of reusable capture tasks: each scheduled capture takes one with poll, and an empty
     * pool means the capture is dropped as rate-limited.
     */
    final ArrayBlockingQueue<CaptureSlotTask> captureSlots = new ArrayBlockingQueue<>(3);

    @NonNull
    private volatile RecordingConfig defaultConfig = new RecordingConfig();

    public RecordingFactory(Context context) {
        ComponentFactory components = ComponentFactory.getInstance();

        this.handler = FileUtils.createHandler("Recording");

        this.context = context.getApplicationContext();
        this.recordingStore = components.getRecordingStore();
        this.eventTracker = components.getEventTracker();
        this.analytics = components.getAnalytics();

        fillCaptureSlots();
    }

    /**
     * Offers new tasks until offer returns false, so the pool ends full whatever it held. For
     * example, with one task left it adds two and drops a third new instance.
     */
    private void fillCaptureSlots() {
        boolean offered = true;
        while (offered) {
            offered = captureSlots.offer(new CaptureSlotTask(this));
        }
    }

    void setDefaultConfig(@Nullable RecordingConfig config) {
        if (config == null) {
            // Null resets to a fresh default config rather than keeping the previous one.
            defaultConfig = new RecordingConfig();
        } else {
            defaultConfig = config;
        }
    }

    @NonNull
    RecordingConfig getDefaultConfig() {
        return defaultConfig;
    }

    void registerScoreChange(int diff) {
        Recording recording = currentRecording; //grab a reference to a volatile member.
        // Score changes are dropped unless recording is active and a current recording exists.
        if (recordingActive.get() && recording != null) {
            BaseOverflowStrategy strategy = recording.getOverflowStrategy();
            strategy.registerScoreChange(diff);
        }
    }

    @NonNull
    Recording getOrCreateRecording(@Nullable RecordingConfig config) {
        if (null == config) {
            config = new RecordingConfig();
        }
        // Looks in memory, then in the store, before creating. A newly created recording is
        // returned without becoming currentRecording and without being saved.
        Recording recording = findRecording(config.getRecordingId());

        if (recording != null) {
            return recording;
        }

        recording = config.createRecording(context);
        Debugger.tagString("recordingSource", "new");
        return recording;
    }

    @Nullable
    Recording findRecording(@Nullable String recordingId) {
        if (null == recordingId) {
            recordingId = "";
        }

        Recording recording = currentRecording;
        if (recording != null && recording.getRecordingId().equals(recordingId)) {
            Debugger.tagString("recordingSource", "in-memory");
            return recording;
        }

        // A store hit is returned finished or not, and is not made current.
        recording = recordingStore.load(recordingId);
        if (recording != null) {
            Debugger.tagString("recordingSource", "disk");
            return recording;
        }

        return null;
    }

    public void setKeepCompleted(boolean keepCompleted) {
        this.keepCompleted.set(keepCompleted);
    }

    public boolean isKeepCompleted() {
        return this.keepCompleted.get();
    }

    public int getFrameRateForId(@Nullable String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }

        // Goes through getOrCreateRecording, so an unknown ID yields a new recording whose rate
        // starts from its config's frame rate.
        final Recording recording = getOrCreateRecording(new RecordingConfig().id(recordingId));

        return recording.getFrameRate();
    }

    void startRecording(View view, @NonNull RecordingConfig config) {
        Debugger.instrumentMedium("recording-start.async");
        try {
            Recording recording = currentRecording;
            // Starting the same ID again while active does nothing, so the capture loop is not
            // started twice.
            if (recording != null && recording.matchesConfig(config) && recordingActive.get()) {
                Debugger.tagBoolean("alreadyRecording", true);
                return;
            }

            boolean keepCompleted = this.keepCompleted.get();
            Debugger.tagBoolean("keepCompleted", keepCompleted);
            // Completed recordings on disk are deleted before resolving, unless keepCompleted is
            // set.
            if (!keepCompleted) {
                FileUtils.deleteCompletedRecordings(context);
            }
            recording = resolveRecording(config);
            Debugger.tagObject("recording", recording);
            // The loop starts before recordingActive is set. A tick in between is skipped as
            // not-recording, but FrameCaptureTask reposts itself anyway, so frames begin on a
            // later tick.
            recording.startCapturing(view);
            recordingActive.set(true);

            recording.clearTempName();
        } finally {
            Debugger.endInstrumentation();
        }
    }

    void startRecordingAsync(View view, @Nullable RecordingConfig config) {
        if (config == null) {
            config = defaultConfig;
        }
        postToHandler(new StartRecordingTask(this, view, config));
    }

    void captureFrameFor(@Nullable View view, @Nullable RecordingConfig config, boolean isSharing) {
        if (config == null) {
            config = defaultConfig;
        }
        Recording recording = resolveRecording(config);
        captureFrameAndClearTemp(view, recording, isSharing);
    }

    void captureFrameAndClearTemp(@Nullable View view, @NonNull Recording config, boolean isSharing) {
        // The frame is captured first, then the temp name is read and cleared. Media files made
        // under that name are therefore removed once a newer frame exists.
        config.captureFrame(view, isSharing);

        String tempName = config.getTempName();
        config.clearTempName();

        if (tempName == null) {
            return;
        }

        // Deletes the file for this ID and temp name in each media format; a failed delete is only
        // logged.
        for (MediaFormat format : MediaFormat.values()) {
            File file = format.getFile(context, config.getRecordingId(), tempName);
            if (!FileUtils.deleteFile(file)) {
                Debugger.logWarn("Unable to delete %s file for recording. Share media may be stale. File path: %s", format.extension, file.getAbsolutePath());
            }
        }
    }

    /**
     * Unlike scheduleFrameCaptureOn, this path does not check recordingActive, and it hands the
     * task a config to resolve rather than a recording.
     */
    void scheduleFrameCapture(@Nullable View view, @Nullable RecordingConfig config, boolean isSharing) {
        CaptureSlotTask captureTask = captureSlots.poll();
        if (null == captureTask) {
            Debugger.tagString("outcome", "rate-limited");
            return;
        }

        // The capturer is told only after a slot was obtained, so dropped captures are never
        // announced to it.
        getScreenCapturer().onCaptureScheduled();
        captureTask.update(view, config, null, isSharing);
        postToHandler(captureTask);
    }

    void scheduleFrameCaptureOn(@Nullable View view, @Nullable Recording recording, boolean isSharing) {
        Debugger.instrumentHigh("capture-frame-scheduled");

        try {
            if (!recordingActive.get()) {
                Debugger.tagString("outcome", "not-recording");
                return;
            }

            CaptureSlotTask captureTask = captureSlots.poll();
            if (null == captureTask) {
                Debugger.tagString("outcome", "rate-limited");
                return;
            }

            getScreenCapturer().onCaptureScheduled();
            captureTask.update(view, null, recording, isSharing);
            postToHandler(captureTask);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    Recording resolveRecording(@Nullable RecordingConfig config) {
        Recording recording = currentRecording;

        // Same ID and unfinished: the recording is reused. Same ID but finished: its ticks are
        // cancelled and it is deleted from the store. Different ID: its ticks are cancelled and it
        // is saved if it is unfinished or keepCompleted is set.
        if (recording != null) {
            if (recording.matchesConfig(config)) {
                if (!recording.isFinished()) {
                    Debugger.tagString("recordingSource", "in-memory");
                    return recording;
                }
                recording.cancelPendingCaptures();
                Debugger.tagString("existingRecording", "in-memory-finished");
                recordingStore.delete(recording);
            } else {
                Debugger.tagString("existingRecording", "in-memory-different");
                recording.cancelPendingCaptures();
                boolean persist = !recording.isFinished() || this.keepCompleted.get();
                Debugger.tagBoolean("persist", persist);
                if (persist) {
                    recordingStore.save(recording);
                }
            }
        }

        // A null config is loaded under the empty-string ID.
        String recordingId = config != null ? config.getRecordingId() : "";
        recording = recordingStore.load(recordingId);
        if (recording != null) {
            // Only an unfinished stored recording is restored and made current; a finished one is
            // deleted so that a fresh recording follows.
            if (!recording.isFinished()) {
                Debugger.tagString("recordingSource", "restored");
                currentRecording = recording;
                return recording;
            }
            Debugger.tagString("existingRecording", "restored-finished");
            recordingStore.delete(recording);
        }

        // Reached when nothing reusable exists; the default config is merged with the given one
        // and the result becomes current.
        recording = defaultConfig.mergeWith(config).createRecording(context);

        Debugger.tagString("recordingSource", "new");

        currentRecording = recording;
        return recording;
    }

    void finishAndPersist() {
        Recording recording = currentRecording;

        if (recording == null) {
            return;
        }

        // finish cancels pending ticks and sets the finish time before the save, so the recording
        // is saved already marked finished.
        recording.finish();
        recordingStore.save(recording);
    }

    void stopRecording() {
        // The flag is cleared before posting, so capture ticks stop scheduling frames at once
        // while the finish task waits its turn on the handler.
        recordingActive.set(false);
        postToHandler(new FinishRecordingTask(this));
    }

    @Nullable
    PreviewData getPreviewData(@Nullable String recordingId) {
        if (null == recordingId) {
            recordingId = "";
        }
        // Uses findRecording, so nothing is created or made current here.
        Recording recording = findRecording(recordingId);
        Debugger.tagObject("recording", recording);
        if (recording == null) {
            return null;
        }

        return buildPreviewData(recording);
    }

    @Nullable
    PreviewData buildPreviewData(@NonNull Recording config) {
        PreviewData previewData = PreviewData.create(context, config);

        // A preview event is tracked on every call, even when PreviewData.create returns null.
        PreviewShownEvent event = PreviewShownEvent.create(analytics.getId());
        eventTracker.track(event);

        return previewData;
    }

    static ViewCapturer getScreenCapturer() {
        // Created on first use as a view capture with 0.0 as its scale argument, when no method
        // has been set.
        if (null == defaultCapturer) {
            defaultCapturer = new ViewFrameCapture(0.0);
        }

        return defaultCapturer;
    }

    static void setCaptureMethod(@NonNull Garlador$CaptureMethod method, double maxScale) {
        // Below API level 18 view capture is used, whatever method was requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            defaultCapturer = new ViewFrameCapture(maxScale);
            return;
        }

        switch (method) {
            case VIEW:
                defaultCapturer = new ViewFrameCapture(maxScale);
                break;
            case OPENGLES2:
                defaultCapturer = new OpenGLScreenCapture(2, maxScale);
                break;
            case OPENGLES3:
                defaultCapturer = new OpenGLScreenCapture(3, maxScale);
                break;
            // An unmatched method leaves the current capturer in place.
            default:
                break;
        }
    }

    void postToHandler(Runnable r) {
        handler.post(r);
    }

    public void finishRecording(@Nullable Runnable callback) {
        try {
            Recording recording = currentRecording;
            if (recording == null) {
                return;
            }

            // Unlike finishAndPersist, this cancels ticks without setting a finish time, so the
            // recording is saved unfinished and resolveRecording can restore it.
            recording.cancelPendingCaptures();

            recordingStore.save(recording);

            // Refills the capture pool to its capacity of three after the stop.
            fillCaptureSlots();
        } finally {
            // The callback runs in finally, so it is called even when there is no current
            // recording or when saving throws.
            if (callback != null) {
                callback.run();
            }
        }
    }

    void stopWithoutCallback() {
        stopRecordingAsync(null);
    }

    void stopRecordingAsync(@Nullable Runnable callback) {
        recordingActive.set(false);
        postToHandler(new FinishRecordingWithCallbackTask(this, callback));
    }

    public void deleteRecording(@Nullable String recordingId) {
        if (recordingId == null) {
            recordingId = "";
        }
        // Deletion is posted, so it runs after any tasks already queued on the handler.
        postToHandler(new DeleteRecordingTask(this, recordingId));
    }

    final void awaitEncoders() {
        // Copied into an ArrayList so the PNG encoder, when present, can be appended.
        List<MediaEncoder> encoders = new ArrayList<>(MediaEncoder.createEncoders(context));
        PngEncoder pngEncoder = MediaEncoder.getPngEncoder();
        if (pngEncoder != null) {
            encoders.add(pngEncoder);
        }
        // One count per encoder, with one shared callback posted to each. With no encoders the
        // count is zero, and await returns at once.
        final CountDownLatch encodeLatch = new CountDownLatch(encoders.size());
        LatchCallback callback = new LatchCallback(encodeLatch);
        for (MediaEncoder encoder : encoders) {
            encoder.post(callback);
        }
        try {
            // Waits at most 20 seconds. A timeout is logged and an interrupt is reported, and the
            // method returns in both cases.
            if (!encodeLatch.await(20, TimeUnit.SECONDS)) {
                Debugger.logWarn("Timed out while waiting for encoders to finish");
            }
        } catch (InterruptedException ie) {
            Debugger.submitThrowable(ie);
        }
    }
}
