/*
 * Turns calls from the rest of the package into HTTP requests against baseUrl and queues each
 * request as a task on a single handler, stamped with System.nanoTime. Both OkHttp clients share
 * one chain of timing, signing and header interceptors. cachedClient also has a 2 MiB disk cache,
 * and only the share-behavior lookup uses it. That lookup serves cached data first and queues a
 * live fetch only when the data is missing, stale or unreadable. Each listener may be unset, and
 * the notify and handle methods then skip it.
 */
package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Builds the Hawk-signed HTTP clients and queues API tasks on mainHandler; the tasks' notify and
 * handle methods pass results on to the listener fields. Only loadShareBehaviors performs a
 * request on the caller's thread.
 */
class ApiClient implements DataSink {
    /**
     * Sent as the Accept header on every request and used as the content type of every JSON body
     * posted here.
     */
    private static final MediaType JSON_MEDIA_TYPE =
        MediaType.parse("application/vnd.garlador.v2+json");
    private static final Type EVENT_LIST_TYPE = new MetadataMap().getType();
    private static final Type SHARE_TYPE = new ShareMapTypeToken().getType();

    final Gson gson = ComponentFactory.getInstance().getGson();

    private final String appId;
    private UploadListener uploadListener;
    ShareListener shareListener;
    private EventsListener eventListener;
    private ShareUpdateListener shareUpdateListener;
    @Nullable
    BehaviorListener behaviorListener;
    @Nullable
    private DeepLinkCallback deepLinkCallback;
    /**
     * Told when a share upload fails for good; optional.
     */
    @Nullable
    volatile FailureHandler failureHandler;

    /**
     * Every task goes through post() to this handler, so tasks run one at a time on its looper
     * thread, in the order they were posted.
     */
    private final Handler mainHandler = FileUtils.createHandler("APIClient");

    final OkHttpClient client;
    final OkHttpClient cachedClient;
    final String baseUrl;
    /**
     * Null until setTimer is called, and updateUploadTimeout and notifyUploadFailed skip
     * scheduling while it is null; volatile so a timer set on one thread is seen by others.
     */
    volatile UploadTimer timer;
    /**
     * Wall-clock ms of the last debug report accepted by onResult; it starts at 0, so the first
     * report is accepted.
     */
    private long lastDebugSubmitAt;

    public ApiClient(@NonNull ApiKey apiKey,
                         AppInfo appInfo,
                         String apiUrl,
                         @NonNull String appName,
                         @NonNull String appVersion,
                         @Nullable String componentName,
                         @Nullable String componentVersion,
                         @NonNull File cacheDir) {
        this.appId = apiKey.getAppIdentifier();
        HawkInterceptorBuilder hawkBuilder = new HawkInterceptorBuilder(apiKey.getKeyId(),
            apiKey.getKey()).setContext(appInfo.getDeviceId());
        for (MediaFormat format : MediaFormat.values()) {
            hawkBuilder.addHashExclusion(format.mimeType);
        }
        // Example: "Garlador/5.0.4 Game/1.2 Android/30 (Model) Engine/3.1". A component version is
        // appended only together with a component name.
        StringBuilder userAgentBuilder =
            new StringBuilder().append("Garlador/").append("5.0.4").append(" ")
                .append(appName)
                .append("/")
                .append(appVersion)
                .append(" Android/")
                .append(Build.VERSION.SDK_INT)
                .append(" (")
                .append(Build.MODEL)
                .append(")");
        if (componentName != null) {
            userAgentBuilder.append(" ").append(componentName);
            if (componentVersion != null) {
                userAgentBuilder.append("/").append(componentVersion);
            }
        }
        HeadersInterceptor headers = new HeaderBuilder().add("Accept", JSON_MEDIA_TYPE.toString())
            .add("User-Agent", userAgentBuilder.toString())
            .build();

        RequestTimingListener timingListener = new RequestTimingListener();
        // Application interceptors run in the order added, so the Hawk interceptor sees each
        // request before the headers interceptor adds Accept and User-Agent; the timing
        // interceptor is a network interceptor and does not run for responses served from the
        // cache.
        client = new OkHttpClient.Builder().addNetworkInterceptor(new RequestTimingInterceptor(timingListener))
            .addInterceptor(hawkBuilder.build())
            .addInterceptor(headers)
            .eventListener(timingListener)
            .build();

        Cache cache = new Cache(cacheDir, 2 * 1024 * 1024);
        // newBuilder keeps the interceptors and event listener and shares the connection pool;
        // only this copy reads and writes the 2,097,152-byte cache in cacheDir.
        cachedClient = client.newBuilder().cache(cache).build();

        this.baseUrl = apiUrl;
    }

    void setTimer(UploadTimer timer) {
        this.timer = timer;
    }

    /**
     * The body is {"data": events}, plus "metrics" when Debugger.debugData() returns a map; a null
     * result leaves that key out.
     */
    void uploadEvents(List<ShareEvent> events, boolean fetchNotifications) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("data", events);

        Map<String, Object> data = Debugger.debugData();
        if (data != null) {
            body.put("metrics", data);
        }

        String eventsDataString = gson.toJson(body, EVENT_LIST_TYPE);

        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.path("events");
        // Only the false case is spelled out; with fetchNotifications true the URL has no query
        // parameter.
        if (!fetchNotifications) {
            builder.appendQueryParameter("includeNotifications", "false");
        }
        Request request = new Request.Builder().url(builder.toString())
            .post(RequestBody.create(JSON_MEDIA_TYPE, eventsDataString))
            .build();

        // nanoTime is monotonic, so the stamp keeps its order even if the wall clock is changed;
        // it marks when the request was built, not when the task runs.
        long logicalTime = System.nanoTime();

        post(new EventsUploadTask(this, logicalTime, request, events));
    }

    /**
     * Cached behaviors reach behaviorListener synchronously inside loadShareBehaviors, and a task
     * is queued only when that returns true. The finally block ends the instrumentation on every
     * path, including the early return.
     */
    void fetchShareBehaviors() {
        long logicalTime;
        Debugger.instrumentMedium("get-share-behaviors");
        try {
            String url = baseUrl + "/apps/" + appId + "/share-behaviors/android";
            if (!loadShareBehaviors(url)) {
                return;
            }
            logicalTime = System.nanoTime();

            post(new ShareBehaviorsTask(this, logicalTime, url));
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Reads only the disk cache and returns true when a live fetch is needed: no cached entry, an
     * unsuccessful response, stale data, unparsable JSON or an I/O error. Stale but parsable data
     * is still handed to behaviorListener, so the listener has data before any live fetch.
     */
    boolean loadShareBehaviors(String url) {
        Response cachedResponse = null;

        // FORCE_CACHE never goes to the network; with no usable entry OkHttp answers with an
        // unsuccessful 504 response, which takes the else branch below.
        Request cachedRequest =
            new Request.Builder().cacheControl(CacheControl.FORCE_CACHE).url(url).build();
        try {
            boolean needsLiveFetch = false;
            ShareBehaviorsResponse behaviors = null;
            try {
                cachedResponse = cachedClient.newCall(cachedRequest).execute();

                if (cachedResponse.isSuccessful()) {
                    CacheControl cacheControl = cachedResponse.cacheControl();

                    // maxAgeSeconds() is -1 without a max-age, giving -1000 ms and so always
                    // stale. Example: max-age=3600 received at time T stays fresh until T +
                    // 3,600,000 ms.
                    long maxAgeMilliseconds = cacheControl.maxAgeSeconds() * 1000L;
                    final long now = System.currentTimeMillis();
                    Debugger.tagInt("maxAge", cacheControl.maxAgeSeconds());
                    Debugger.tagLong("age", (now - cachedResponse.receivedResponseAtMillis()) / 1000);
                    if (now > cachedResponse.receivedResponseAtMillis() + maxAgeMilliseconds) {
                        needsLiveFetch = true;
                    }

                    ResponseBody body = cachedResponse.body();
                    try {
                        // On a JSON error behaviors stays null, so nothing reaches the listener
                        // and a live fetch is forced.
                        behaviors = gson.fromJson(body.string(), ShareBehaviorsResponse.class);
                    } catch (JsonParseException ex) {
                        Debugger.reportThrowable(ex);
                        needsLiveFetch = true;
                    }

                    if (behaviors != null && behaviorListener != null) {
                        Debugger.tagString("cached", needsLiveFetch ? "stale" : "fresh");
                        behaviorListener.setShareBehaviors(behaviors.behaviors);
                    }
                } else {
                    needsLiveFetch = true;
                    Debugger.tagString("cached", "none");
                }
            } catch (IOException e) {
                needsLiveFetch = true;
                Debugger.reportThrowable(e);
            }
            return needsLiveFetch;
        } finally {
            // Null when execute() threw; otherwise the cached response is closed here on every
            // path.
            FileUtils.closeQuietly(cachedResponse);
        }
    }

    /**
     * Every share's pending flag is cleared, even for shares skipped because their referral code
     * has no user id; only codes with a user id are queued, in list order. An empty list, or one
     * with no such codes, queues nothing and never calls the callback.
     */
    void updateShares(@NonNull List<Share> shares, @NonNull Garlador$ShareCallback callback) {
        if (shares.isEmpty()) {
            Debugger.logDebug("No shares given for update, ignoring");
            return;
        }

        Queue<String> referralCodes = new ArrayDeque<String>();
        for (Share share : shares) {
            if (share.getReferralCode().hasUserId()) {
                referralCodes.add(share.getReferralCode().toString());
            }

            share.setUpdatePending(false);
        }

        if (referralCodes.isEmpty()) {
            Debugger.logDebug("No shares with userId known, skipping update");
            return;
        }

        long logicalTime = System.nanoTime();
        Garlador$ShareCallback.handlerHolder.set(FileUtils.createMainHandler("share"));
        post(new ShareUpdateTask(this, logicalTime, referralCodes, callback));
    }

    void uploadMedia(Context context, MediaFormat format, File mediaFile, Share share) {
        if (mediaFile == null || share == null) {
            Debugger.logWarn("Error: Attempted GIF upload, but file or share object was null");
            return;
        }

        // The task gets the copy in the upload directory, not the caller's file; null means the
        // copy failed.
        mediaFile = FileUtils.copyToUploadDir(context, mediaFile);
        if (mediaFile == null) {
            Debugger.logDebug("Failed to copy media for upload, aborting");
            return;
        }

        long logicalTime = System.nanoTime();
        post(new MediaUploadTask(this, logicalTime, share, format, mediaFile));
    }

    void uploadShare(Share share) {
        if (share == null) {
            Debugger.logWarn("Error: Attempted to upload share, but was null");
            return;
        }

        Map<String, Object> body = new HashMap<String, Object>();
        body.put("data", share);

        String shareDataString = gson.toJson(body, SHARE_TYPE);

        Request request = new Request.Builder().url(baseUrl + "/shares")
            .post(RequestBody.create(JSON_MEDIA_TYPE, shareDataString))
            .build();

        long logicalTime = System.nanoTime();

        post(new ShareUploadTask(this, logicalTime, request, share));
    }

    /**
     * Throttled by wall clock to one report per 30,000 ms. Example: a report accepted at 100,000
     * ms blocks a call at 120,000 ms (gap 20,000) and lets one through at 131,000 ms; rejected
     * calls do not move the window.
     */
    @Override
    public void onResult(Map<String, Object> debugData) {
        if (debugData == null) {
            Debugger.logDebug("Ignoring null debug data");
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastDebugSubmitAt < 30000) {
            Debugger.logDebug("Not submitting debug data since it was recently submitted");
            return;
        }

        // Set before the request is queued, so a report whose upload later fails still blocks the
        // next 30 seconds.
        lastDebugSubmitAt = now;

        String dataString = gson.toJson(debugData);

        Request request = new Request.Builder().url(baseUrl + "/issues")
            .post(RequestBody.create(JSON_MEDIA_TYPE, dataString))
            .build();

        long logicalTime = System.nanoTime();
        post(new DebugDataUploadTask(this, logicalTime, request, dataString));
    }

    void setBehaviorListener(@Nullable BehaviorListener behaviorListener) {
        this.behaviorListener = behaviorListener;
    }

    void setShareListener(ShareListener shareListener) {
        this.shareListener = shareListener;
    }

    void setEventListener(EventsListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    public void setShareUpdateListener(ShareUpdateListener listener) {
        this.shareUpdateListener = listener;
    }

    void setDeepLinkCallback(@Nullable DeepLinkCallback deepLinkCallback) {
        this.deepLinkCallback = deepLinkCallback;
    }

    void handleShareUpload(ShareResponse response) {
        String referralCode = response.getId();
        if (referralCode != null && referralCode.length() >= 8 && shareListener != null) {
            // Only the first 8 characters, the user id, are passed on; a shorter id has none.
            shareListener.onReferralCode(referralCode.substring(0, 8));
            Debugger.logDebugFormatted("Got referral code through share upload: %s", referralCode);
        }
    }

    /**
     * The events listener hears of the sent events first, whether or not a timer is set. The next
     * upload is then scheduled in 300,000 ms (5 minutes), or in 10,000 ms (10 seconds) once any
     * event carries a referral code; the loop stops at the first such event.
     */
    void updateUploadTimeout(List<ShareEvent> events) {
        if (eventListener != null) {
            eventListener.onEventsSent(events);
        }
        if (timer != null) {
            long delay = 300000;
            for (ShareEvent event : events) {
                if (event.data.referralCode != null) {
                    delay = 10000;
                    break;
                }
            }
            timer.scheduleIn(delay);
        }
    }

    /**
     * The upload listener hears of the failure before timer.runNow() is called; each step is
     * skipped when its target is null.
     */
    void notifyUploadFailed(File file, Share share) {
        if (uploadListener != null) {
            uploadListener.onUploadFailed(file, share);
        }
        if (timer != null) {
            timer.runNow();
        }
    }

    void notifyShares(List<Share> shares) {
        if (shareUpdateListener != null) {
            shareUpdateListener.onSharesUpdated(shares);
        }
    }

    private void notifyShareCreated(Share share) {
        if (shareUpdateListener != null) {
            shareUpdateListener.onSharesCreated(Collections.singletonList(share));
        }
    }

    void handleUploadResult(UploadResult result) {
        // Without a share listener the whole result is dropped, including the instrumentation
        // rates.
        if (shareListener == null) return;
        // Notification events are dispatched before the referral code is passed on.
        dispatchNotificationEvents(result.notifications);
        if (result.referralCode != null) {
            shareListener.onReferralCode(result.referralCode);
        }

        Debugger.setInstrumentationRate(result.instrumentationRate);
        Debugger.setHfInstrumentationRate(result.hfInstrumentationRate);
        Debugger.setLfInstrumentationRate(result.lfInstrumentationRate);
    }

    /**
     * Calls shareListener without a null check, so callers must make sure it is set, as
     * handleUploadResult does; event types other than the two opened events are ignored.
     */
    final void dispatchNotificationEvents(@Nullable List<NotificationEvent> events) {
        if (events == null || events.isEmpty()) return;

        for (NotificationEvent event : events) {
            if (event instanceof SentShareOpenedEvent) {
                shareListener.onSentShareOpened((SentShareOpenedEvent) event);
            } else if (event instanceof ReceivedShareOpenedEvent) {
                shareListener.onReceivedShareOpened((ReceivedShareOpenedEvent) event);
            }
        }
    }

    /**
     * The link goes to the SDK instance as a deep link; without a callback it is dropped.
     */
    void handleDeepLink(@Nullable String deepLink) {
        if (deepLink != null && deepLinkCallback != null) {
            deepLinkCallback.onDeepLink(Uri.parse(deepLink));
        }
    }

    void post(Runnable task) {
        mainHandler.post(task);
    }

    /**
     * Hears of a share upload that failed and is not sent again by the upload task.
     */
    interface FailureHandler {
        void onFailure();
    }
}
