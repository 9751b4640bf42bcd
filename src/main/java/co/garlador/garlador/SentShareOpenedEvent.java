package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An event triggered when a share sent by this user has been opened.
 *
 * An event of this type can optionally refer to a Share.
 */
@SuppressWarnings("WeakerAccess")
public final class SentShareOpenedEvent extends NotificationEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean isFirstSession;

    @NonNull
    private final String receiverUserId;

    @Nullable
    private final Share share;

    @NonNull
    private final Date date;



    /**
     * No null checks. Callers must pass a non-null receiverUserId and date, which getCreatedAt and
     * toString use directly.
     */
    SentShareOpenedEvent(boolean isFirstSession, @NonNull String receiverUserId, @Nullable Share share, @NonNull Date date) {
        this.isFirstSession = isFirstSession;
        this.receiverUserId = receiverUserId;
        this.share = share;
        this.date = date;
    }

    /**
     * Get the shared object.
     *
     * @return The sent share, or <code>null</code>
     */
    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    /**
     * Get the receiving userId
     *
     * @return The receiving userId
     */
    @Keep
    @NonNull
    public String getReceiverUserId() {
        return receiverUserId;
    }


    /**
     * Checks whether the link was opened as a first session
     *
     * @return <code>True</code> if a new session, <code>False</code> else
     */
    @Keep
    public boolean isFirstSession() {
        return isFirstSession;
    }

    /**
     * Timestamp of the event
     *
     * @return The event time
     */
    @Keep
    @Override
    @NonNull
    public Date getCreatedAt() {
        return date;
    }

    /**
     * SentShareOpenedEvent formatted for logging
     */
    @NonNull
    @Override
    public String toString() {
        // A new formatter is made on each call, since DateFormat instances are not thread-safe.
        DateFormat dateFormat = new LocalIsoDateFormat();
        return String.format(Locale.ENGLISH,
                "SentShareOpenedEvent(isFirstSession=%s, receiverUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession,
                receiverUserId,
                dateFormat.format(date),
                share);
    }


}
