/*
 * Hosts a fixed-size green TextView as the game and starts the SDK in onCreate, with this activity
 * as its event listener. It exposes package-level steps that ExampleRun calls in this order:
 * startRecording, scored, stopRecording, preview and share. Every SDK callback is written to the
 * log under TAG, where ExampleRun reads it back.
 */
package co.garlador.example;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import co.garlador.garlador.EventListener;
import co.garlador.garlador.Garlador;
import co.garlador.garlador.GarladorConfig;
import co.garlador.garlador.GifImageView;
import co.garlador.garlador.LinkClickedEvent;
import co.garlador.garlador.ReceivedShareOpenedEvent;
import co.garlador.garlador.SentShareOpenedEvent;
import co.garlador.garlador.ShareConfig;

/**
 * A host app's screen: it starts the SDK, shows a view of its own, records it, previews the clip
 * and shares it. The API server's URL comes in the "apiUrl" extra.
 */
public class ExampleActivity extends Activity implements EventListener {
    static final String TAG = "GarladorExample";
    /**
     * ExampleRun hands the same constant to SharingApiServer.start, so the SDK and the server hold
     * one key; it keeps the app:keyId:key shape that ApiKey.fromString splits into three non-empty
     * parts.
     */
    static final String KEY = "example:k1:example-secret";

    Garlador garlador;
    TextView game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        game = new TextView(this);
        game.setText("Level 1");
        game.setTextColor(Color.WHITE);
        game.setBackgroundColor(Color.rgb(0, 160, 0));
        FrameLayout root = new FrameLayout(this);
        // A fixed view of 160 by 120 pixels, which startRecording hands to the SDK to record.
        root.addView(game, new FrameLayout.LayoutParams(160, 120));
        setContentView(root);

        // The API URL comes from the launch intent, so whoever launches the activity decides which
        // server the SDK talks to; when the extra is absent, getStringExtra yields null.
        garlador = Garlador.start(this, KEY, new GarladorConfig()
                .apiUrl(getIntent().getStringExtra("apiUrl"))
                .eventListener(this));
        garlador.setOnUserIdReceivedListener(userId -> Log.i(TAG, "user id received: " + userId));
        Garlador.handleDeepLink(getIntent().getData());
    }

    void startRecording() {
        garlador.startRecording(game);
    }

    void scored(int score) {
        game.setText("Score " + score);
        // Each score shifts the view from green toward blue, so the recording shows the change:
        // score 1 gives rgb(0, 120, 40), 2 gives (0, 80, 80) and 3 gives (0, 40, 120), the three
        // scores ExampleRun passes.
        game.setBackgroundColor(Color.rgb(0, 160 - 40 * score, 40 * score));
        garlador.registerScoreChange();
    }

    void stopRecording() {
        garlador.stopRecording();
    }

    void preview() {
        GifImageView preview = garlador.renderPreviewOfGif();
        Log.i(TAG, "preview " + (preview != null ? "shown" : "missing") + ", frames: "
                + garlador.getNumberOfFrames("") + ", score: " + garlador.getRecordingScore(""));
    }

    void share() {
        garlador.share(this, new ShareConfig().message("Beat my score!").url(Uri.parse("/level/1")));
    }

    /**
     * These six callbacks only log under TAG; ExampleRun prints those lines as what the app heard.
     */
    @Override
    public void linkClicked(@NonNull LinkClickedEvent event) {
        Log.i(TAG, "listener: " + event);
    }

    @Override
    public void sentShareOpened(@NonNull SentShareOpenedEvent event) {
        Log.i(TAG, "listener: " + event);
    }

    @Override
    public void receivedShareOpened(@NonNull ReceivedShareOpenedEvent event) {
        Log.i(TAG, "listener: " + event);
    }

    @Override
    public void shareCompleted() {
        Log.i(TAG, "listener: share completed");
    }

    @Override
    public void shareDismissed() {
        Log.i(TAG, "listener: share dismissed");
    }

    @Override
    public void sharePossiblyCompleted() {
        Log.i(TAG, "listener: share possibly completed");
    }
}
