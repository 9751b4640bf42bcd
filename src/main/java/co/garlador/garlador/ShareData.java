/*
 * Gson model holding an optional id read from the JSON field id.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class ShareData {
    @SerializedName("id") @Nullable
    String id;
}
