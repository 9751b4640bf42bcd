package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * The values of a share configuration. Unset fields stay null, so that
 * {@link ShareConfig#mergeWith(ShareConfig)} can tell them from set ones; the getters give the
 * defaults.
 */
class ImmutableShareConfig {
    String recordingId;
    Integer fallbackImage;
    String fallbackImageAsset;
    Uri url;
    SharingStrategy strategy;
    String message;
    String modalTitle;
    Map<String, Object> data;

    ImmutableShareConfig() {
    }

    @Nullable
    String getRecordingId() {
        return recordingId;
    }

    /**
     * @return The drawable resource id of the fallback image, or 0 when none is set
     */
    int getFallbackImage() {
        return fallbackImage == null ? 0 : fallbackImage;
    }

    @Nullable
    String getFallbackImageAsset() {
        return fallbackImageAsset;
    }

    @NonNull
    SharingStrategy getStrategy() {
        // An unset strategy shares media.
        return strategy == null ? SharingStrategy.MEDIA : strategy;
    }

    @NonNull
    String getMessage() {
        return message == null ? "" : message;
    }

    @Nullable
    String getModalTitle() {
        return modalTitle;
    }

    /**
     * A new share of this configuration's URL and data, identified by the given referral code.
     */
    @NonNull
    Share createShare(@NonNull ReferralCode referralCode) {
        // url and data go in as stored and are null when unset; only the referral code tells one
        // share from another.
        return new Share(url, data, referralCode);
    }
}
