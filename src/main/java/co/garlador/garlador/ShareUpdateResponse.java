/*
 * The shares answer as Gson reads it; a missing data list stays null, and ShareUpdateTask then
 * hands out nothing.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class ShareUpdateResponse {

    @SerializedName("data")
    List<Share> shares;

    @SerializedName("notifications")
    @Nullable
    List<NotificationEvent> notifications;

    private ShareUpdateResponse() {}
}
