package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's answer to an events upload: the user id part of this user's referral code, the
 * notifications for this user, the instrumentation sampling rates and a link for this user to
 * open, if any.
 */
class UploadResult {
    @SerializedName("notifications") @Nullable
    List<NotificationEvent> notifications;

    @SerializedName("referralCode") @Nullable
    String referralCode;

    /**
     * Plain ints, so a rate the answer doesn't carry is left at 0.
     */
    @SerializedName("instrumentationRate")
    int instrumentationRate;

    @SerializedName("hfInstrumentationRate")
    int hfInstrumentationRate;

    @SerializedName("lfInstrumentationRate")
    int lfInstrumentationRate;

    /**
     * Null when the server has no link for this user.
     */
    @SerializedName("deepLink") @Nullable
    String deepLink;
}
