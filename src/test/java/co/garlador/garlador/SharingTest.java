/*
 * Each test resets the SDK's statics, starts a local API server signed with KEY, registers three
 * share targets in the shadow package manager and starts the SDK with a listener that appends a
 * word to heard for each result callback. The tests then call public SDK methods and check the
 * ShareActivity intent that gets started, the targets unpacked from it, the files behind their
 * stream URIs and what the server recorded. SDK work runs on its own handlers, so the helpers post
 * a latch callback to each handler and idle the main looper before reading started activities.
 * Where a result comes back over HTTP or is saved in the background, the helpers poll with short
 * sleeps. The last tests drive Share JSON, ShareConfig merging and target ranking directly.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import co.garlador.garlador.stub.SharingApiServer;

/**
 * Sharing through Garlador's public methods against the sharing API server's stand-in: what is
 * encoded, uploaded and offered to the chooser, what its result and the chosen target give, and
 * the list of shares. The chooser is driven by hand: its intent is read from the started
 * activities, the target choice is the broadcast the system would send, the result is handed to
 * ShareActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * The key has the form app:keyId:key that the server splits on start; its app part, demo, is
     * the one in the share-behaviors path the server answers.
     */
    private static final String KEY = "demo:k1:secret";
    /**
     * Flattened component names, package then class; addTarget registers them and keys() rebuilds
     * the same form from target intents, so the two compare as plain strings.
     */
    private static final String CHAT = "com.whatsapp/com.whatsapp.ContactPicker";
    private static final String MESSAGING = "com.google.android.apps.messaging/com.google.Share";
    private static final String MAIL = "com.google.android.gm/com.google.Compose";
    /**
     * Registered only by the behaviors test, and with a video filter instead of an image one.
     */
    private static final String YOUTUBE =
            "com.google.android.youtube/com.google.android.apps.youtube.app.application.Shell$UploadActivity";

    /**
     * Listener calls in the order they arrive, compared against whole expected lists, so a call
     * made twice would show up.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
    private SharingApiServer server;
    private Application app;
    private Activity activity;
    private Garlador sdk;

    @Before
    public void setUp() throws Exception {
        // Must run before Garlador.start. Otherwise statics left by the previous test, such as the
        // SDK instance, would still be set.
        SdkReset.reset();
        server = SharingApiServer.start(KEY);
        app = RuntimeEnvironment.getApplication();
        // The targets are registered before the SDK starts, so they are in the package manager
        // before any share queries it.
        addTarget(CHAT);
        addTarget(MESSAGING);
        addTarget(MAIL);
        // setup() takes the activity through create, start and resume. Its shadow records the
        // activities it starts, which nextShareOrNull reads.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // apiUrl sends every API call to this test's own server, on a fresh port each time.
        sdk = Garlador.start(activity, KEY, new GarladorConfig().apiUrl(server.url())
                .baseEventListener(new BaseEventListener() {
                    @Override
                    public void shareCompleted() {
                        heard.add("completed");
                    }

                    @Override
                    public void shareDismissed() {
                        heard.add("dismissed");
                    }

                    @Override
                    public void sharePossiblyCompleted() {
                        heard.add("possibly completed");
                    }
                }));
        // The first events answer gives this user's id, which share links then carry.
        for (int i = 0; i < 100 && !new ReferralCode(null, "").hasUserId(); i++) {
            // Up to 100 waits of 50 ms, about 5 s. The loop ends quietly on timeout, so a missing
            // user id shows up later as a failing comparison rather than here.
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() {
        // stop(0) closes the port at once; setUp starts a new server for each test.
        server.stop();
    }

    @Test
    public void shareEncodesTheRecordingAsGifUploadsBothAndOpensTheChooser() throws Exception {
        // Three green frames are recorded before sharing, so the shared GIF has content whose
        // colour can be checked.
        record(view(Color.GREEN));

        sdk.share(activity);

        Intent started = nextShare();
        assertEquals(ShareActivity.class.getName(), started.getComponent().getClassName());
        List<Intent> targets = targets(started);
        // One target for each of CHAT, MESSAGING and MAIL registered in setUp.
        assertEquals(3, targets.size());
        // The upload runs in the background. await returns once one POST /gifs has been answered,
        // or after 10 s.
        server.await("POST", "/gifs", 1, 10000);
        String code = server.shares().get(0).get("id").getAsString();
        // The server keeps the full code, user id followed by share id. For example, user id
        // ABCDEFGH and share id wxyz give ABCDEFGHwxyz.
        assertEquals(code, userId() + started.getStringExtra("EXTRA_SHARE_ID"));
        Intent target = targets.get(0);
        assertEquals("image/gif", target.getType());
        // The link carries the full code in _m, the parameter the server reads from a
        // session-started URL to mark the share opened.
        assertTrue(target.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://share.example/demo?_m=" + code));
        byte[] gif = read((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM));
        // The first six bytes of a GIF file are its header.
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        // (20, 15) is the centre pixel of the 40×30 view.
        assertEquals(Color.GREEN, BitmapFactory.decodeByteArray(gif, 0, gif.length).getPixel(20, 15));
        SharingApiServer.Media media = server.media().get(0);
        assertEquals("image/gif", media.contentType);
        assertEquals(code, media.code);
        // The bytes offered to the target and the bytes uploaded are the same file.
        assertArrayEquals(gif, media.bytes);
    }

    @Test
    public void shareToMessagesAndShareToMailOfferOnlyTheirTargets() throws Exception {
        sdk.shareToMessages(activity);
        Intent started = nextShare();
        assertEquals(Collections.singletonList(MESSAGING), keys(targets(started)));
        // Finishing the first share is what lets the second start at once; a second share within
        // two seconds is otherwise refused, as a later test checks.
        finish(started, null, Activity.RESULT_CANCELED);

        sdk.shareToMail(activity);
        assertEquals(Collections.singletonList(MAIL), keys(targets(nextShare())));
    }

    @Test
    public void shareScreenshotSharesOneFrameOfTheViewAsPng() throws Exception {
        // Nothing is recorded here; the single frame comes from drawing the view.
        sdk.shareScreenshot(activity, view(Color.GREEN));

        Intent target = targets(nextShare()).get(0);
        server.await("POST", "/gifs", 1, 10000);
        // The PNG goes to the same /gifs path as a GIF and is told apart only by its content type.
        assertEquals("image/png", server.media().get(0).contentType);
        assertEquals("image/png", target.getType());
        byte[] png = read((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Color.GREEN, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(20, 15));
    }

    @Test
    public void chooserResultGivesItsEventAndListenerCall() throws Exception {
        sdk.share(activity);
        // The three shares end OK, cancelled with no target chosen, and cancelled after CHAT was
        // chosen. They map in that order to the events and the listener words asserted below.
        finish(nextShare(), null, Activity.RESULT_OK);
        sdk.share(activity);
        finish(nextShare(), null, Activity.RESULT_CANCELED);
        sdk.share(activity);
        Intent third = nextShare();
        finish(third, CHAT, Activity.RESULT_CANCELED);

        assertEquals(list("share-completed", "share-aborted", "share-completed-unknown-result"),
                shareResults(sentEvents()));
        assertEquals(list("completed", "dismissed", "possibly completed"), heard);
        // The chooser reports the chosen target with the share it was opened for.
        Intent chooser = third.getParcelableExtra("EXTRA_SHARE_INTENT");
        // The chooser's result IntentSender wraps a PendingIntent; its saved intent must carry the
        // same share id as the ShareActivity intent.
        RoboIntentSender callback = chooser.getParcelableExtra(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
        assertEquals(third.getStringExtra("EXTRA_SHARE_ID"),
                Shadows.shadowOf(callback.getPendingIntent()).getSavedIntent().getStringExtra("EXTRA_SHARE_ID"));
        // A listener cleared after a result is reported is not called for it.
        sdk.share(activity);
        // ShareActivity is built directly instead of through finish(), so the listener can be
        // cleared between receiving the result and idling the main looper.
        ShareActivity last = Robolectric.buildActivity(ShareActivity.class, nextShare()).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(last);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ComponentFactory.getInstance().getShareEventReporter().setListener(null);
        ShadowLooper.idleMainLooper();
        // Still three, so the report for the fourth result reads the listener when it runs on the
        // main looper, not when the result arrives.
        assertEquals(3, heard.size());
    }

    @Test
    public void chosenTargetIsReportedAndRankedFirstNextTime() throws Exception {
        sdk.share(activity);
        Intent started = nextShare();
        // With no usage stored yet, this is the order the SDK gives the three registered targets.
        assertEquals(list(MESSAGING, MAIL, CHAT), keys(targets(started)));
        finish(started, MAIL, Activity.RESULT_CANCELED);

        JsonObject selected = null;
        // The last selected event wins if there are several.
        for (JsonObject event : sentEvents()) {
            if (event.get("name").getAsString().equals("share-channel-selected")) {
                selected = event;
            }
        }
        assertEquals(MAIL, selected.getAsJsonObject("properties").get("channel").getAsString());
        // Frecency scores reach the preferences in the background; this polls for up to about 5 s.
        for (int i = 0; i < 100 && !frecencies().contains(MAIL); i++) {
            Thread.sleep(50);
        }
        assertTrue(frecencies().contains(MAIL));
        sdk.share(activity);
        // MAIL moves to the front and the other two keep their earlier order.
        assertEquals(list(MAIL, MESSAGING, CHAT), keys(targets(nextShare())));
    }

    @Test
    public void getSharesReturnsTheUploadedSharesWithTheirUpdatesAndDeleteSharesRemovesThem()
            throws Exception {
        sdk.share(activity);
        Intent started = nextShare();
        finish(started, CHAT, Activity.RESULT_CANCELED);
        server.await("POST", "/shares", 1, 10000);
        // Polls the stored shares until the saved JSON marks this one as submitted to the server.
        for (int i = 0; i < 100 && !stored().contains("\"isSubmitted\":true"); i++) {
            Thread.sleep(50);
        }
        // Someone opens the link: the server marks the share opened.
        String text = targets(started).get(0).getStringExtra(Intent.EXTRA_TEXT);
        // The message text comes before the link, so the URL is cut from its first https.
        assertTrue(Garlador.handleDeepLink(Uri.parse(text.substring(text.indexOf("https")))));
        // Flushing sends the session-started event with the _m code; the server then sets the
        // share's state to opened.
        sentEvents();

        final List<List<Share>> updates = Collections.synchronizedList(new ArrayList<List<Share>>());
        // The stored list is returned at once; the callback gets the list again once the server's
        // state has been fetched.
        List<Share> shares = sdk.getShares(new Garlador$ShareCallback() {
            @Override
            public void shares(List<Share> updated) {
                updates.add(updated);
            }
        });

        assertEquals(1, shares.size());
        // Not yet opened: the returned list is the stored one, taken before any update from the
        // server.
        assertEquals(ShareState.SENT, shares.get(0).getState());
        for (int i = 0; i < 100 && updates.isEmpty(); i++) {
            Thread.sleep(50);
            // The main looper is idled each round so that a callback posted to it can run.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(ShareState.OPENED, updates.get(0).get(0).getState());
        assertTrue(stored().contains("\"state\":\"opened\""));
        // A filter that accepts every share deletes them all.
        sdk.deleteShares(new Garlador$ShareFilter() {
            @Override
            public boolean accept(Share share) {
                return true;
            }
        });
        assertTrue(sdk.getShares(null).isEmpty());
    }

    // The rules sharing rests on.

    @Test
    public void behaviorsPickEachTargetsMediaServerOnesOverDefaults() throws Exception {
        // YouTube accepts only video and text, so it has no filter that matches an image share.
        addTarget(YOUTUBE);
        // The asserts below expect the two targets given 0 to be left out, the one given 2 to get
        // text only and the one given 1 to get the GIF in a new task.
        server.setShareBehaviors("media-image", map(MESSAGING, 2, CHAT, 0, MAIL, 1, YOUTUBE, 0));
        record(view(Color.GREEN));

        // The first share has only the defaults, which leave YouTube out of a GIF share; the server's
        // behaviors come with it and apply from the next share on.
        sdk.share(activity);
        Intent started = nextShare();
        assertEquals(list(MESSAGING, MAIL, CHAT), keys(targets(started)));
        finish(started, null, Activity.RESULT_CANCELED);
        // The behaviors are fetched once the first share has run; this waits until that GET has
        // been answered.
        server.await("GET", "/apps/demo/share-behaviors/android", 1, 10000);
        CountDownLatch fetched = new CountDownLatch(1);
        // Waits until everything queued on the API client before the latch callback has run, so
        // the next share sees the fetched behaviors.
        ComponentFactory.getInstance().getApiClient().post(new LatchCallback(fetched));
        assertTrue(fetched.await(10, TimeUnit.SECONDS));
        sdk.share(activity);

        List<Intent> targets = targets(nextShare());
        assertEquals(list(MESSAGING, MAIL), keys(targets));
        assertEquals("text/plain", targets.get(0).getType());
        assertNull(targets.get(0).getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/gif", targets.get(1).getType());
        assertTrue((targets.get(1).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withoutMediaTheFallbackImageIsShared() throws Exception {
        // No recording was made, so the image comes from the fallback drawable resource.
        sdk.share(activity, new ShareConfig().fallbackImage(android.R.drawable.ic_menu_share));

        Intent target = targets(nextShare()).get(0);
        assertEquals("image/png", target.getType());
        byte[] png = read((Uri) target.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));
        server.await("POST", "/shares", 1, 10000);
        // The server keeps the gifState the SDK sent with the share.
        assertEquals("fallback", server.shares().get(0).get("gifState").getAsString());
    }

    @Test
    public void aSecondShareWithinTwoSecondsIsRefusedUnlessTheFirstIsStuck() throws Exception {
        sdk.share(activity);
        nextShare();
        sdk.share(activity);
        // Refused: the first share was never finished and the clock has not moved.
        assertNull(nextShareOrNull());

        // After two seconds a new share is let through even though the first never got a result.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        sdk.share(activity);
        assertNotNull(nextShareOrNull());
    }

    @Test
    public void completionCheckReportsAChosenTargetWhoseResultIsLateOnlyOnce() throws Exception {
        sdk.share(activity);
        Intent started = nextShare();
        // The activity is kept open without a result, so the choice of CHAT is all the SDK knows
        // about.
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        choose(CHAT);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Moving the clock 10 s and draining the sharing handler runs the delayed completion
        // check, which reports the chosen target as possibly completed.
        drain(ComponentFactory.getInstance().getSharingManager().handler);
        ShadowLooper.idleMainLooper();
        assertEquals(list("possibly completed"), heard);
        ShadowActivity shadow = Shadows.shadowOf(shareActivity);
        // The late OK result arrives after the check has already reported; the asserts below
        // expect nothing more from it.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();

        assertEquals(list("possibly completed"), heard);
        assertEquals(list("share-completed-unknown-result"), shareResults(sentEvents()));
    }

    @Test
    public void mediaWhoseUploadFailsIsSentAgainFromTheRetryFolderOnce() throws Exception {
        // Only the first upload gets 503; the count then runs out and the failure is removed.
        server.failNext("/gifs", 503, 1);
        record(view(Color.GREEN));

        sdk.share(activity);
        nextShare();

        List<SharingApiServer.ReceivedRequest> uploads = server.await("POST", "/gifs", 2, 10000);
        assertEquals(503, uploads.get(0).status);
        assertEquals(200, uploads.get(1).status);
        // The retry folder is polled until it is empty, for up to about 5 s, then checked.
        File retryDir = FileUtils.getRetryDir(app);
        for (int i = 0; i < 100 && retryDir.list().length > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, retryDir.list().length);
        // The failed attempt never reaches postMedia, so the server holds one media file.
        assertEquals(1, server.media().size());
    }

    @Test
    public void shareJsonRoundTripKeepsEveryField() {
        // The SDK's own Gson, with whatever adapters it registers for Share and Uri.
        Gson gson = ComponentFactory.getInstance().getGson();
        // The query holds an encoded ampersand and the URI has a fragment, so the round trip must
        // keep the raw encoding.
        Share known = new Share(Uri.parse("https://x.example/level/3?a=b%26c#c"), null,
                new ReferralCode("ABCDEFGH", "wxyz"));
        known.getData().put("level", "3");
        known.markFallback();
        known.setMediaId("m1");
        known.setBaseUrl("share.example/demo");
        known.setState(ShareState.INSTALLED);
        known.setSubmitted(true);

        String json = gson.toJson(known);
        Share back = gson.fromJson(json, Share.class);

        // With both ids known, the full code ABCDEFGH followed by wxyz is written as id.
        assertTrue(json.contains("\"id\":\"ABCDEFGHwxyz\""));
        assertEquals(known.toString(), back.toString());
        assertEquals(known.getReferralCode(), back.getReferralCode());
        assertTrue(back.isFallback() && back.isSubmitted());
        assertEquals("m1", back.getMediaId());
        assertEquals("share.example/demo", back.getBaseUrl());
        // Only path, query and fragment come back; the scheme and host are not kept.
        assertEquals("/level/3?a=b%26c#c", back.getUrl().toString());
        // %26 survives the round trip and decodes to an ampersand, not a second parameter.
        assertEquals("b&c", back.getUrl().getQueryParameter("a"));
        // Unset dates stored as JSON null, and a null Uri, can be read back.
        assertEquals("wxyz", gson.fromJson("{\"shareId\":\"wxyz\",\"createdAt\":null,\"updatedAt\":null}",
                Share.class).getShareId());
        assertNull(gson.fromJson("null", Uri.class));
        // Without a user id only the share id is written, and read back as such.
        ComponentFactory.getInstance().getPreferences().edit().remove("garlador-referral-link").commit();
        // With the referral link removed from preferences and a five-character user id, no full
        // code is formed.
        Share unknown = new Share(null, null, new ReferralCode("short", "wxyz"));
        String shareIdOnly = gson.toJson(unknown);
        assertTrue(shareIdOnly.contains("\"shareId\":\"wxyz\"") && !shareIdOnly.contains("\"id\""));
        assertEquals("wxyz", gson.fromJson(shareIdOnly, Share.class).getShareId());
    }

    @Test
    public void mergedShareConfigTakesTheGivenValuesOverTheDefaultsAndCombinesData() {
        ShareConfig defaults = new ShareConfig().message("default").modalTitle("Share")
                .recordingId("level").data(Collections.<String, Object>singletonMap("a", 1));
        ShareConfig given = new ShareConfig().message("given").strategy(SharingStrategy.LINK)
                .data(Collections.<String, Object>singletonMap("b", 2));

        ImmutableShareConfig merged = defaults.mergeWith(given);

        // The given message overrides the default one; modal title and recording id are kept from
        // the defaults because the given config leaves them unset.
        assertEquals("given", merged.getMessage());
        assertEquals("Share", merged.getModalTitle());
        assertEquals("level", merged.getRecordingId());
        assertEquals(SharingStrategy.LINK, merged.getStrategy());
        // The data maps {a: 1} and {b: 2} are combined into two entries.
        assertEquals(2, merged.data.size());
        // Merging an empty config with null gives MEDIA as the strategy and an empty message.
        assertEquals(SharingStrategy.MEDIA, new ShareConfig().mergeWith(null).getStrategy());
        assertEquals("", new ShareConfig().mergeWith(null).getMessage());
    }

    @Test
    public void rankingPutsTheMostRecentlyUsedFirstAndBoostsLessTheFurtherAheadItIs() {
        CachedActivity a = new CachedActivity("A", "a", "p", 0);
        CachedActivity b = new CachedActivity("B", "b", "p", 0);
        CachedActivity c = new CachedActivity("C", "c", "p", 0);
        Map<String, CachedActivity> map = new HashMap<>();
        for (CachedActivity activity : list(a, b, c)) {
            map.put(activity.getKey(), activity);
        }
        long day = 24 * 60 * 60 * 1000L;
        a.setLastUsed(5);
        // A use at time 10 on a score of 0 lifts it to 10 plus three days.
        c.updateLastUsed(10);
        assertEquals(10 + 3 * day, c.getLastUsed());
        // Ten days ahead, a use adds three days decayed by 0.97 for each day beyond three.
        b.setLastUsed(10 * day);
        b.updateLastUsed(0);
        // 0.97 to the power 7 is about 0.808, so b ends near 10 + 2.42 = 12.42 days.
        assertEquals(10 * day + (long) (3 * day * Math.pow(0.97f, 7)), b.getLastUsed());

        List<String> order = new ArrayList<>();
        // getAll orders by last-used score, highest first: B near 12.4 days, C at three days plus
        // 10 ms, A at 5 ms.
        for (CachedActivity activity : new ActivityCache(map).getAll()) {
            order.add(activity.getKey());
        }
        assertEquals(list("p/B", "p/C", "p/A"), order);
    }

    // Helpers.

    private void addTarget(String key) {
        // unflattenFromString splits the key at the slash; the short class name becomes the label
        // the chooser would show.
        ComponentName component = ComponentName.unflattenFromString(key);
        ShadowPackageManager packageManager = Shadows.shadowOf(app.getPackageManager());
        packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = component.getShortClassName();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Every target accepts text; YouTube takes video where the others take images.
            filter.addDataType(key.equals(YOUTUBE) ? "video/*" : "image/*");
            filter.addDataType("text/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        // The filter is for ACTION_SEND with the default category, so share queries on the package
        // manager find these activities.
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private View view(int color) {
        View view = new View(app);
        view.setBackgroundColor(color);
        // An exact 40×30 measure and layout give the view a size to draw into, which captures and
        // screenshots need.
        view.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 40, 30);
        return view;
    }

    /**
     * Records three frames of the view under the default recording.
     */
    private void record(View view) throws Exception {
        sdk.startRecording(view);
        for (int i = 0; i < 3; i++) {
            sdk.captureFrame(view, null, true);
            // The recording handler is drained after each frame, so each capture has finished
            // before the next one starts.
            drainRecording();
        }
    }

    private Intent nextShare() throws Exception {
        Intent started = nextShareOrNull();
        assertNotNull("no share started", started);
        return started;
    }

    @Nullable
    private Intent nextShareOrNull() throws Exception {
        // Each drain posts a latch callback and waits for it, so everything queued on that handler
        // before it has run; the main looper is idled last, then the shadow gives the next started
        // activity or null.
        drainRecording();
        drain(ComponentFactory.getInstance().getSharingManager().handler);
        ShadowLooper.idleMainLooper();
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The chooser's targets, in the order it shows them: the initial intents, then its intent.
     */
    private static List<Intent> targets(Intent started) {
        // The activity that was started is ShareActivity; the chooser intent it will launch rides
        // in its EXTRA_SHARE_INTENT extra.
        Intent chooser = started.getParcelableExtra("EXTRA_SHARE_INTENT");
        List<Intent> targets = new ArrayList<>();
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        for (Parcelable intent : initial) {
            targets.add((Intent) intent);
        }
        targets.add((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT));
        return targets;
    }

    private static List<String> keys(List<Intent> targets) {
        List<String> keys = new ArrayList<>();
        for (Intent target : targets) {
            // The same package-then-class form as the target constants.
            keys.add(target.getComponent().getPackageName() + "/" + target.getComponent().getClassName());
        }
        return keys;
    }

    /**
     * Opens ShareActivity as the system would, lets the user pick a target (or none) and hands it
     * the chooser's result.
     */
    private void finish(Intent started, @Nullable String chosen, int result) {
        ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, started).setup().get();
        ShadowActivity shadow = Shadows.shadowOf(shareActivity);
        // The chooser that ShareActivity started for result on create.
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        if (chosen != null) {
            // The choice broadcast comes before the result, in the same order the system sends
            // them.
            choose(chosen);
        }
        shadow.receiveResult(chooser, result, null);
        ShadowLooper.idleMainLooper();
        // Every result ends with ShareActivity finishing.
        assertTrue(shareActivity.isFinishing());
    }

    /**
     * The broadcast the chooser sends with the component the user picked.
     */
    private void choose(String key) {
        // The action has to match the one the SDK's receiver listens for, or the choice is never
        // seen.
        Intent selected = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED");
        selected.putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.unflattenFromString(key));
        app.sendBroadcast(selected);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends the tracked events and returns every event the server holds.
     */
    private List<JsonObject> sentEvents() throws Exception {
        // With a count and timeout of 0, await returns at once, giving how many event posts have
        // been answered so far.
        int sent = server.await("POST", "/events", 0, 0).size();
        ComponentFactory.getInstance().getEventTracker().flush();
        // Waits for at least one more POST /events after the flush, for up to 10 s.
        server.await("POST", "/events", sent + 1, 10000);
        return server.events();
    }

    private static List<String> shareResults(List<JsonObject> events) {
        List<String> names = new ArrayList<>();
        for (JsonObject event : events) {
            String name = event.get("name").getAsString();
            if (name.equals("share-completed") || name.equals("share-aborted")
                    || name.equals("share-completed-unknown-result")) {
                names.add(name);
            }
        }
        return names;
    }

    private byte[] read(Uri uri) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[4096];
            int n;
            // A read returns 0 only for an empty buffer, so a return above 0 loops and -1 ends the
            // stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return out.toByteArray();
    }

    private String userId() {
        // The same call setUp polls with hasUserId; it reads the user id the first events answer
        // gave.
        return new ReferralCode(null, "").getUserId();
    }

    private String stored() {
        // The stored shares are whatever value sits under this key; with none, the string is
        // "null", so contains() checks fail rather than throw.
        return String.valueOf(ComponentFactory.getInstance().getPreferences().getAll().get("garlador-shares"));
    }

    private String frecencies() {
        // An empty default, so contains() stays false until scores are written.
        return ComponentFactory.getInstance().getPreferences().getString("PREF_GARLADOR_FRECENCY_SCORES", "");
    }

    private static void drainRecording() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The assert fails if the recording handler has not reached the latch callback within 10
        // s.
        ComponentFactory.getInstance().getRecordingFactory().postToHandler(new LatchCallback(latch));
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    private static void drain(Handler handler) throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // Everything posted to the handler before the latch callback runs first, so the wait
        // covers work already queued.
        handler.post(new LatchCallback(latch));
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    @SafeVarargs
    private static <T> List<T> list(T... items) {
        return Arrays.asList(items);
    }

    /**
     * Arguments alternate key and value; LinkedHashMap keeps the given order. An odd count throws
     * when the last key has no value.
     */
    private static Map<String, Integer> map(Object... keysAndValues) {
        Map<String, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], (Integer) keysAndValues[i + 1]);
        }
        return map;
    }
}
