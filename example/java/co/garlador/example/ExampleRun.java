/*
 * Drives ExampleActivity under Robolectric through one whole flow: launch, a recording with three
 * score changes, preview, share, the user's pick in the chooser, and the app going to the
 * background. Because Robolectric starts no activities and moves no clock by itself, the run
 * builds ShareActivity from the captured intent, advances the clock and drains the main looper at
 * each step. It waits on the server for the requests each step causes, then prints what the
 * server, the files directory and the log hold.
 */
package co.garlador.example;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import co.garlador.garlador.ShareActivity;
import co.garlador.garlador.stub.SharingApiServer;

/**
 * Runs the example host app under Robolectric (the Android host here) against the API server's
 * stand-in, plays the user's part in the chooser, and prints what came back. Not a test: it
 * checks nothing. Run it with {@code mvn -q -Pexample test}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * A flattened "package/activity" name, used both to register the share target and as the
     * component the user picks.
     */
    private static final String CHAT = "com.example.chat/com.example.chat.SendActivity";

    @Test
    public void run() throws Exception {
        SharingApiServer server = SharingApiServer.start(ExampleActivity.KEY);
        // Registered before any share, so a query for send activities already finds the chat
        // target.
        addShareTarget(CHAT);

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra("apiUrl", server.url());
        // setup takes the activity through create, start and resume, so ActivityTracker sees a
        // first start.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, launch).setup();
        ExampleActivity activity = controller.get();
        // Blocks until the server has one POST to /events, with 10000 as the wait bound, before
        // driving the app further.
        server.await("POST", "/events", 1, 10000);
        ShadowLooper.idleMainLooper();

        // Record the view for a second; Robolectric's clock moves only when told to.
        activity.startRecording();
        // Ten ticks of 100 ms on Robolectric's clock, each with 60 ms of real sleep; ticks 3, 6
        // and 9 call scored with 1, 2 and 3.
        for (int tick = 1; tick <= 10; tick++) {
            Thread.sleep(60);
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            if (tick % 3 == 0) {
                activity.scored(tick / 3);
            }
        }
        Thread.sleep(200);
        activity.stopRecording();
        activity.preview();
        activity.share();

        // The SDK opens its ShareActivity, which shows the system chooser; the user picks the chat app.
        Intent shareActivityIntent = null;
        // Polls up to 200 times, 50 ms apart, and stops as soon as the activity has recorded a
        // started intent.
        for (int i = 0; i < 200 && shareActivityIntent == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            shareActivityIntent = Shadows.shadowOf((Activity) activity).getNextStartedActivity();
        }
        // Robolectric only records started intents, so ShareActivity is built by hand from the
        // captured one.
        ActivityController<ShareActivity> shareController =
                Robolectric.buildActivity(ShareActivity.class, shareActivityIntent).setup();
        ShareActivity shareActivity = shareController.get();
        ShadowActivity shadow = Shadows.shadowOf(shareActivity);
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        // Plays the system's part by broadcasting the picked component in EXTRA_CHOSEN_COMPONENT
        // before the chooser's RESULT_OK reaches ShareActivity.
        Intent selected = new Intent("co.garlador.garlador.IntentSelectedReceiver.ACTION_SHARE_SELECTED")
                .putExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.unflattenFromString(CHAT));
        activity.sendBroadcast(selected);
        shadow.receiveResult(chooser, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // Destroying ShareActivity removes it from ActivityTracker's started set, leaving
        // ExampleActivity as the only started activity.
        shareController.pause().stop().destroy();
        server.await("POST", "/gifs", 1, 10000);

        // The app goes to the background: the session ends and the events are sent.
        int eventPosts = server.await("POST", "/events", 0, 0).size();
        // Stopping the last started activity empties ActivityTracker's set, which ends the
        // session.
        controller.pause().stop();
        server.await("POST", "/events", eventPosts + 1, 10000);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();

        System.out.println("== Requests the API server received");
        for (SharingApiServer.ReceivedRequest request : server.requests()) {
            // A request counts as signed only when its Authorization header starts with "Hawk ".
            String signed = request.authorization != null && request.authorization.startsWith("Hawk ")
                    ? "Hawk-signed" : "unsigned";
            System.out.println("  " + request + "  (" + signed + ")");
        }
        System.out.println("== Events");
        for (com.google.gson.JsonObject event : server.events()) {
            System.out.println("  " + event.get("name").getAsString());
        }
        System.out.println("== Shares and media on the server");
        System.out.println("  " + server.shares());
        for (SharingApiServer.Media media : server.media()) {
            System.out.println("  " + media.contentType + ", " + media.bytes.length + " bytes for share " + media.code);
        }
        System.out.println("== Files the recording and the share wrote");
        // The prefix also skips the separator: for a files dir of "/data/files" (length 11) it is
        // 12, so "/data/files/rec/0" prints as "rec/0".
        print(activity.getFilesDir(), activity.getFilesDir().getPath().length() + 1);
        System.out.println("== What the app heard (listener calls)");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ExampleActivity.TAG)) {
            System.out.println("  " + item.msg);
        }
        server.stop();
    }

    private static void addShareTarget(String key) throws Exception {
        ComponentName component = ComponentName.unflattenFromString(key);
        ShadowPackageManager packageManager = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The label is what the chooser lists for this target.
        packageManager.addActivityIfNotPresent(component).nonLocalizedLabel = "Chat";
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Implicit intents resolve only to filters with CATEGORY_DEFAULT, so without it
        // ACTION_SEND would not find the target.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        filter.addDataType("text/*");
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private static void print(File file, int prefix) {
        // listFiles returns null for a plain file, which is then printed with its size; an empty
        // directory prints nothing.
        File[] children = file.listFiles();
        if (children == null) {
            System.out.println("  " + file.getPath().substring(prefix) + " (" + file.length() + " bytes)");
            return;
        }
        // Sorted by path, so the listing comes out in the same order on every run.
        Arrays.sort(children);
        for (File child : children) {
            print(child, prefix);
        }
    }
}
