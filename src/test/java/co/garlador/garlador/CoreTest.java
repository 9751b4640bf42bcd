/*
 * Drives the SDK's public entry points from a Robolectric activity against a local sharing API
 * server, with one EventListener and the user id listener writing into a shared list. Each test
 * resets the SDK and starts a fresh server and activity, then moves the activity through its
 * lifecycle so that sessions start and end and event uploads follow. Host callbacks are posted to
 * the main looper, so awaitHeard idles that looper until the expected count arrives, while
 * server.await waits for requests instead. The events, issues and user ids the server logged are
 * then compared with what the listeners heard.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import co.garlador.garlador.stub.SharingApiServer;

/**
 * Start, sessions, deep links, identity and debug data, as a host app uses them, against the
 * sharing API server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private static final String KEY = "demo:k1:secret";
    /**
     * Its _m value is read as an eight-character user id followed by the share id, as the link
     * assertion in the deep link test shows.
     */
    private static final String LINK = "https://share.example/demo/level/3?_m=ABCDEFGHwxyz";

    /**
     * A plain list is enough because the callbacks land on the main looper, which the test thread
     * itself runs inside awaitHeard.
     */
    private final List<String> heard = new ArrayList<>();
    private final EventListener listener = new EventListener() {
        @Override public void linkClicked(LinkClickedEvent event) {
            heard.add("link " + event.getUrl() + " " + event.getReferralCode().toString(true));
        }
        @Override public void sentShareOpened(SentShareOpenedEvent event) {
            heard.add("sent opened by " + event.getReceiverUserId());
        }
        @Override public void receivedShareOpened(ReceivedShareOpenedEvent event) {
            heard.add("received opened");
        }
        @Override public void shareCompleted() {
            heard.add("completed");
        }
        @Override public void shareDismissed() {
            heard.add("dismissed");
        }
        @Override public void sharePossiblyCompleted() {
            heard.add("possibly completed");
        }
    };

    private SharingApiServer server;
    private Application app;
    private ActivityController<Activity> activity;

    @Before
    public void setUp() throws Exception {
        SdkReset.reset();
        server = SharingApiServer.start(KEY);
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).create();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startSendsSessionsOfTheActivities() throws Exception {
        Garlador garlador = start();
        assertNotNull(garlador);
        // A second start returns the same instance and sends no second session-started, as the
        // single logged event shows.
        assertSame(garlador, Garlador.getInstance());
        assertSame(garlador, start());
        assertEquals(1, server.await("POST", "/events", 1, 10000).size());
        assertEquals("[session-started]", names(server.events()));
        // The system starts the activity Garlador was started from: still one session.
        activity.start().resume().pause().stop();
        activity.restart().resume().pause().stop();
        // The third events upload carries the second session, so by then all four events are on
        // the server.
        assertEquals(200, server.await("POST", "/events", 3, 10000).get(2).status);
        List<JsonObject> events = server.events();
        assertEquals("[session-started, session-ended, session-started, session-ended]", names(events));
        assertEquals(sessionOf(events.get(0)), sessionOf(events.get(1)));
        assertNotEquals(sessionOf(events.get(1)), sessionOf(events.get(2)));
        assertEquals(sessionOf(events.get(2)), sessionOf(events.get(3)));
        // The share-selected receiver is there, kept from other apps' broadcasts.
        int flags = -1;
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")) {
                flags = receiver.flags;
            }
        }
        // The value stays -1 when no receiver for the action is registered, which also fails this
        // check.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, flags);
    }

    @Test
    public void malformedKeyIsReportedAndStartReturnsNull() {
        // A key in this form is rejected: start returns null, keeps no instance, logs the problem
        // and sends no request.
        assertNull(Garlador.start(app, "demo-without-secret", config()));

        assertNull(Garlador.getInstance());
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Garlador")) {
            reported |= item.msg.contains("Malformed Garlador API key");
        }
        assertTrue(reported);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void shareLinkIsHandedToTheListenerAndStartsASessionWithIt() throws Exception {
        start();

        assertTrue(Garlador.handleDeepLink(Uri.parse(LINK)));
        // A link on another host and a mailto URI both return false, so exactly one link reaches
        // the listener.
        assertFalse(Garlador.handleDeepLink(Uri.parse("https://other.example/demo/level/3?_m=ABCDEFGHwxyz")));
        assertFalse(Garlador.handleDeepLink(Uri.parse("mailto:someone@share.example")));
        awaitHeard(1);
        // getUrl yields only the path, and toString(true) splits the code into its eight-character
        // user id and its share id.
        assertEquals("[link /level/3 ReferralCode(userId=\"ABCDEFGH\", shareId=\"wxyz\")]", heard.toString());
        activity.start().resume().pause().stop();
        server.await("POST", "/events", 2, 10000);
        // The second event is the session opened after the link, carrying both the full link and
        // its referral code.
        JsonObject linked = server.events().get(1);
        assertEquals("session-started", linked.get("name").getAsString());
        assertEquals(LINK, linked.getAsJsonObject("data").get("url").getAsString());
        assertEquals("ABCDEFGHwxyz", linked.getAsJsonObject("data").get("referralCode").getAsString());
    }

    @Test
    public void linkBeforeStartIsHandledByStart() throws Exception {
        // Before start the link is not handled and nothing is heard, yet start still delivers it
        // to the listener afterwards.
        assertFalse(Garlador.handleDeepLink(Uri.parse(LINK)));
        assertTrue(heard.isEmpty());

        start();

        awaitHeard(1);
        assertTrue(heard.get(0), heard.get(0).startsWith("link /level/3"));
    }

    @Test
    public void referralReceiverForwardsAShareLinkOnly() throws Exception {
        start();

        // The first referrer is not a share link and is dropped; only the second reaches the
        // listener.
        new ReferralReceiver().onReceive(app, new Intent().putExtra("referrer", "utm_source=store&utm_medium=ad"));
        new ReferralReceiver().onReceive(app, new Intent().putExtra("referrer", LINK));

        awaitHeard(1);
        assertEquals(1, heard.size());
        assertTrue(heard.get(0), heard.get(0).startsWith("link /level/3"));
    }

    @Test
    public void userIdFromTheServerIsStoredHeardAndResetByResetIdentity() throws Exception {
        // Failing the first events upload leaves the user id unknown, which the null _m check
        // below relies on.
        server.failNext("/events", 500, 1);
        Garlador garlador = start();
        listenForUserId(garlador);
        ReferralCodeProvider referralCodes = ComponentFactory.getInstance().getReferralCodeProvider();
        Share share = new Share(Uri.parse("/level/3"), null, referralCodes.getReferralCode());
        server.await("POST", "/events", 1, 10000);
        assertNull(share.buildShareUrl("share.example", "/demo").getQueryParameter("_m"));

        // Ending the session sends events again; this answer carries the user id, so the same
        // share now builds a link with _m.
        activity.start().resume().pause().stop();

        String userId = awaitHeard(1).get(0);
        String deviceId = deviceId();
        // The heard user id is the one the server assigned to the device id stored in the
        // preferences.
        assertEquals(server.userIdOf(deviceId), userId);
        assertEquals(userId + referralCodes.getReferralCode().getShareId(),
                share.buildShareUrl("share.example", "/demo").getQueryParameter("_m"));

        // The next start, as in a new process, presents no identity: the server gives a new one.
        SdkReset.reset();
        // With the stored identity cleared, the next start presents a new device id and the server
        // gives it a new user id.
        Garlador.resetIdentity();
        activity = Robolectric.buildActivity(Activity.class).create();
        listenForUserId(start());

        String newUserId = awaitHeard(2).get(1);
        assertNotEquals(deviceId, deviceId());
        assertEquals(server.userIdOf(deviceId()), newUserId);
        assertNotEquals(userId, newUserId);
        // Clearing an identity drops the code made from its link code too.
        ReferralCodeProvider cleared = new ReferralCodeProvider("ABCDEFGH");
        // The code is made first so that there is one for clear to drop.
        cleared.getReferralCode();
        cleared.clear();
        assertFalse(cleared.getReferralCode().toString().startsWith("ABCDEFGH"));
    }

    @Test
    public void shareOpenedNotificationsReachTheListener() throws Exception {
        Garlador garlador = start();
        listenForUserId(garlador);
        String userId = awaitHeard(1).get(0);

        // This user opens a share of its own: the server tells it both as sharer and as opener.
        Garlador.handleDeepLink(Uri.parse("https://share.example/demo?_m=" + userId + "wxyz"));
        // Ending this session uploads the events whose answer holds both notifications; heard
        // already holds the user id at 0 and the link at 1.
        activity.start().resume().pause().stop();

        awaitHeard(4);
        assertEquals("sent opened by " + userId, heard.get(2));
        assertEquals("received opened", heard.get(3));
    }

    @Test
    public void debugModeLogsAndDebugDataIsSentAtMostOnceIn30Seconds() throws Exception {
        // Outside debug mode an action that isn't sampled ends without ending the one around it.
        Debugger.instrumentWithRate("outer", 1);
        Debugger.instrumentWithRate("inner", 0);
        // Rate 1 samples outer and rate 0 skips inner, so this end closes only inner and outer
        // stays current.
        Debugger.endInstrumentation();
        assertEquals("outer", Debugger.currentAction().action);
        Debugger.endInstrumentation();
        // Debug mode is turned on before start, so the event logging checked at the end is active
        // from the first event.
        Garlador.setDebug(true);
        start();

        Garlador.submitDebugData("first");
        // The second submission within thirty seconds is dropped; only the first text reaches the
        // server.
        Garlador.submitDebugData("second");

        assertEquals(1, server.await("POST", "/issues", 1, 10000).size());
        activity.start().resume().pause().stop();
        server.await("POST", "/events", 2, 10000);
        // Waiting for the second events upload gives a second issue time to appear, had it been
        // sent.
        assertEquals(1, server.issues().size());
        assertEquals("first", server.issues().get(0).get("text").getAsString());
        assertTrue(server.issues().get(0).getAsJsonObject("data").has("callTrace"));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Garlador")) {
            logged |= item.msg.contains("Tracked event session-ended");
        }
        assertTrue(logged);
    }

    /** Starts from the activity's onCreate, as a host app does, against the stand-in. */
    private Garlador start() {
        return Garlador.start(activity.get(), KEY, config());
    }

    private GarladorConfig config() {
        // Every start points at this test's server and reports to the shared listener.
        return new GarladorConfig().apiUrl(server.url()).eventListener(listener);
    }

    private void listenForUserId(Garlador garlador) {
        garlador.setOnUserIdReceivedListener(new Garlador$OnUserIdReceivedListener() {
            @Override public void onUserIdReceived(String userId) {
                heard.add(userId);
            }
        });
    }

    private String deviceId() {
        // The device id the SDK keeps in its preferences, or null if none is stored.
        return ComponentFactory.getInstance().getPreferences().getString("garlador-device-id", null);
    }

    /** Runs the main looper, where the SDK posts host callbacks, until the listeners heard enough. */
    private List<String> awaitHeard(int count) throws InterruptedException {
        // Ten-second limit; the assertion then fails, with heard as its message, on too few or too
        // many calls.
        long end = System.currentTimeMillis() + 10000;
        while (heard.size() < count && System.currentTimeMillis() < end) {
            // Idling runs the host callbacks the SDK posted to the main looper, and the sleep
            // gives worker threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(heard.toString(), count, heard.size());
        return heard;
    }

    private static String names(List<JsonObject> events) {
        List<String> names = new ArrayList<>();
        for (JsonObject event : events) {
            names.add(event.get("name").getAsString());
        }
        return names.toString();
    }

    /**
     * Events of one session carry the same sessionId, which the session assertions compare.
     */
    private static String sessionOf(JsonObject event) {
        return event.get("sessionId").getAsString();
    }
}
