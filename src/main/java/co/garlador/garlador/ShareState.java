/*
 * Share lifecycle states, stored in JSON under the lowercase names given by @SerializedName.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum ShareState {
    @SerializedName("sent") SENT,
    @SerializedName("clicked") CLICKED,
    @SerializedName("opened") OPENED,
    @SerializedName("installed") INSTALLED,
}
