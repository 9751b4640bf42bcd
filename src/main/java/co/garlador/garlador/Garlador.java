package co.garlador.garlador;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Entry point to the Garlador Android SDK.
 *
 * <p>
 *     The {@code Garlador} class is the entrypoint to the Garlador Android SDK. To use the SDK, you must
 *     initialize it by calling the static method {@link Garlador#start(Context, String)}, or
 *     {@link Garlador#start(Context, String, GarladorConfig)} for more advanced configuration options.
 * </p>
 *
 * <p>
 *     To handle a deep link you also need to call the static method
 *     {@link Garlador#handleDeepLink(Uri)}.
 * </p>
 *
 * <p>
 *     To record a Garlador share you call the {@link Garlador#startRecording(View)}
 *     and {@link Garlador#stopRecording()} methods.
 * </p>
 */
public class Garlador {

    final RecordingFactory recordingManager;
    final SharingManager sharingManager;
    final Context appContext;
    final @NonNull Uri baseUrl;

    /**
     * Holds only the latest URL received before start(); a newer one replaces it. Replayed and
     * cleared in start().
     */
    private static Uri pendingDeepLink;
    /**
     * Read only in the constructor, so resetIdentity() takes effect only when an instance is
     * created.
     */
    private static boolean resetPending;
    /**
     * SDK singleton; only one is ever built, by start(), under the class lock.
     * volatile is required by the double-checked locking in start(); without it another thread
     * could see a partly built instance.
     */
    private static volatile Garlador instance;
    private final ApiClient apiClient;
    private final LinkEventHandler linkEventHandler;
    private final ReferralCodeProvider referralCodeProvider;
    private final UploadTimer uploadTimer;
    private final SessionController sessionController;
    final EventTracker eventTracker;
    private ReferralCode referralCode;

    Garlador(@NonNull Context context, @NonNull String apiKey, @NonNull GarladorConfig garladorConfig) {
        ApiKey garladorKey = ApiKey.fromString(apiKey);
        // The application context is kept for the singleton's lifetime, so no Activity is
        // retained. The cast to Application below relies on it.
        appContext = context.getApplicationContext();

        final ComponentFactory factory = ComponentFactory.forContext(appContext);
        final SharedPreferences preferences = factory.getPreferences();
        referralCodeProvider = factory.getReferralCodeProvider();

        final AppInfo appInfo = new AppInfo(context);
        // The reset must come before the API client and link handler are built from appInfo and
        // the referral provider, so they start from the cleared identity. The flag is consumed
        // here.
        if (Garlador.resetPending) {
            Debugger.tagBoolean("resetId", true);
            appInfo.reset();
            referralCodeProvider.clear();
            Garlador.resetPending = false;
        }

        // A configured base URL wins; otherwise it is derived from the API key.
        Uri configUrl = garladorConfig.getBaseUrl();
        if (configUrl != null) {
            baseUrl = configUrl;
        } else {
            baseUrl = FileUtils.buildShareUri(garladorKey.getValue(), appContext.getResources());
        }

        // Add server time offset to Hawk Signer
        HawkSigner.setServerTimeOffsetMs(preferences.getLong("garlador-local-time-offset", 0));

        // The package name of the host
        final String packageName = appContext.getPackageName();

        // The version name of the host
        String versionName;
        try {
            final PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            // Falls back to "NA" so the API client always receives a version string.
            versionName = "NA";
        }

        // A configured API server URL wins over the default one.
        String apiUrl = garladorConfig.getApiUrl();
        if (apiUrl == null) {
            apiUrl = "https://api.sharing.example";
        }

        apiClient = factory.createApiClient(
            garladorKey,
            appInfo,
            apiUrl,
            packageName,
            versionName,
            garladorConfig.getWrapperName(),
            garladorConfig.getWrapperVersion()
        );

        linkEventHandler = new LinkEventHandler(
            referralCodeProvider,
            preferences,
            garladorConfig.getEventListener()
        );

        // The link handler is attached before any deep link can be processed.
        apiClient.setShareListener(linkEventHandler);
        Debugger.setDataSink(apiClient);

        eventTracker = factory.getEventTracker();
        // Recording and sharing components are fetched only after initialize().
        factory.initialize();
        recordingManager = factory.getRecordingFactory();
        sharingManager = factory.getSharingManager();

        uploadTimer = new UploadTimer(new GarladorHandle(this));
        apiClient.setTimer(uploadTimer);
        sessionController = factory.createSessionController(appContext, baseUrl);

        // Lifecycle callbacks registered now miss an Activity that is already running. When
        // started from an Activity, its create, start and resume are replayed by hand, with a null
        // saved state.
        final ActivityTracker tracker = new ActivityTracker(sessionController);
        ((Application) appContext).registerActivityLifecycleCallbacks(tracker);

        if(context instanceof Activity) {
            Activity activity = ((Activity) context);
            tracker.onActivityCreated(activity, null);
            tracker.onActivityStarted(activity);
            tracker.onActivityResumed(activity);
        }

        String hostVersion = getHostVersion(context);
        if(hostVersion != null) {
            ShareEvent.setHostVersion(hostVersion);
        }

        // The chooser callback via IntentSender exists only from API 22, so below that no
        // share-result receiver is registered. From API 33 it is kept from other apps' broadcasts.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            ShareResultReceiver receiver = new ShareResultReceiver(sharingManager);
            IntentFilter filter =
                new IntentFilter("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                appContext.registerReceiver(receiver, filter);
            }
        }

        factory.getShareEventReporter().setListener(garladorConfig.getEventListener());
    }

    /**
     * Runs after the instance is published, so callbacks holding this object see a reachable
     * singleton. Also clears any stored screenshot recording under the fixed id.
     */
    private void registerCallbacks() {
        uploadTimer.start();
        apiClient.setDeepLinkCallback(new DeepLinkCallback(this));
        sharingManager.setShareCallbackAdapter(new ShareCallbackAdapter(this));
        recordingManager.deleteRecording(ScreenshotTask.SCREENSHOT_RECORDING_ID);
    }

    /**
     * Returns null rather than throwing when the package can't be found.
     */
    @Nullable
    private String getHostVersion(@NonNull Context context) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            Log.w("Garlador", "Could not retrieve host application version: %s", e);
            return null;
        }
    }

    /**
     * Starts Garlador using the given API key.
     * <p>
     *     Using this method is equivalent to {@code start(context, apiKey, new GarladorConfig())}.
     * </p>
     *
     * @param context The current Android activity context or application context.
     * @param apiKey Your Garlador API key.
     * @see GarladorConfig
     */
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String apiKey) {
        return start(context, apiKey, new GarladorConfig());
    }

    /**
     * Starts Garlador using the given API key and {@link GarladorConfig}.
     * <p>
     *     A {@code null} config is replaced by a default {@link GarladorConfig}.
     * </p>
     *
     * @param context The current Android activity context or application context.
     * @param apiKey Your Garlador API key.
     * @param config Settings for the Garlador object.
     * @see GarladorConfig
     */
    @Keep
    @Nullable
    public static Garlador start(@NonNull Context context, @NonNull String apiKey, @Nullable GarladorConfig config) {
        // Debugger is set up before anything else so failures during construction can be reported.
        Debugger.init(context);
        Debugger.instrumentMedium("start");
        try {
            // Double-checked creation: only the thread that builds the instance registers
            // callbacks. It does so outside the lock, after instance is assigned. A config of null
            // becomes the default.
            boolean initialized = false;
            if (instance == null) {
                synchronized (Garlador.class) {
                    if (instance == null) {
                        instance = new Garlador(context, apiKey, config == null ? new GarladorConfig() : config);
                        initialized = true;
                    }
                }
                if(initialized) {
                    instance.registerCallbacks();
                }
            }

            // A URL saved before start() is replayed here, even when the instance already existed.
            if (Garlador.pendingDeepLink != null) {
                Debugger.tagBoolean("preStartupUrl", true);
                Garlador.handleDeepLink(Garlador.pendingDeepLink);
                Garlador.pendingDeepLink = null;
            }
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }

        return instance;
    }

    /**
     * Checks if a given URL is a Garlador URL and handles it in the Garlador SDK.
     * <p>
     *     Whenever your app receives a URI, send it to {@code Garlador} using this method.
     *     URIs that do not look like Garlador URIs are ignored, so you still need to handle
     *     them yourself. A URL received before {@link Garlador#start(Context, String)} is saved
     *     and handled once Garlador has been started.
     * </p>
     *
     * @param url The URL to be handled.
     * @return Whether the URL was handled successfully by Garlador or not.
     */
    @SuppressWarnings("WeakerAccess")
    @Keep
    public static boolean handleDeepLink(@Nullable Uri url) {
        Debugger.instrumentMedium("handle-deep-link");
        try {
            // A null URL is never saved for later.
            if(url == null) {
                Debugger.tagString("url", null);
                return false;
            }

            final Garlador garlador = getInstance();
            // Before start() the URL is stored and false is returned, even if it is a Garlador
            // link.
            if(garlador == null) {
                Garlador.pendingDeepLink = url;
                Debugger.tagBoolean("preStart", true);
                Debugger.logDebug("Saving pre-start() url for later");
                return false;
            }

            Debugger.tagObject("baseUrl", garlador.baseUrl);
            // Returns null for URLs that don't match baseUrl. The key is the link URL and the
            // value is the referral code text.
            final KeyValuePair pair = FileUtils.parseShareUri(garlador.baseUrl, url);
            Debugger.tagBoolean("successfulParse", pair != null);
            if (pair == null) {
                Log.i(
                    "Garlador",
                    String.format(Locale.ENGLISH, "Ignoring apparently non-Garlador Uri: %s", url.toString())
                );
                return false;
            }

            ReferralCode referralCode = garlador.referralCodeProvider.parse(pair.value);
            LinkClickedEvent event = new LinkClickedEvent(Uri.parse(pair.key), referralCode);

            // The referral code is stored and the session started with the original URL before
            // listeners get the event.
            garlador.referralCode = referralCode;
            garlador.sessionController.startSession(url, true);
            garlador.linkEventHandler.dispatch(event);
            return true;
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
            return false;
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Starts recording the contents of the given {@link View}.
     * <p>
     *     To stop the recording, call {@link Garlador#stopRecording()}.
     * </p>
     *
     * @param view The {@link View} to record.
     */
    @Keep
    public void startRecording(@Nullable View view) {
        startRecording(view, null);
    }

    /**
     * Starts recording the contents of the given {@link View} using the supplied configuration.
     * <p>
     *     To stop the recording, call {@link Garlador#stopRecording()}.
     * </p>
     *
     * @param view The {@link View} to record.
     * @param recordingConfig The configuration to use for this recording.
     */

    @Keep
    public void startRecording(@Nullable View view, @Nullable RecordingConfig recordingConfig) {
        // All recording and encoding entry points return early below API 18.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.logWarn("Recording and encoding require at least API 18");
            return;
        }

        Debugger.instrumentMedium("recording-start");
        try {
            recordingManager.startRecordingAsync(view, recordingConfig);
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Stops the recording of a Garlador share.
     */
    @Keep
    public void stopRecording() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.logWarn("Recording and encoding require at least API 18");
            return;
        }

        Debugger.instrumentMedium("recording-stop");
        try {
            recordingManager.stopRecording();
            // Cleanup runs only on API 26 and above.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                sharingManager.throttledCleanup();
            }
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Registers that a game event has occurred, such as the user gaining a point or completing
     * a level. Equivalent to {@code registerScoreChange(1)}.
     */
    @Keep
    public void registerScoreChange() {
        // Counts one point.
        registerScoreChange(1);
    }

    /**
     * Registers that a game event has occurred, such as the user gaining a point or completing
     * a level.
     * The parameter represents the change in score.
     *
     * @param diff The number of score points won. Negative numbers represents score loss.
     */
    @Keep
    public void registerScoreChange(int diff) {
        // Any exception is reported and swallowed, so callers never see a failure.
        Debugger.instrumentHigh("register-score-change");

        try {
            Debugger.tagInt("delta", diff);
            recordingManager.registerScoreChange(diff);
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Render a {@link GifImageView} instance with last recorded gif.
     * <p>
     *     You can add this view to your view hierarchy to preview the recorded gif.
     * </p>
     *
     * @return The rendered {@link GifImageView} or null if there is nothing to preview.
     */

    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif() {
        return renderPreviewOfGif("");
    }

    /**
     * Render a {@link GifImageView} instance with the gif file with the supplied id.
     * <p>
     *     Pauses the current recording. You can add this view to your view hierarchy to
     *     preview the recorded gif.
     * </p>
     *
     * @param id The id of the recording you wish to display.
     * @return The rendered {@link GifImageView} or null if there is nothing to preview.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Keep
    @Nullable
    public GifImageView renderPreviewOfGif(@Nullable String id) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.logWarn("Recording and encoding require at least API 18");
            return null;
        }

        Debugger.instrumentMedium("preview-view");
        // Recording is paused before the preview is read. A missing recording gives null.
        try {
            pauseRecording();
            PreviewData data = recordingManager.getPreviewData(id);
            if(data == null) {
                return null;
            }
            return GifImageView.create(appContext, data);
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
            return null;
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * The number of frames in the gif identified by the supplied id.
     *
     * @param id The id of the recording you wish to find the number of frames for.
     * @return The number of frames in the recording, or -1 if there is no such recording.
     */
    @SuppressWarnings("unused")
    @Keep
    public int getNumberOfFrames(@Nullable String id) {
        Debugger.instrumentMedium("recording-get-number-of-frames");
        try {
            // Both a missing recording and an exception give -1.
            Recording config = recordingManager.findRecording(id);
            if(config == null) {
                Debugger.tagString("recordingId", id);
                return -1;
            }
            Debugger.tagObject("recording", config);
            //noinspection ConstantConditions
            return config.getStrategyFrameCount();
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
            return -1;
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * The score of the recording identified by the supplied id.
     *
     * @param id The id of the recording you wish to  get the score for.
     * @return The recording score, or -1 if there is no such recording.
     */
    @SuppressWarnings("unused")
    @Keep
    public int getRecordingScore(@Nullable String id) {
        Debugger.instrumentMedium("recording-get-score");
        try {
            Recording config = recordingManager.findRecording(id);
            if(config == null) {
                Debugger.tagString("recordingId", id);
                return -1;
            }
            Debugger.tagObject("recording", config);
            //noinspection ConstantConditions
            return config.getRecordingScore();
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
            return -1;
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * The frame rate for the recording.
     *
     * @param id The recording to get frame rate for.
     * @return The frame rate used for this recording.
     */
    @Keep
    public int getFrameRate(@Nullable String id) {
        Debugger.instrumentMedium("get-frame-rate");
        try {
            // When the lookup throws, 10 is returned.
            return recordingManager.getFrameRateForId(id);
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
            return 10;
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Same as renderPreviewOfGif(id) without creating a view or pausing the recording.
     */
    @Keep
    @Nullable
    public PreviewData getPreviewDataForRecording(@Nullable String id) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.logWarn("Recording and encoding require at least API 18");
            return null;
        }

        Debugger.instrumentMedium("preview");
        try {
            return recordingManager.getPreviewData(id);
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
            return null;
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Set the default {@link RecordingConfig} object to use when recording.
     * <p>
     *     You can also directly pass a {@link RecordingConfig} when
     *     calling {@link Garlador#startRecording(View, RecordingConfig)} or
     *     {@link Garlador#shareScreenshot(Activity, View, RecordingConfig, ShareConfig)}.
     * </p>
     * @param recordingConfig The default {@link RecordingConfig} to use.
     */
    @Keep
    public void setDefaultRecordingConfig(@Nullable RecordingConfig recordingConfig) {
        recordingManager.setDefaultConfig(recordingConfig);
    }

    /**
     * Get the default {@link RecordingConfig} used for recording settings.
     *
     * @return The default {@link RecordingConfig}.
     *
     * @see Garlador#setDefaultRecordingConfig(RecordingConfig)
     */
    @Keep
    @NonNull
    public RecordingConfig getDefaultRecordingConfig() {
        return recordingManager.getDefaultConfig();
    }

    /**
     * Set the default {@link ShareConfig} object to use when sharing.
     * <p>
     *     You can also directly pass a {@link ShareConfig} when
     *     calling {@link Garlador#share(Activity, ShareConfig)}.
     * </p>
     * @param shareConfig The default {@link ShareConfig} to use.
     */
    @Keep
    public void setDefaultShareConfig(@Nullable ShareConfig shareConfig) {
        sharingManager.setShareConfig(shareConfig);
    }

    /**
     * Get the default {@link ShareConfig} used for sharing settings.
     *
     * @return The default {@link ShareConfig}.
     *
     * @see Garlador#setDefaultShareConfig(ShareConfig)
     */
    @Keep
    @NonNull
    public ShareConfig getDefaultShareConfig() {
        return sharingManager.getShareConfig();
    }

    /**
     * Configure whether or not gifs created from completed recordings should be retained.
     * @param shouldKeep Whether or not created gifs should be retained.
     */
    @Keep
    public void setKeepCompletedRecordings(boolean shouldKeep) {
        recordingManager.setKeepCompleted(shouldKeep);
    }

    /**
     * Captures a frame from the given {@link View}.
     *
     * @param view The {@link View} to capture. See {@link Garlador#startRecording(View)}.
     */
    @Keep
    public void captureFrame(@Nullable View view) {
        captureFrame(view, null, /* guaranteedNewFrame: */ false);
    }

    /**
     * Captures a frame from the given {@link View}, with an optional {@link RecordingConfig}.
     *
     * @param view The {@link View} to capture. See {@link Garlador#startRecording(View)}.
     * @param recordingConfig The configuration to use for this recording.
     */
    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig recordingConfig) {
        captureFrame(view, recordingConfig, /* guaranteedNewFrame: */ false);
    }

    /**
     * Captures a frame from the given {@link View}, with an optional {@link RecordingConfig}.
     * The parameter guaranteedNewFrame indicates whether the frame is guaranteed
     * to differ from the last frame recorded.
     *
     * @param view The {@link View} to capture. See {@link Garlador#startRecording(View)}.
     * @param recordingConfig The configuration to use for this recording.
     * @param guaranteedNewFrame indicating whether the frame is always
     *                           different from the last frame.
     */

    @Keep
    public void captureFrame(@Nullable View view, @Nullable RecordingConfig recordingConfig, boolean guaranteedNewFrame) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.logWarn("Recording and encoding require at least API 18");
            return;
        }

        Debugger.instrumentHigh("capture-frame");
        try {
            recordingManager.scheduleFrameCapture(view, recordingConfig, guaranteedNewFrame);
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Pause the current recording.
     * <p>
     *     Use {@link Garlador#startRecording(View)} to continue recording.
     * </p>
     */
    @Keep
    public void pauseRecording() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.logWarn("Recording and encoding require at least API 18");
            return;
        }

        Debugger.instrumentMedium("recording-pause");
        try {
            recordingManager.stopWithoutCallback();
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                sharingManager.throttledCleanup();
            }
        } catch(RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Deletes the gif with the supplied ID.
     * @param id The id of the recording to be deleted.
     */
    @Keep
    public void deleteRecording(@Nullable String id) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Debugger.logWarn("Recording and encoding require at least API 18");
            return;
        }

        Debugger.instrumentMedium("recording-delete");
        try {
            recordingManager.deleteRecording(id);
        } catch(RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Sets the Garlador method to use for screen capture.
     * @param captureMethod One of the options in {@link Garlador$CaptureMethod}.
     */
    @Keep
    public void setCaptureMethod(@NonNull Garlador$CaptureMethod captureMethod) {
        setCaptureMethod(captureMethod, 0);
    }

    /**
     * Sets the Garlador method to use for screen capture, with a scale factor
     * for the capture size.
     * @param captureMethod One of the options in {@link Garlador$CaptureMethod}.
     * @param scaler        The scale factor for the width and height of the recording.
     */
    @SuppressWarnings("SameParameterValue")
    @Keep
    public void setCaptureMethod(@NonNull Garlador$CaptureMethod captureMethod, double scaler) {
        Debugger.instrumentMedium("set-capture-method");
        try {
            Debugger.tagString("method", captureMethod.name());
            Debugger.tagDouble("scaleFactor", scaler);
            // Static setting, so it applies to every later recording, not just this instance.
            RecordingFactory.setCaptureMethod(captureMethod, scaler);
        } catch(RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Sets the Garlador color palette to use for GIFs.
     * @param colorTable One of the options in {@link GifColorTable}.
     */
    @Keep
    public void setGifColorTable(@NonNull GifColorTable colorTable) {
        // Static default read by later GIF encodes; it does not change GIFs already made.
        GifEncoder.defaultColorTable = colorTable;
    }

    /**
     * Start a share using the share sheet.
     * Any ongoing recording is paused first.
     * @param activity Activity to present the share sheet for.
     *
     * @see Garlador#shareScreenshot(Activity, View)
     */
    @Keep
    public void share(@NonNull Activity activity) {
        shareInternal(activity, null, null);
    }

    /**
     * Start a share using the share sheet, with the given ShareConfig.
     * Any ongoing recording is paused first.
     * @param activity Activity to present the share sheet for.
     * @param config ShareConfig for the share.
     *
     * @see Garlador#shareScreenshot(Activity, View)
     */
    @Keep
    public void share(@NonNull Activity activity, @Nullable ShareConfig config) {
        shareInternal(activity, config, null);
    }

    /**
     * The ongoing recording is halted before the share sheet opens. extra is passed through to the
     * sharing manager.
     */
    void shareInternal(@NonNull Activity activity, @Nullable ShareConfig shareConfig, @Nullable Bundle extra) {
        Debugger.instrumentMedium("share");
        try {
            recordingManager.stopWithoutCallback();
            sharingManager.share(activity, shareConfig, baseUrl, null, extra);
        } catch(RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * This method should be called when you want to share a screenshot from a given view.
     * <p>
     *     It will fall back to standard Android sharing in API versions less than 18 (Android 4.3)
     * </p>
     *
     * @param activity The activity that is currently showing the View.
     * @param view The view to take a screenshot of.
     */
    @Keep
    public void shareScreenshot(@NonNull Activity activity, @Nullable View view) {
        shareScreenshot(activity, view, null, null);
    }

    /**
     * This method should be called when you want to share a screenshot from a given view.
     * <p>
     *     It will fall back to standard Android sharing in API versions less than 18 (Android 4.3)
     * </p>
     *
     * @param activity The activity that is currently showing the View.
     * @param view The view to take a screenshot of.
     * @param recordingConfig The {@link RecordingConfig} to use for the screenshot.
     * @param shareConfig The {@link ShareConfig} to use when sharing.
     */
    @Keep
    public void shareScreenshot(@NonNull Activity activity, @Nullable View view, @Nullable RecordingConfig recordingConfig, @Nullable ShareConfig shareConfig) {
        Debugger.instrumentMedium("share-screenshot");
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // nanoTime is monotonic, not wall-clock time; it is only usable for ordering and
                // intervals.
                long timestamp = System.nanoTime();
                final ScreenshotTask task = new ScreenshotTask(this,
                    timestamp, recordingConfig, view, shareConfig, activity
                );
                // The screenshot runs as a task after the current recording stops.
                recordingManager.stopRecordingAsync(task);
            } else { // Fall back to regular sharing for API < 18 (Android 4.3)
                share(activity, shareConfig);
            }
        } catch(RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Start a share to messages.
     * @param activity Activity to present the share sheet for.
     * @see Garlador#shareToMail(Activity)
     */
    @Keep
    public void shareToMessages(@NonNull Activity activity) {
        shareToMessages(activity, null);
    }

    /**
     * Start a share to mail.
     * @param activity Activity to present the share sheet for.
     * @see Garlador#shareToMessages(Activity)
     */
    @Keep
    public void shareToMail(@NonNull Activity activity) {
        shareToMail(activity, null);
    }

    /**
     * Start a share to messages with the given ShareConfig.
     * Any ongoing recording is paused first.
     * @param activity Activity to present the share sheet for.
     * @param config ShareConfig for the share.
     *
     * @see Garlador#shareToMail(Activity, ShareConfig)
     */
    @Keep
    public void shareToMessages(@NonNull Activity activity, @Nullable ShareConfig config) {
        Debugger.instrumentMedium("share");
        try {
            recordingManager.stopWithoutCallback();
            sharingManager.shareToMessages(activity, config, baseUrl);
        } catch(RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Start a share to mail with the given ShareConfig.
     * Any ongoing recording is paused first.
     * @param activity Activity to present the share sheet for.
     * @param config ShareConfig for the share.
     *
     * @see Garlador#shareToMessages(Activity, ShareConfig)
     */
    @Keep
    public void shareToMail(@NonNull Activity activity, @Nullable ShareConfig config) {
        Debugger.instrumentMedium("share");
        try {
            recordingManager.stopWithoutCallback();
            sharingManager.shareToMail(activity, config, baseUrl);
        } catch(RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Get a list of all shares known by the SDK.
     * @param callback The {@link Garlador$ShareCallback} which will be used to get the shares.
     */
    @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
    @Keep
    public @NonNull List<Share> getShares(@Nullable Garlador$ShareCallback callback) {
        return getShares(callback, null);
    }

    /**
     * Get a list of shares matching the input {@link Garlador$ShareFilter}
     * @param filter The optional filter which is used to determine which shares should be returned.
     *                Setting this to null will return all shares known by the SDK.
     * @param callback The {@link Garlador$ShareCallback} which will be used to get matching shares.
     */
    @Keep
    public @NonNull List<Share> getShares(@Nullable Garlador$ShareCallback callback, @Nullable Garlador$ShareFilter filter) {
        Debugger.instrumentMedium("shares-get");
        try {
            // A main-thread handler is stored in ShareCallback.handlerHolder only when a callback
            // is supplied.
            if(callback != null) {
                Garlador$ShareCallback.handlerHolder.set(FileUtils.createMainHandler("ShareCallback"));
            }
            return sharingManager.getShares(callback, filter);
        } catch(RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
        //noinspection ConstantConditions
        return Collections.emptyList();
    }

    /**
     * Delete the shares matching the filter.
     * @param filter The filter used to identify the shares to delete.
     */
    @SuppressWarnings("unused")
    @Keep
    public void deleteShares(@NonNull Garlador$ShareFilter filter) {
        Debugger.instrumentMedium("shares-delete");
        try {
            sharingManager.removeShares(filter);
        } catch(RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Tells Garlador to reset the user identity the next time Garlador is started.
     */
    @SuppressWarnings("unused")
    @Keep
    public static void resetIdentity() {
        Garlador.resetPending = true;
    }

    @NonNull
    Context getContext() {
        return appContext;
    }

    /**
     * Gets the instance of the Garlador SDK.
     * @return The instance of the Garlador SDK. Will return {@code null} if not initialized,
     * which can happen if the method is called before {@link Garlador#start(Context, String)}
     */
    @Keep
    @Nullable
    public static Garlador getInstance() {
        return instance;
    }

    /**
     * Set the listener which will be notified when a user ID is known.
     * @param listener The listener to be notified.
     */
    @Keep
    public void setOnUserIdReceivedListener(@NonNull Garlador$OnUserIdReceivedListener listener) {
        Debugger.instrumentMedium("get-user-id");
        try {
            linkEventHandler.setUserIdListener(listener);
        } catch(RuntimeException e) {
            Debugger.reportThrowable(e);
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Enables or disables debug mode.
     * @param debug Whether or not debug mode should be enabled in the current environment.
     */
    @SuppressWarnings("unused")
    @Keep
    public static void setDebug(boolean debug) {
        Debugger.setEnabled(debug);
    }

    /**
     * Submits the collected debug data.
     */
    @Keep
    public static void submitDebugData(@Nullable String email) {
        Debugger.submitDebugText(email);
    }

    /**
     * Binds the Garlador capture thread to the current OpenGL thread.
     * @see Garlador$CaptureMethod
     */
    @Keep
    public static void initRenderThread() {
        // Acts on the process-wide bridge, which may be the non-native fallback.
        JNI.getBridge().initRenderThread();
    }

    /**
     * Notify the capture thread that there is an updated OpenGL texture ready for capture.
     */
    @Keep
    public static void notifyRenderComplete() {
        JNI.getBridge().notifyRenderComplete();
    }
}
