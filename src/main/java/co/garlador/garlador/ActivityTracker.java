package co.garlador.garlador;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Follows which activities of the app are started and drives the session from them: the first
 * activity to start starts a session, and the app going to the background (the last started
 * activity stopping) ends it. Activities are kept as a set, so a start that Garlador replays by
 * hand for the activity it was started from counts once when the system starts that activity
 * too. Lifecycle callbacks all arrive on the main thread.
 */
class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    private final SessionLifecycle session;
    /**
     * Weak keys, so an activity that is collected without its stop being seen drops out of the
     * set.
     */
    private final Set<Activity> startedActivities =
            Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    ActivityTracker(@NonNull SessionLifecycle session) {
        this.session = session;
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // A created activity is not yet visible; the session follows starts and stops only.
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // add is false for an instance already started, so only the change from none to one starts
        // a session.
        if (startedActivities.add(activity) && startedActivities.size() == 1) {
            session.start();
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Forwarded for every activity, not only the first.
        session.onResume();
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        session.pause();
    }

    /**
     * A stop of an activity whose start was not seen, e.g. one running before the tracker was
     * registered, changes nothing.
     */
    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // An activity stopped to be recreated, e.g. on rotation, is followed by its new instance.
        if (startedActivities.remove(activity) && startedActivities.isEmpty()
                && !activity.isChangingConfigurations()) {
            // Reached only when the last tracked activity stops for good. After a configuration
            // change the set is still emptied, so the new instance's start calls session.start()
            // again.
            session.end();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        // The session keeps no per-activity state.
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // A destroyed activity has already stopped, which ended its part of the session.
    }
}
