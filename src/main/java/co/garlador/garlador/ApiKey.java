package co.garlador.garlador;

import androidx.annotation.NonNull;

/**
 * An app's Garlador API key, written as {@code <app>:<keyId>:<key>}, e.g.
 * {@code "my-game:k1:c2VjcmV0"}. The app identifier names the app at the API server and in share
 * links; the key id and the key sign requests with Hawk.
 */
final class ApiKey {
    private final String appIdentifier;
    private final String keyId;
    private final String key;

    private ApiKey(@NonNull String appIdentifier, @NonNull String keyId, @NonNull String key) {
        this.appIdentifier = appIdentifier;
        this.keyId = keyId;
        this.key = key;
    }

    /**
     * @throws IllegalArgumentException if the key does not have three non-empty parts.
     */
    @NonNull
    static ApiKey fromString(@NonNull String apiKey) {
        // A limit of -1 keeps trailing empty parts. So "app:k1:" yields three parts with an empty
        // key and is rejected. A key containing ':' yields more than three parts and is rejected
        // too.
        String[] parts = apiKey.split(":", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new IllegalArgumentException("Malformed Garlador API key, expected <app>:<keyId>:<key>");
        }
        return new ApiKey(parts[0], parts[1], parts[2]);
    }

    /**
     * The app's name at the API server, as in /apps/{app}/.
     */
    @NonNull
    String getAppIdentifier() {
        return appIdentifier;
    }

    @NonNull
    String getKeyId() {
        return keyId;
    }

    @NonNull
    String getKey() {
        return key;
    }

    /**
     * The public part of the key, which share links carry as their path; the secret key never
     * leaves the device.
     */
    @NonNull
    String getValue() {
        // Returns the same value as getAppIdentifier.
        return appIdentifier;
    }
}
