/*
 * Holds a 30-character random session id, made at construction and replaced on each regenerate;
 * volatile lets other threads see the latest one.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

class SessionIdGenerator implements Analytics {
    private volatile String sessionId;

    SessionIdGenerator() {
        this.regenerate();
    }

    @Override
    public void regenerate() {
        this.sessionId = FileUtils.randomString(30);
    }

    @Override
    @NonNull
    public String getId() {
        return this.sessionId;
    }
}
