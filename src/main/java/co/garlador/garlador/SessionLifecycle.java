package co.garlador.garlador;

/**
 * Session steps driven by the app's activities: start when the first activity starts, onResume
 * and pause with each activity, end when the last one stops.
 */
interface SessionLifecycle {
    void start();

    void onResume();

    void pause();

    /**
     * Called when the last activity stops; a later start opens a new session.
     */
    void end();
}
