package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * One entry of the server's share behaviors: for one kind of share, the behavior flags of each
 * target package. A type this SDK doesn't know is read as null.
 */
class ShareBehavior {
    @SerializedName("type") @Nullable
    SharingManager.InternalShareStrategy type;

    /**
     * Keys are target package names; values are that package's behavior flags.
     */
    @SerializedName("behaviors") @Nullable
    Map<String, Integer> internalBehaviors;
}
