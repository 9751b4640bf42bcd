package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * The installation's identity at the API server: a random device id, made on first use and kept
 * in the SDK's preferences. The API client sends it with every signed request, and the server
 * keeps the user's referral id under it.
 */
class AppInfo {
    private static final String DEVICE_ID_KEY = "garlador-device-id";

    private final SharedPreferences preferences;

    AppInfo(@NonNull Context context) {
        this.preferences = ComponentFactory.getInstance(context).getPreferences();
    }

    @NonNull
    synchronized String getDeviceId() {
        String deviceId = preferences.getString(DEVICE_ID_KEY, null);
        // Only the first call, or the first after reset, makes an id. The method is synchronized,
        // so two first callers can't store different ids.
        if (deviceId == null) {
            deviceId = FileUtils.randomString(30);
            // apply writes to disk later but updates the in-memory preferences at once, so the
            // next read already sees this id.
            preferences.edit().putString(DEVICE_ID_KEY, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * Forgets the device id, so the next getDeviceId makes a new identity.
     */
    synchronized void reset() {
        preferences.edit().remove(DEVICE_ID_KEY).apply();
    }
}
