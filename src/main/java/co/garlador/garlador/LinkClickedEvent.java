package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Locale;

/**
 * Represents a user who clicked a link.
 */
@SuppressWarnings("unused")
public final class LinkClickedEvent implements Serializable {
    /**
     * Changing this makes previously serialized events unreadable.
     */
    private static final long serialVersionUID = 1L;

    private Uri url;

    private ReferralCode referralCode;

    LinkClickedEvent(@NonNull Uri url, @Nullable ReferralCode referralCode) {
        this.url = url;
        this.referralCode = referralCode;
    }

    /**
     * The URL the user clicked before opening the app.
     * @return The URL the user clicked before opening the app.
     */
    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    /**
     * The referral code associated with the share link the user clicked before opening the app, or null
     * if the user was not referred to your app.
     * @return The referral code associated with the share link the user clicked before opening the app, or
     * null if the user was not referred to the app.
     */
    @Keep
    @Nullable
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    /**
     * A null referral code prints as "null".
     */
    @Override
    public String toString() {
        return String.format(
            Locale.ENGLISH,
            "LinkClickedEvent(url=\"%s\", referralCode=%s)",
            getUrl(),
            referralCode != null ? referralCode.toString(true) : null
        );
    }

    /**
     * android.net.Uri is not Serializable, so the URL is written as its string form. readObject
     * must read fields in exactly this order. referralCode may be null and round-trips as null.
     */
    private void writeObject(ObjectOutputStream output) throws IOException {
        output.writeObject(url.toString());
        output.writeObject(referralCode);
    }

    private void readObject(ObjectInputStream input)
            throws IOException, ClassNotFoundException {

        // Mirrors writeObject: the URL string first, then the referral code.
        url = Uri.parse((String) input.readObject());
        referralCode = (ReferralCode) input.readObject();
    }
}
