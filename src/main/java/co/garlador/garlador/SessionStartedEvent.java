/*
 * Builds a session-started event whose data holds the resumed URI, if any, after redaction against
 * the initial URI.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

class SessionStartedEvent extends ShareEvent {
    private SessionStartedEvent(String sessionId, @Nullable Uri initialUri, @Nullable Uri resumedUri) {
        super("session-started", sessionId);

        // With no resumed URI the redacted field stays null.
        String redactedUri = null;
        if (resumedUri != null) {
            redactedUri = this.redactUrl(initialUri, resumedUri);
        }
        this.data = new EventData(this, sessionId, redactedUri);
    }

    /**
     * A URI that FileUtils parses as a share link is kept whole. Otherwise a non-root path or any
     * query replaces everything after the host with /<REDACTED>, keeping only scheme and host. A
     * URI with an empty or root path and no query is kept unchanged.
     */
    private String redactUrl(@NonNull Uri initialUri, @Nullable Uri resumedUri) {
        if (resumedUri == null) {
            return null;
        } else if (FileUtils.parseShareUri(initialUri, resumedUri) != null) {
            return resumedUri.toString();
        }

        String scheme = resumedUri.getScheme();
        String path = resumedUri.getPath();
        if (!(path == null || path.equals("/") || path.equals("")) || resumedUri.getQuery() != null) {
            if (Debugger.isEnabled()) {
                Log.d("Garlador", "Redacting details from potentially sensitive url");
            }
            String host = "";
            if (resumedUri.getHost() != null) {
                host = resumedUri.getHost();
            }
            String redactedURLString;
            // Without a scheme the result starts directly with the host, which is empty when the
            // URI has none.
            if (scheme == null) {
                redactedURLString = String.format(Locale.ENGLISH, "%s/<REDACTED>", host);
            } else {
                redactedURLString = String.format(Locale.ENGLISH, "%s://%s/<REDACTED>", scheme, host);
            }
            return redactedURLString;
        } else {
            return resumedUri.toString();
        }
    }

    public static SessionStartedEvent create(String sessionId, @NonNull Uri initialUri, @Nullable Uri resumedUri) {
        return new SessionStartedEvent(sessionId, initialUri, resumedUri);
    }
}
