package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An event triggered when this user has opened a share that another user sent.
 *
 * An event of this type can optionally refer to a Share.
 */
@SuppressWarnings("WeakerAccess")
public final class ReceivedShareOpenedEvent extends NotificationEvent implements Serializable {

    /**
     * Kept fixed so that instances serialized earlier still read back.
     */
    private static final long serialVersionUID = 1L;

    private final boolean isFirstSession;

    @NonNull
    private final String senderUserId;

    /**
     * Null when the notification carried no share object.
     */
    @Nullable
    private final Share share;

    @NonNull
    private final Date date;

    /**
     * Built by NotificationEvent.Deserializer for the "received-share-opened" type.
     */
    ReceivedShareOpenedEvent(boolean isFirstSession, @NonNull String senderUserId, @Nullable Share share, @NonNull Date date) {
        this.isFirstSession = isFirstSession;
        this.senderUserId = senderUserId;
        this.share = share;
        this.date = date;
    }

    /**
     * Get the opened share.
     *
     * @return The received share, or <code>null</code>
     */
    @Keep
    @Nullable
    public Share getShare() {
        return share;
    }

    /**
     * Get the userId of the user who sent the share
     *
     * @return The sending userId
     */
    @Keep
    @NonNull
    public String getSenderUserId() {
        return senderUserId;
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

    @Keep
    @Override
    @NonNull
    public Date getCreatedAt() {
        return date;
    }

    /**
     * ReceivedShareOpenedEvent formatted for logging
     */
    @NonNull
    @Override
    public String toString() {
        // A new format on each call, in the device zone and without an offset.
        DateFormat dateFormat = new LocalIsoDateFormat();
        // %s prints "null" for an absent share, so the log line keeps the same shape.
        return String.format(Locale.ENGLISH,
                "ReceivedShareOpenedEvent(isFirstSession=%s, senderUserId=\"%s\", createdAt=%s, share=%s)",
                isFirstSession,
                senderUserId,
                dateFormat.format(date),
                share);
    }
}
