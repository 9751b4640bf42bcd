/*
 * Gson-mapped share response; the ID is read from the nested data object, or null when that object
 * is absent.
 */
package co.garlador.garlador;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

class ShareResponse {
    @SerializedName("data") @Nullable
    private ShareData data;

    @Nullable
    public String getId() {
        return this.data != null ? this.data.id : null;
    }
}
