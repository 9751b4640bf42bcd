/*
 * Builds share chooser intents, keeps a local record of shares and handles the API client's
 * upload, update and behavior callbacks. share() takes a static in-progress flag with a two-second
 * window, tags debug data and posts a ShareTask to a dedicated handler thread. createShareIntent
 * creates the Share, starts media encoders or writes a fallback image, uploads and saves the
 * share, and then builds the chooser through queryTargetIntents, pickUri and buildSendIntent.
 * Server-sent behavior maps are guarded by behaviorLock and fall back to BehaviorDefaults when
 * they are missing. Shares are stored as a set of JSON strings in SharedPreferences, and failed
 * media uploads are parked in a retry directory for retryMediaUploads.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CyclicBarrier;

class SharingManager implements ShareTargetListener, UploadListener, ShareUpdateListener, BehaviorListener {

  /**
   * Substrings matched against package names by matchesAny; queryTargetIntents also compares this
   * exact array by reference to tag the "mail" channel.
   */
  private static final String[] mailPackages = new String[]{"mail", ".gm", "outlook", "k9"};

  /**
   * Substrings for messaging apps, passed by shareToMessages; the array's identity is what marks
   * the "messages" channel in queryTargetIntents.
   */
  private static final String[] messagePackages =
              new String[]{"messaging", "message", "mms", "sms", "text", "conversations",
                      "com.calea.echo"};

  // Components
  private final Context context;
  private final RecordingFactory recordingFactory;
  private final Gson shareJson;
  final ApiClient apiClient;
  final Analytics analytics;
  final EventTracker eventTracker;
  final ReferralCodeProvider referralCodeProvider;
  private final SharedPreferences prefs;
  /**
   * Handler on the "ShareThread" thread; post() and share() queue work here, so share() returns
   * before the chooser is built.
   */
  final Handler handler;
  /**
   * The share-result reporter; Garlador hands it over through setShareCallbackAdapter, since it is
   * built after this manager.
   */
  volatile ShareEventReporter shareVerifier;

  // State variables, synchronized on SharingManager.class
  private static boolean shareInProgress = false;
  /**
   * Elapsed-realtime value of the last accepted share. Together with shareWindowMs, it lets a new
   * share through once 2000 ms have passed, even if the in-progress flag was never cleared.
   */
  private static long lastShareTimeMs = 0;
  private static long shareWindowMs = 2000;

  // Synchronized on behaviorLock
  private final Object behaviorLock = new Object();
  /**
   * Behavior maps from the server, all written together by setShareBehaviors. A null or empty map
   * makes pickBehaviors fall back to the matching BehaviorDefaults map.
   */
  @Nullable private Map<String, Integer> linkImageBehaviors;
  @Nullable private Map<String, Integer> linkGifBehaviors;
  @Nullable private Map<String, Integer> mediaImageBehaviors;
  @Nullable private Map<String, Integer> mediaGifBehaviors;

  /**
   * Ranks and filters candidate share activities. It also grants URI permissions for the simple
   * chooser, records frecency in onShared and is refreshed by throttledCleanup.
   */
  private CachedActivityManager activityRanker;
  /**
   * Time stamp of last completed maintenance run.
   * See throttledCleanup.
   */
  private long lastMaintenanceMs = 0;

  // Volatile values
  private volatile ShareConfig shareConfig = new ShareConfig();
  /**
   * Defaults to true on Android 10 and above, and the server may change it through
   * setSimpleSharing. The simple chooser is used only when this is set and there are more than 3
   * targets, or when there are no targets at all.
   */
  private volatile boolean simpleSharing = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
  /**
   * Not volatile; onShared stores the selected activity key here, not a Share's own id.
   */
  private String shareId;

  /**
   * Takes every collaborator from the ComponentFactory singleton and registers this instance as
   * the API client's share update, upload and behavior listener. It then schedules
   * ShareStartRunnable 2000 ms later on the share thread.
   */
  public SharingManager(Context context) {
    this.context = context;
    ComponentFactory factory = ComponentFactory.getInstance();
    this.shareJson = factory.getGson();
    this.referralCodeProvider = factory.getReferralCodeProvider();
    this.recordingFactory = factory.getRecordingFactory();
    this.apiClient = factory.getApiClient();
    this.analytics = factory.getAnalytics();
    apiClient.setShareUpdateListener(this);
    apiClient.setUploadListener(this);
    this.eventTracker = factory.getEventTracker();
    prefs = ComponentFactory.getInstance().getPreferences();

    this.handler = FileUtils.createHandler("ShareThread");

    this.activityRanker = factory.getActivityRanker();
    apiClient.setBehaviorListener(this);

    handler.postDelayed(new ShareStartRunnable(this), 2_000);
  }

  /**
   * A null config is replaced with a fresh default, so getShareConfig never returns null.
   */
  void setShareConfig(@Nullable ShareConfig shareConfig) {
    if (shareConfig == null) {
      this.shareConfig = new ShareConfig();
    } else {
      this.shareConfig = shareConfig;
    }
  }

  void setShareCallbackAdapter(@NonNull ShareCallbackAdapter adapter) {
    this.shareVerifier = adapter.getShareVerifier();
  }

  @NonNull
  ShareConfig getShareConfig() {
    return shareConfig;
  }

  @Nullable
  String getShareId() {
    return shareId;
  }

  void setShareId(@Nullable String shareId) {
    this.shareId = shareId;
  }

  /**
   * All share-thread work funnels through this handler, so tasks posted here run one after
   * another.
   */
  void post(Runnable r) {
    handler.post(r);
  }

  /**
   * Starts a share unless another one is already in progress.
   * Also updates the variables keeping track of previous share attempts.
   */
  public void share(@NonNull Activity activity, @Nullable ShareConfig shareConfig,
                    @NonNull Uri baseUrl, @Nullable String[] targetPackages,
                    @Nullable Bundle intentExtras) {
    // Locks on the class because the flags are static and shared by every instance. Example: an
    // accepted share at t=10000 ms blocks a call at t=11500 ms (elapsed 1500 < 2000), but a call
    // at t=12500 ms is accepted and resets lastShareTimeMs.
    synchronized (SharingManager.class) {
      long now = SystemClock.elapsedRealtime();
      long elapsed = now - lastShareTimeMs;
      if (shareInProgress && elapsed < shareWindowMs) {
        Debugger.logDebug("Share already in progress, aborting");
        return;
      } else {
        shareInProgress = true;
        lastShareTimeMs = now;
      }
    }
    // The start time is kept both locally for ShareTask and in ShareActivity's static field.
    long startNanos = ShareActivity.shareStartNanos = System.nanoTime();

    // The per-call config is merged over the manager-wide one, and the result is what every later
    // step uses.
    final ImmutableShareConfig config = this.shareConfig.mergeWith(shareConfig);
    Debugger.tagObject("shareConfig", config);

    // Tag the host and path of the base URL.
    Debugger.tagString("baseUrl", baseUrl.getHost() + baseUrl.getPath());

    // Tag locale for debuggability.
    final Locale locale = Locale.getDefault();
    Debugger.tagString("locale_country", locale.getCountry());
    Debugger.tagString("locale_language", locale.getLanguage());
    // Locale.getScript exists only from API 21, so older devices skip this tag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Debugger.tagString("locale_script", locale.getScript());
    }

    // The chooser intent is built off the caller's thread; the in-progress flag stays set until
    // clearShareInProgress or finishShareInProgress runs.
    post(new ShareTask(this, startNanos, config, baseUrl, targetPackages, intentExtras, activity));
  }

  /**
   * Clears the flag without reporting anything, unlike finishShareInProgress.
   */
  static void clearShareInProgress() {
    synchronized (SharingManager.class) {
      shareInProgress = false;
    }
  }

  /**
   * Clears the in-progress flag and tells whether it was set, so that a share's result is reported
   * once, by whichever of the chooser result and the completion check comes first.
   */
  static boolean finishShareInProgress() {
    synchronized (SharingManager.class) {
      boolean wasInProgress = shareInProgress;
      shareInProgress = false;
      return wasInProgress;
    }
  }

  /**
   * Called by ShareActivity with the chooser's result.
   */
  void onShareFinished(boolean didShare, @Nullable String shareId) {
    // Only the first of the chooser result and the completion check sees true here, so the
    // verifier reports each share once.
    if (finishShareInProgress()) {
      shareVerifier.report(didShare, shareId);
    }
  }

  /**
   * Produces the intent that launches ShareActivity, carrying the real chooser intent and the
   * share id as extras. Along the way it generates a referral code, starts encoding or writes a
   * fallback image, uploads the share and saves it locally.
   */
  @NonNull
  Intent createShareIntent(@NonNull ImmutableShareConfig config, @NonNull Uri baseUrl,
                           @Nullable String[] targetIntentPatterns, @Nullable Bundle intentExtras) {
    // Get the user's referral code, with a new share id for this share.
    ReferralCode referralCode = referralCodeProvider.generateReferralCode();
    Debugger.tagBoolean("hasUserId", referralCode.hasUserId());

    // Create the share.
    Share share = config.createShare(referralCode);
    share.setBaseUrl(baseUrl);
    RecordingConfig cfg = new RecordingConfig().id(config.getRecordingId());
    // The recording is looked up, or created, by the recording id from the merged config.
    Recording media = recordingFactory.getOrCreateRecording(cfg);

    String mediaName = media.getTempName();
    if (mediaName == null) {
      media.setTempName(null);
    }
    // The share's media id is the recording's temp name, which the media file names below also
    // use.
    share.setMediaId(media.getTempName());
    Uri shareUrl = getShareUri(baseUrl, share);

    // Stays null for zero or one encoder, so a single encoder runs without a barrier. Example: 3
    // encoders get one CyclicBarrier with 3 parties.
    CyclicBarrier encodeLatch = null;
    Debugger.tagString("media", "no-source");

    File fallbackImage = null;
    // Unsupported media marks the share as a fallback and writes a fallback image instead of
    // encoding; pickUri then returns null for every target.
    boolean isFallback = !media.isSupported();
    if (isFallback) {
      share.markFallback();
      long start = System.nanoTime();
      fallbackImage = FileUtils.getFallbackImageFile(context, config);
      Debugger.recordElapsedMs("writeFallbackMs", start);
    } else {
      // Single-frame media is encoded by the PNG encoder alone, with no barrier.
      if (media.isSingleFrame()) {
        runEncoder(MediaEncoder.ensurePngEncoder(), media, config, share, null);
      } else {
        // Several encoders might be available. If so, a CyclicBarrier sized to the number
        // of encoders is shared between them.
        List<MediaEncoder> encoders = MediaEncoder.createEncoders(context);
        if (encoders.size() > 1) {
          encodeLatch = new CyclicBarrier(encoders.size());
        }
        for (MediaEncoder encoder : encoders) {
          runEncoder(encoder, media, config, share, encodeLatch);
        }
      }
      Debugger.tagString("media", "encode");
    }

    final String message = config.getMessage();
    // The share is saved locally right after the upload call, so retryUnsentShares can resend it
    // until an onSharesCreated or onSharesUpdated callback marks it submitted.
    apiClient.uploadShare(share);
    saveShare(share);

    // The cached share behaviors reach setShareBehaviors before the targets are built; a stale
    // or missing cache is fetched for later shares.
    apiClient.fetchShareBehaviors();

    // The plain text is the message and the URL on separate lines; the HTML form adds a link whose
    // text has the scheme removed.
    String str = shareUrl.toString();
    Intent sendIntent = createChooserIntent(media,
            joinLines(message, str),
            buildHtmlText(message, str),
            share.getShareId(), config, fallbackImage, targetIntentPatterns, intentExtras);

    // The chooser is launched by ShareActivity rather than by the caller, so ShareActivity can
    // report the result through onShareFinished.
    Intent intent = new Intent(context, ShareActivity.class);
    intent.putExtra("EXTRA_SHARE_INTENT", sendIntent);
    intent.putExtra("EXTRA_SHARE_ID", share.getShareId());
    return intent;
  }

  void shareToMessages(@NonNull Activity activity, @Nullable ShareConfig config,
                       @NonNull Uri baseUrl) {
    share(activity, config, baseUrl, messagePackages, null);
  }

  void shareToMail(@NonNull Activity activity, @Nullable ShareConfig config, @NonNull Uri baseUrl) {
    share(activity, config, baseUrl, mailPackages, null);
  }

  /**
   * Keeps only the host and path of the base URL; Share.buildShareUrl builds the rest.
   */
  private Uri getShareUri(@NonNull Uri baseUrl, @NonNull Share share) {
    return share.buildShareUrl(baseUrl.getHost(), baseUrl.getPath());
  }

  private Intent createChooserIntent(@NonNull Recording media, @NonNull String message,
                                     @NonNull String htmlMessage, @NonNull String shareId,
                                     @NonNull ImmutableShareConfig config,
                                     @Nullable File fallbackImage,
                                     @Nullable String[] targetIntentPatterns,
                                     @Nullable Bundle intentExtras) {
    List<LabeledIntent> targetIntents =
              queryTargetIntents(media, message, htmlMessage, fallbackImage, targetIntentPatterns,
                                 intentExtras, config.getStrategy());

    // With 3 or fewer targets, the custom chooser is used even when simple sharing is on.
    boolean simple = simpleSharing && targetIntents.size() > 3;

    if (targetIntents.isEmpty()) {
      Debugger.logWarn("Unable to create Garlador chooser intent (no intents " +
                                 "found to handle media), defaulting to standard system chooser " +
                                 "intent for GIFs only.");
      simple = true;
    }
    Debugger.tagInt("activityCount", targetIntents.size());
    Debugger.tagBoolean("simple_sharing", simple);

    Intent sendIntent = null;
    if (simple) {
      // Behavior 4 makes pickUri return the fallback image if there is one. Otherwise it returns
      // null when the media is unsupported, the PNG for single-frame media, and else the GIF. MP4
      // is never chosen because its URI is null.
      Uri uri = pickUri(4, getFileUri(fallbackImage), media,
                        getFileUri(MediaFormat.PNG.getFile(context, media.getRecordingId(),
                                                           media.getTempName())),
                        getFileUri(MediaFormat.GIF.getFile(context, media.getRecordingId(),
                                                           media.getTempName())), null);
      sendIntent = buildSendIntent(uri, message, htmlMessage, null, null);
      activityRanker.grantPermissions(uri, sendIntent);
      sendIntent = createChooser(sendIntent, config.getModalTitle(), shareId);
    } else {
      // The last intent is the chooser's target, all others are initial intents.
      LabeledIntent[] initialIntents = new LabeledIntent[targetIntents.size() - 1];
      int i = 0;
      for (Iterator<LabeledIntent> it = targetIntents.iterator(); it.hasNext(); ) {
        LabeledIntent intent = it.next();
        if (!it.hasNext()) {
          sendIntent = intent; // last item
          break;
        } else {
          initialIntents[i++] = intent;
        }
      }
      sendIntent = createChooser(sendIntent, config.getModalTitle(), shareId);
      sendIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
    }

    return sendIntent;
  }

  /**
   * Below API 22 the chooser cannot report the selected target, so no callback broadcast is
   * attached.
   */
  private Intent createChooser(Intent intent, String title, String shareId) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
      return Intent.createChooser(intent, title);
    } else {
      // The broadcast carries the share ID and the original intent so the receiver can record
      // which target was picked. Each share updates them, and the chooser fills in the chosen
      // component, so from API 31 the PendingIntent is mutable and bound to this app.
      Intent callbackIntent = new Intent(
              "co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
      callbackIntent.setPackage(context.getPackageName());
      callbackIntent.putExtra("EXTRA_SHARE_ID", shareId);
      callbackIntent.putExtra("co.garlador.garlador.SharingManager.ORIGINAL_INTENT", intent);
      // Request code 0 with a fixed action means each share reuses one PendingIntent;
      // FLAG_UPDATE_CURRENT replaces its extras with the latest share's values.
      PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
      return Intent.createChooser(intent, title,
                                  pendingIntent.getIntentSender());
    }
  }

  /**
   * Builds one LabeledIntent per ranked activity whose package matches the patterns, choosing the
   * media URI from that activity's behavior bits. If patterns were given but nothing matched, it
   * retries once without patterns.
   */
  private List<LabeledIntent> queryTargetIntents(
          @NonNull Recording media, @NonNull String message, @NonNull String htmlMessage,
          @Nullable File fallbackImage, @Nullable String[] targetIntentPatterns,
          @Nullable Bundle intentExtras, @NonNull SharingStrategy strategy) {

    Map<String, Integer> behaviors = getBehaviorMap(strategy, media);

    // MP4 is preferred only for multi-frame media on devices that support MP4, which is the same
    // test getBehaviorMap uses.
    List<CachedActivity> activities =
              activityRanker.filterActivities(
                      media.isMultiFrame() && MediaFormat.MP4.isSupported(context), behaviors);
    Debugger.tagInt("activities", activities.size());

    List<LabeledIntent> intents = new ArrayList<>(activities.size());

    String recordingId = media.getRecordingId();
    String mediaName = media.getTempName();
    Uri pngUri = getFileUri(MediaFormat.PNG.getFile(context, recordingId, mediaName));
    Uri gifUri = getFileUri(MediaFormat.GIF.getFile(context, recordingId, mediaName));
    @Nullable
    Uri mpeg4Uri = null;
    // Without MP4 support mpeg4Uri stays null, so pickUri can never pick MP4.
    if (MediaFormat.MP4.isSupported(context)) {
      mpeg4Uri = getFileUri(MediaFormat.MP4.getFile(context, recordingId, mediaName));
    }
    Uri defaultUri = getFileUri(fallbackImage);

    for (CachedActivity activity : activities) {
      String packageName = activity.getPackageName();
      if (!matchesAny(targetIntentPatterns, packageName)) {
        continue;
      }

      // The score is used as a bitmask: bit 1 adds FLAG_ACTIVITY_NEW_TASK here, and bits 2, 4 and
      // 8 steer pickUri.
      int behavior = activity.getScore();
      Uri uri = pickUri(behavior, defaultUri, media, pngUri, gifUri, mpeg4Uri);

      Intent intent = buildSendIntent(uri, message, htmlMessage, intentExtras, packageName);
      intent.setComponent(new ComponentName(packageName, activity.getActivityName()));

      if ((behavior & 1) != 0) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }

      intents.add(new LabeledIntent(intent, packageName, activity.getLabel(),
                                    activity.getIcon()));
    }

    if (targetIntentPatterns != null) {
      if (intents.isEmpty()) {
        Debugger.logWarn("Unable to get targeted intents, defaulting to regular share");
        // The retry passes null patterns, which match every package and skip this block, so
        // recursion happens at most once. If it is still empty, createChooserIntent falls back to
        // the simple chooser.
        return queryTargetIntents(media, message, htmlMessage, fallbackImage, null,
                                  intentExtras, strategy);
      } else if (targetIntentPatterns == mailPackages) {
        Debugger.tagString("targetChannel", "mail");
      } else if (targetIntentPatterns == messagePackages) {
        Debugger.tagString("targetChannel", "messages");
      }
    }

    return intents;
  }

  @NonNull
  private Map<String, Integer> getBehaviorMap(@NonNull SharingStrategy strategy,
                                              @NonNull Recording media) {
    boolean isVideo = media.isMultiFrame() && MediaFormat.MP4.isSupported(context);
    // Reading under behaviorLock pairs with the single locked write in setShareBehaviors, so each
    // read sees fields from one update.
    synchronized (behaviorLock) {
      if (strategy == SharingStrategy.LINK) {
        if (isVideo) {
          Debugger.tagString("behavior", "link-gif");
          return getLinkGifBehaviors();
        } else {
          Debugger.tagString("behavior", "link-image");
          return getLinkImageBehaviors();
        }
      } else {
        if (isVideo) {
          Debugger.tagString("behavior", "media-gif");
          return getMediaGifBehaviors();
        } else {
          Debugger.tagString("behavior", "media-image");
          return getMediaImageBehaviors();
        }
      }
    }
  }

  // These getters are only called with the behaviorLock
  @NonNull
  private Map<String, Integer> getLinkGifBehaviors() {
    return pickBehaviors(linkGifBehaviors, BehaviorDefaults.linkGifDefaults);
  }

  @NonNull
  private Map<String, Integer> getLinkImageBehaviors() {
    return pickBehaviors(linkImageBehaviors, BehaviorDefaults.linkImageDefaults);
  }

  @NonNull
  private Map<String, Integer> getMediaGifBehaviors() {
    return pickBehaviors(mediaGifBehaviors, BehaviorDefaults.mediaGifDefaults);
  }

  @NonNull
  private Map<String, Integer> getMediaImageBehaviors() {
    return pickBehaviors(mediaImageBehaviors, BehaviorDefaults.mediaImageDefaults);
  }

  /**
   * Falls back to the local defaults when the server sent no map for this type, or an empty one,
   * and records that with the localStrategy tag.
   */
  @NonNull
  private Map<String, Integer> pickBehaviors(@Nullable Map<String, Integer> serverBehaviors,
                                             @NonNull Map<String, Integer> defaults) {
    if (serverBehaviors == null || serverBehaviors.isEmpty()) {
      Debugger.tagBoolean("localStrategy", true);
      return defaults;
    } else {
      return serverBehaviors;
    }
  }

  /**
   * Null patterns mean no filtering; an empty array matches nothing. Matching uses substrings, so
   * "mail" matches any package containing it.
   */
  private static boolean matchesAny(@Nullable String[] patterns,
                                    @NonNull String activityName) {
    if (patterns == null) {
      return true;
    } else {
      for (String pattern : patterns) {
        if (activityName.contains(pattern)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Picks the media URI from the behavior bits, where null means a text-only share. Example:
   * behavior 8 with multi-frame media and both GIF and MP4 URIs skips the bit-4 branches and
   * returns MP4; behavior 0 returns the GIF; behavior 2 returns null.
   */
  private static Uri pickUri(int behavior, @Nullable Uri defaultUri,
                             @NonNull Recording media,
                             @Nullable Uri pngUri,
                             @Nullable Uri gifUri,
                             @Nullable Uri mpeg4Uri) {
    boolean mediaEnabled = media.isSupported();

    // Load a default share image if enabled
    if (defaultUri != null && (behavior & 4) != 0) {
      return defaultUri;
    }

    // Unsupported media or bit 2 means no attachment, and buildSendIntent then sends text/plain.
    if (!mediaEnabled || (behavior & 2) != 0) {
      return null;
    }

    if (media.isSingleFrame() && (behavior & 4) != 0) {
      return pngUri;
    } else if (gifUri != null && (behavior & 4) != 0) {
      return gifUri;
    } else if (mpeg4Uri != null && (behavior & 8) != 0) {
      return mpeg4Uri;
    }

    // Otherwise fall back to the GIF
    return gifUri;
  }

  @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  private void runEncoder(@NonNull MediaEncoder encoder, @NonNull Recording media,
                          @NonNull ImmutableShareConfig shareCfg, @NonNull Share share,
                          @Nullable CyclicBarrier barrier) {
    // Every encoder of one share receives the same barrier instance.
    encoder.encodeAndShare(context, media, shareCfg, share, apiClient, barrier);
  }

  /**
   * Returns null for a null file. It also returns null, after logging, when no file provider is
   * registered under the expected authority, and that target then gets a text-only intent.
   */
  @Nullable
  Uri getFileUri(@Nullable File file) {
    if (file == null) {
      return null;
    }

    Uri uri = null;
    String authority = getFileProviderAuthority();
    try {
      uri = GarladorFileProvider.getUriForFile(context, authority, file);
    } catch (NullPointerException e) {
      Debugger.logWarn("Application is misconfigured, there's no file provider declared " +
                                 "with the expected authority '%s'. If using Unity, make sure the " +
                                 "AndroidManifest.xml is updated by clicking \"Save changes\" " +
                                 "in the Garlador configuration.", authority);
      Debugger.tagString("error", "missing-authority");
    }
    return uri;
  }

  private static String joinLines(String a, String b) {
    return a + "\n" + b;
  }

  private static String buildHtmlText(String message, String shareUrl) {
    return message + "<br />" +
                   "<a href=\"" + shareUrl + "\">" + shareUrl.replaceFirst("[a-z]+://", "") + "</a>";
  }

  /**
   * A null package becomes "" so the YouTube check below can call equals safely. With a URI, the
   * MIME type comes from the content resolver and read access is granted.
   */
  @NonNull
  private Intent buildSendIntent(@Nullable Uri mediaUri, String message, String htmlMessage,
                                 @Nullable Bundle intentExtras, @Nullable String packageName) {
    Intent sendIntent = new Intent();
    if (packageName == null) {
      packageName = "";
    }
    sendIntent.setAction(Intent.ACTION_SEND);
    if (mediaUri == null) {
      sendIntent.setType("text/plain");
    } else {
      String mime = context.getContentResolver().getType(mediaUri);
      sendIntent.setType(mime);

      sendIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);

      // Besides the intent flag, read access is granted explicitly to the target package
      // and to the "android" system package.
      sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      context.grantUriPermission(packageName, mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      context.grantUriPermission("android", mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    // Special handling of the YouTube package: the message becomes the subject and the
    // text gets a list of tags.
    if (packageName.equals("com.google.android.youtube")) {
      sendIntent.putExtra(Intent.EXTRA_SUBJECT, message);
      sendIntent.putExtra(Intent.EXTRA_TEXT,
                          "gaming, mobile, android, " + FileUtils.getAppName(context));
    } else {
      sendIntent.putExtra(Intent.EXTRA_TEXT, message);
    }

    // The caller's extras go in last, so they overwrite any key already set above, such as
    // EXTRA_TEXT.
    sendIntent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage);
    if (intentExtras != null) {
      sendIntent.putExtras(intentExtras);
    }
    return sendIntent;
  }

  private String getFileProviderAuthority() {
    // Authority names must be unique across the device,
    // so this string can't be a static constant easily.
    return context.getPackageName() + ".garlador_file_provider";
  }

  /**
   * Saves the share to the local storage.
   */
  void saveShare(@Nullable Share share) {
    if (share != null) {
      upsertShare(share);
    }
  }

  /**
   * Replace the share with the same ID (if any) with the new share.
   * If there is no existing share, then add this share.
   */
  private void upsertShare(Share share) {
    // Read-modify-write of the whole stored set: it replaces the first share with the same id, or
    // appends, and then rewrites everything.
    List<Share> shares = loadShares();
    boolean replaced = false;
    for (int i = 0; i < shares.size(); i++) {
      if (shares.get(i).getShareId().equals(share.getShareId())) {
        shares.set(i, share);
        replaced = true;
        break;
      }
    }
    if (!replaced) {
      shares.add(share);
    }
    storeShares(shares);
  }

  @NonNull
  private List<Share> loadShares() {
    // Each share is one JSON string in an unordered set, so the list is sorted by Share's natural
    // order after loading. Malformed entries are skipped, and the next storeShares drops them for
    // good.
    Set<String> serialized = prefs.getStringSet("garlador-shares", Collections.emptySet());
    List<Share> shares = new ArrayList<>();
    for (String s : serialized) {
      try {
        Share share = shareJson.fromJson(s, Share.class);
        if (share != null) {
          shares.add(share);
        }
      } catch (JsonParseException e) {
        Debugger.logWarn("Local share JSON was malformed, skipping it (got %s)", e);
      }
    }
    Collections.sort(shares);
    return shares;
  }

  private void storeShares(@NonNull List<Share> shares) {
    // A HashSet merges shares that serialize to identical JSON into one entry.
    Set<String> serialized = new HashSet<>();
    for (Share share : shares) {
      serialized.add(shareJson.toJson(share));
    }
    // apply() writes asynchronously, so the call returns before the data reaches disk.
    prefs.edit().putStringSet("garlador-shares", serialized).apply();
  }

  /**
   * Removes every share the filter accepts and keeps the rest.
   */
  void removeShares(Garlador$ShareFilter filter) {
    List<Share> shares = loadShares();
    List<Share> keepShares = new ArrayList<>();
    for (Share share : shares) {
      if (!filter.accept(share)) {
        keepShares.add(share);
      }
    }
    storeShares(keepShares);
  }

  /**
   * Returns the locally stored shares that are submitted, have a user id and pass the filter;
   * DefaultShareFilter is used when none is given. A non-empty result also starts a server update,
   * which saves the new data and notifies the callback later. An exception from the filter is
   * rethrown wrapped.
   */
  List<Share> getShares(@Nullable Garlador$ShareCallback callback,
                        @Nullable Garlador$ShareFilter filter) {
    List<Share> shares = loadShares();
    List<Share> filteredShares = new ArrayList<>();

    if (filter == null) {
      filter = new DefaultShareFilter(this);
    }
    for (Share share : shares) {
      if (!share.isSubmitted() || !share.getReferralCode().hasUserId()) {
        continue; // Skip shares that aren't uploaded yet or have no user ID.
      }
      try {
        if (filter.accept(share)) {
          filteredShares.add(share);
        }
      } catch (RuntimeException e) {
        throw new WrappedException(e);
      }
    }
    if (!filteredShares.isEmpty()) {
      verifyShares(filteredShares, callback);
    }

    return filteredShares;
  }

  private void verifyShares(@NonNull final List<Share> shares,
                            @Nullable final Garlador$ShareCallback callback) {
    apiClient.updateShares(shares, new ShareCallbackWrapper(this, callback));
  }

  void saveAndNotify(@NonNull List<Share> shares,
                     @Nullable Garlador$ShareCallback callback) {
    for (Share share : shares) {
      upsertShare(share);
    }
    if (callback != null) {
      // The callback is run through FileUtils.runOnHandler with a ShareCompletionTask over the
      // saved shares.
      FileUtils.runOnHandler(callback, new ShareCompletionTask(this, callback, shares));
    }
  }

  /**
   * Server-confirmed shares are marked submitted and saved, which stops retryUnsentShares from
   * resending them.
   */
  @Override
  public void onSharesUpdated(List<Share> changedShares) {
    resetShares(changedShares);
  }

  /**
   * The failed upload's file goes to the retry directory under the share's id.
   */
  @Override
  public void onUploadFailed(File savedFile, Share share) {
    moveMediaFile(savedFile, share);
  }

  @Override
  public void onSharesCreated(List<Share> newShares) {
    resetShares(newShares);
  }

  @Override
  public void setSimpleSharing(boolean simpleSharing) {
    Debugger.logDebugFormatted("Setting simple sharing behavior to %s", simpleSharing);
    this.simpleSharing = simpleSharing;
  }

  /**
   * Rebuilds all four maps from the list. A type missing from the list becomes null, which means
   * defaults, and a later entry of the same type overwrites an earlier one. A null list keeps the
   * current maps.
   */
  @Override
  public void setShareBehaviors(@Nullable List<ShareBehavior> shareBehaviors) {
    if (shareBehaviors == null) {
      Debugger.logWarn("Received null share behaviors");
      return;
    }

    Map<String, Integer> linkImage = null;
    Map<String, Integer> linkGif = null;
    Map<String, Integer> mediaImage = null;
    Map<String, Integer> mediaGif = null;

    for (ShareBehavior json : shareBehaviors) {
      // Entries whose type did not deserialize are skipped rather than failing the whole update.
      if (json.type == null) {
        Debugger.logWarn("Skipping share behaviors that failed to deserialize");
      } else {
        switch (json.type) {
          case LINK_IMAGE:
            linkImage = json.internalBehaviors;
            break;

          case LINK_GIF:
            linkGif = json.internalBehaviors;
            break;

          case MEDIA_IMAGE:
            mediaImage = json.internalBehaviors;
            break;

          case MEDIA_GIF:
            mediaGif = json.internalBehaviors;
            break;
        }
      }
    }

    synchronized (behaviorLock) {
      linkGifBehaviors = linkGif;
      linkImageBehaviors = linkImage;
      mediaGifBehaviors = mediaGif;
      mediaImageBehaviors = mediaImage;
    }
  }

  /**
   * Marks each share submitted and saves it, with no callback.
   */
  private void resetShares(List<Share> shares) {
    for (Share share : shares) {
      share.setSubmitted(true);
    }
    saveAndNotify(shares, null);
  }

  /**
   * Moves a failed upload's file into the retry directory, named after the share id plus its
   * extension, so retryMediaUploads can recover the id. Before that it deletes older files with
   * the same extension until at most one remains.
   */
  void moveMediaFile(File src, Share share) {
    File mediaDir = FileUtils.getRetryDir(context);

    // Remove old files, keeping at most one
    final String suffix = FileUtils.getFileExtension(src);
    final File[] files = mediaDir.listFiles(new MediaFileFilter(this, suffix));
    if (files == null) {
      Debugger.logWarn("Unable to delete existing media, none found");
    } else {
      List<File> existingFiles = FileUtils.sortFiles(new ArrayList<>(Arrays.asList(files)), true);
      // Example: 3 existing files: the first two in sorted order are deleted, so after the rename
      // at most two files with this extension remain.
      while (existingFiles.size() >= 2) {
        File existingFile = existingFiles.remove(0);
        boolean ok = existingFile.delete();
        if (!ok) {
          Debugger.logDebugFormatted("Failed to delete file: %s",
                                     existingFile.getAbsolutePath());
        }
      }
    }

    // Rename new file so we can associate the file with the share
    final String expectedName =
              mediaDir.getAbsolutePath() + "/" + share.getShareId() + suffix;
    File dest = new File(expectedName);
    // A failed rename is only logged; the source file stays where it was and is not retried.
    if (!src.renameTo(dest)) {
      Debugger.logDebug("Unable to rename " + src.getPath() + " to " + dest.getPath());
    }
  }

  /**
   * For each file in the retry directory with a known media extension, it takes the name minus the
   * extension as the share id, finds the saved share or builds a placeholder from that id, and
   * starts the upload.
   */
  void retryMediaUploads() {
    File mediaDir = FileUtils.getRetryDir(context);
    File[] allMediaFiles = mediaDir.listFiles();
    if (allMediaFiles == null) {
      Debugger.logDebug("Failed to get files in media retry directory");
      return;
    }

    for (File mediaFile : allMediaFiles) {
      MediaFormat format = null;
      for (MediaFormat mediaFormat : MediaFormat.values()) {
        if (mediaFile.getName().endsWith(mediaFormat.extension)) {
          format = mediaFormat;
          break;
        }
      }
      if (format == null) {
        // file is not valid media file
        continue;
      }

      // Match local share with queued media if it has been saved.
      String shareId = mediaFile.getName().replace(format.extension, "");
      Share localShare = null;
      for (Share share : loadShares()) {
        if (share.getShareId().equals(shareId)) {
          localShare = share;
          break;
        }
      }

      // Create fake share if no local share is found
      if (localShare == null) {
        // The placeholder carries only a referral code built from the share id.
        localShare = new Share(null, null, new ReferralCode(null, shareId));
      }

      // Start the upload. uploadMedia sends a copy, and a failed upload brings that copy back here,
      // so the file is not sent again by the next retry.
      apiClient.uploadMedia(context, format, mediaFile, localShare);
      FileUtils.deleteFile(mediaFile);
    }
  }

  /**
   * Resends every saved share not yet marked submitted; duplicates depend on the server.
   */
  void retryUnsentShares() {
    for (Share share : loadShares()) {
      if (!share.isSubmitted()) {
        apiClient.uploadShare(share);
      }
    }
  }

  /**
   * Run maintenance if it hasn't been run in 5 minutes.
   */
  void throttledCleanup() {
    // Runs at most once per 300000 ms. lastMaintenanceMs starts at 0, so the first call runs, and
    // it is updated only after refreshAll returns.
    if (HawkSigner.getAdjustedTimeMs() - lastMaintenanceMs < 5 * 60 * 1000L) {
      return;
    }

    activityRanker.refreshAll();
    lastMaintenanceMs = HawkSigner.getAdjustedTimeMs();
  }

  /**
   * Records the chosen target: it stores the activity key as shareId, tracks a
   * "share-channel-selected" event with the app's version when the package is found, and bumps
   * that activity's frecency.
   */
  @Override
  public void onShared(@NonNull String packageName, @NonNull String activityName) {
    String fullActivityName = CachedActivity.makeKey(packageName, activityName);
    setShareId(fullActivityName);
    // Track channel selected event
    ShareEvent evt = new ShareEvent("share-channel-selected", analytics.getId());
    evt.properties.channel = fullActivityName;
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
      evt.properties.appVersion = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException ignored) {
      // Package is missing; the version stays unset
    }

    eventTracker.track(evt);
    activityRanker.incrementFrecency(packageName, activityName);
  }

  @Keep
  enum InternalShareStrategy {
    @SerializedName("link-gif") LINK_GIF,
    @SerializedName("link-image") LINK_IMAGE,
    @SerializedName("media-gif") MEDIA_GIF,
    @SerializedName("media-image") MEDIA_IMAGE,
  }

}
