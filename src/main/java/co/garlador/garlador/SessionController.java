/*
 * Drives a session's lifecycle: start tracks a session-started event, and pause stops recording.
 * end tracks session-ended, flushes the tracker, replaces the session id, stops recording and
 * saves the server time offset. The started flag means repeated start calls send no further event
 * until end clears it or a forced resume is requested.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class SessionController implements SessionLifecycle {
    private boolean started;
    private final Analytics analytics;
    private final SharedPreferences prefs;
    private final RecordingFactory recorder;
    private final EventTracker dispatcher;

    @NonNull
    private final Uri uri;

    SessionController(@NonNull Context context, @NonNull Uri uri) {
        final ComponentFactory factory = ComponentFactory.getInstance(context);
        this.dispatcher = factory.getEventTracker();
        this.recorder = factory.getRecordingFactory();
        this.analytics = factory.getAnalytics();
        this.prefs = factory.getPreferences();
        this.uri = uri;
    }

    @Override
    public void start() {
        startSession(null, false);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void pause() {
        recorder.stopWithoutCallback();
    }

    @Override
    public void end() {
        SessionEndedEvent event = SessionEndedEvent.create(this.analytics.getId());
        dispatcher.track(event);
        dispatcher.flush();

        // The id is replaced after the ended event is built and flushed, so that event carries the
        // old session's id and the next start uses a new one.
        this.analytics.regenerate();
        this.started = false;

        recorder.stopWithoutCallback();
        // Store the offset of the local time
        this.prefs
                .edit()
                .putLong("garlador-local-time-offset", HawkSigner.getServerTimeOffsetMs())
                .apply();
    }

    void startSession(@Nullable Uri resumedUri, boolean forceResume) {
        if (forceResume || !this.started) {
            SessionStartedEvent event = SessionStartedEvent.create(this.analytics.getId(), this.uri, resumedUri);
            dispatcher.track(event);
        }
        this.started = true;
    }
}
