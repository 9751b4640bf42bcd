package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.Date;

/**
 * Process-wide holder of the SDK's components. The first getInstance(Context) or forContext call
 * builds it; getInstance() then hands out the same one. Each component is built on first use and
 * kept, so every caller shares it.
 */
class ComponentFactory {
    /**
     * Marked volatile, so the unlocked first check in getInstance never sees a half-built factory,
     * and getInstance() sees it once built.
     */
    private static volatile ComponentFactory instance;

    private final Context context;
    private SharedPreferences preferences;
    private Gson gson;
    private ReferralCodeProvider referralCodeProvider;
    private RecordingFactory recordingFactory;
    private RecordingStore recordingStore;
    private EventTracker eventTracker;
    private Analytics analytics;
    private SharingManager sharingManager;
    private ApiClient apiClient;
    private CachedActivityManager activityRanker;
    private ShareEventReporter shareEventReporter;
    private BitmapDecoder bitmapDecoder;

    private ComponentFactory(@NonNull Context context) {
        // The application context is kept, so no Activity is held for the process lifetime.
        this.context = context.getApplicationContext();
    }

    /**
     * Returns the factory, or null before any call with a Context has built it.
     */
    static ComponentFactory getInstance() {
        return instance;
    }

    @NonNull
    static ComponentFactory getInstance(@NonNull Context context) {
        // Double-checked: the lock is taken only while no factory exists. A later call's Context
        // is ignored, and the first one's application context stays.
        if (instance == null) {
            synchronized (ComponentFactory.class) {
                if (instance == null) {
                    instance = new ComponentFactory(context);
                }
            }
        }
        return instance;
    }

    @NonNull
    static ComponentFactory forContext(@NonNull Context context) {
        // Returns the same process-wide factory as getInstance(Context).
        return getInstance(context);
    }

    /**
     * The file name contains "garlador", which the debug payload counts in its storage size.
     */
    @NonNull
    synchronized SharedPreferences getPreferences() {
        // Each lazy field is guarded by this object's lock, so it is built once even when threads
        // race for it.
        if (preferences == null) {
            preferences = context.getSharedPreferences("garlador", Context.MODE_PRIVATE);
        }
        return preferences;
    }

    /**
     * One Gson with the SDK's own adapters, shared by every reader and writer of its JSON.
     */
    @NonNull
    synchronized Gson getGson() {
        if (gson == null) {
            // Adapters must be registered before create(), because the built Gson can't change.
            // BoundedQueue uses a hierarchy adapter so its subclasses are covered too, while the
            // other types match exactly.
            gson = new GsonBuilder()
                    .registerTypeAdapter(Share.class, new ShareSerializer())
                    .registerTypeAdapter(Recording.class, new RecordingSerializer())
                    .registerTypeAdapter(BaseOverflowStrategy.class, new OverflowStrategyAdapter(context))
                    .registerTypeHierarchyAdapter(BoundedQueue.class, new RingBufferSerializer())
                    .registerTypeAdapterFactory(new UriTypeAdapterFactory())
                    .registerTypeAdapter(Date.class, new DateTypeAdapter())
                    .registerTypeAdapter(NotificationEvent.class, new NotificationEvent.Deserializer())
                    .registerTypeAdapter(FrameOverlay.class, new FrameOverlay.Deserializer())
                    .create();
        }
        return gson;
    }

    @NonNull
    synchronized ReferralCodeProvider getReferralCodeProvider() {
        if (referralCodeProvider == null) {
            referralCodeProvider = new ReferralCodeProvider();
        }
        return referralCodeProvider;
    }

    @NonNull
    synchronized RecordingFactory getRecordingFactory() {
        if (recordingFactory == null) {
            recordingFactory = new RecordingFactory(context);
        }
        return recordingFactory;
    }

    @NonNull
    synchronized RecordingStore getRecordingStore() {
        if (recordingStore == null) {
            recordingStore = new RecordingStore(context);
        }
        return recordingStore;
    }

    @NonNull
    synchronized EventTracker getEventTracker() {
        if (eventTracker == null) {
            // The tracker gets the factory itself and reads the API client from it on every
            // upload, so it can be built before createApiClient runs.
            eventTracker = new EventTracker(this);
        }
        return eventTracker;
    }

    @NonNull
    synchronized Analytics getAnalytics() {
        if (analytics == null) {
            analytics = new SessionIdGenerator();
        }
        return analytics;
    }

    /**
     * Needs the API client, so createApiClient must have run first.
     */
    @NonNull
    synchronized SharingManager getSharingManager() {
        if (sharingManager == null) {
            sharingManager = new SharingManager(context);
        }
        return sharingManager;
    }

    /**
     * The API client made by createApiClient, or null before it.
     */
    @Nullable
    synchronized ApiClient getApiClient() {
        // Not built lazily, since it needs the key and URLs that only createApiClient receives.
        return apiClient;
    }

    @NonNull
    synchronized CachedActivityManager getActivityRanker() {
        if (activityRanker == null) {
            activityRanker = CachedActivityManager.create(context);
        }
        return activityRanker;
    }

    /**
     * Built on first use, since its constructor reads the sharing manager.
     */
    @NonNull
    synchronized ShareEventReporter getShareEventReporter() {
        if (shareEventReporter == null) {
            shareEventReporter = new ShareEventReporter();
        }
        return shareEventReporter;
    }

    @NonNull
    synchronized BitmapDecoder getBitmapDecoder() {
        if (bitmapDecoder == null) {
            bitmapDecoder = new BitmapDecoder();
        }
        return bitmapDecoder;
    }

    /**
     * Builds the API client, with its response cache in the app's cache dir, and hands it the
     * event tracker, which hears which events were sent.
     */
    @NonNull
    synchronized ApiClient createApiClient(@NonNull ApiKey apiKey,
                                               @NonNull AppInfo appInfo,
                                               @NonNull String apiUrl,
                                               @NonNull String packageName,
                                               @NonNull String versionName,
                                               @Nullable String wrapperName,
                                               @Nullable String wrapperVersion) {
        // The system may clear the app's cache dir when storage runs low, so this cache can vanish
        // between runs.
        File cacheDir = new File(context.getCacheDir(), "garlador-http");
        // Each call replaces the client. Later getApiClient calls return the new one, while
        // holders of the old one keep it.
        apiClient = new ApiClient(apiKey, appInfo, apiUrl, packageName, versionName,
                wrapperName, wrapperVersion, cacheDir);
        apiClient.setEventListener(getEventTracker());
        return apiClient;
    }

    @NonNull
    SessionController createSessionController(@NonNull Context context, @NonNull Uri uri) {
        // Not kept: every call makes a new controller with the given context, not the application
        // context.
        return new SessionController(context, uri);
    }

    /**
     * Builds the recording and sharing components; the sharing manager registers itself with the
     * API client.
     */
    synchronized void initialize() {
        // Order matters. The sharing manager needs the API client, so createApiClient must run
        // before this.
        getRecordingFactory();
        getSharingManager();
    }
}
