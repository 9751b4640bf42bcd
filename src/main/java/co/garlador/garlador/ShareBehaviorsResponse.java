package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The server's share behaviors for this app. "simpleSharing" may be absent and left null.
 */
class ShareBehaviorsResponse {
    @SerializedName("data") @Nullable
    List<ShareBehavior> behaviors;

    /**
     * Boxed so an absent field stays null rather than reading as false.
     */
    @SerializedName("simpleSharing") @Nullable
    Boolean simpleSharing;
}
