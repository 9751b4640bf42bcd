package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * The "data" object of a {@link ShareEvent}. A session started from a link carries the link and
 * the referral code in its "_m" parameter, which tells the server whose share was opened.
 */
class EventData {
    @Nullable
    String shareTarget;
    @Nullable
    String shareId;
    @Nullable
    String referralCode;
    @Nullable
    final String url;

    EventData(ShareEvent event, String sessionId) {
        this(event, sessionId, null);
    }

    /**
     * @param url The URL the session was started with, or null.
     */
    EventData(ShareEvent event, String sessionId, @Nullable String url) {
        this.url = url;
        if (url != null) {
            // Without an _m parameter the referral code stays null. getQueryParameter returns the
            // value already decoded.
            this.referralCode = Uri.parse(url).getQueryParameter("_m");
        }
    }
}
