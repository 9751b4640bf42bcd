package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Locale;

/**
 * Class representing a referral code. A referral code belongs to a user and identifies them in
 * shares. The referral code is also attached to URLs when the user shares.
 */
public class ReferralCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userId;
    private final String shareId;


    ReferralCode(@Nullable String userId, @Nullable String shareId) {
        // A userId shorter than 8 characters is dropped. Lookups then fall back to the stored
        // preference.
        if (userId == null || userId.length() < 8) {
            userId = null;
        }

        this.userId = userId;
        this.shareId = shareId;
    }

    /**
     * Returns the userId, or an empty string if it is not known.
     *
     * @return the userId
     */
    @NonNull
    @Keep
    public String getUserId() {
        // Never throws. Runtime errors are reported and give an empty string.
        try {
            String userId = resolveUserId();
            if (userId == null) {
                return "";
            } else {
                return userId;
            }
        } catch (RuntimeException e) {
            Debugger.reportThrowable(e);
            return "";
        }
    }

    /**
     * Unlike getUserId, exceptions from the lookup propagate here.
     */
    boolean hasUserId() {
        return resolveUserId() != null;
    }

    /**
     * Falls back to the stored referral link when no userId was given.
     */
    @Nullable
    private String resolveUserId() {
        // The constructor value wins. Otherwise the preference is read on every call, so the
        // result can change over time.
        String userId = this.userId;
        if (userId != null) {
            return userId;
        }
        final ComponentFactory components = ComponentFactory.getInstance();
        return components.getPreferences().getString("garlador-referral-link", null);
    }

    /**
     * Returns the shareId, or an empty string if it is not known.
     * @return the shareId
     */
    @Keep
    @NonNull
    public String getShareId() {
        return shareId == null ? "" : shareId;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReferralCode that = (ReferralCode) o;
        // Equality and hashCode use the concatenated userId and shareId. Codes with the same
        // concatenation are equal even if split differently, and the result can change once a
        // stored userId appears.
        return this.toString().equals(that.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * ReferralCode as used in share URLs.
     * For a readable form, see {@link #toString(boolean)}
     */
    @NonNull
    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * ReferralCode formatted
     *
     * @param verbose <code>true</code> for a readable form, <code>false</code> for the
     *                concatenation of userId and shareId
     */
    @Keep
    @NonNull
    public String toString(boolean verbose) {
        if (!verbose) {
            return getUserId() + getShareId();
        }
        return String.format(Locale.ENGLISH, "ReferralCode(userId=\"%s\", shareId=\"%s\")",
                getUserId(), getShareId());
    }


}
