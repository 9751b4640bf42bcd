package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builder for start(). Every field may stay null; null fields fall back to defaults in the
 * Garlador constructor.
 */
public final class GarladorConfig {
    private String wrapperName;
    private String wrapperVersion;
    private BaseEventListener eventListener;
    private Uri baseUrl;
    private String apiUrl;

    /**
     * Public and kept so callers can build a config reflectively or from wrappers.
     */
    @Keep
    public GarladorConfig() {

    }

    /**
     * Configure the name and version of the Garlador wrapper you are using.
     * @param name The name of the wrapper in use.
     * @param version The version of the wrapper in use.
     * @return The same config for chaining.
     */
    @Keep
    public GarladorConfig wrapper(@NonNull String name, @NonNull String version) {
        this.wrapperName = name;
        this.wrapperVersion = version;

        return this;
    }

    /**
     * Set the share click event listener.
     * @param eventListener The EventListener to listen to share click events from Garlador.
     * @return The same config for chaining.
     */
    @Keep
    public GarladorConfig eventListener(@NonNull EventListener eventListener) {
        // Shares one field with baseEventListener(); whichever is called last wins.
        this.eventListener = eventListener;
        return this;
    }

    /**
     * Set the base event listener.
     * @param eventListener The listener of callback events triggered by Garlador.
     * @return The same config for chaining.
     */
    @Keep
    public GarladorConfig baseEventListener(@NonNull BaseEventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    /**
     * Set the base url of share links.
     * @param baseUrl The base URL to use when generating share URLs.
     * @return The same config for chaining.
     */
    @Keep
    public GarladorConfig baseUrl(@NonNull Uri baseUrl) {
        // Overrides the share base URL that would otherwise be derived from the API key. It is
        // also what handleDeepLink matches incoming URLs against.
        this.baseUrl = baseUrl;
        return this;
    }

    /**
     * Set the URL of the sharing API server.
     * @param apiUrl The URL the API client sends its requests to.
     * @return The same config for chaining.
     */
    @Keep
    public GarladorConfig apiUrl(@NonNull String apiUrl) {
        this.apiUrl = apiUrl;
        return this;
    }

    @Nullable
    String getWrapperName() {
        return wrapperName;
    }

    @Nullable
    String getWrapperVersion() {
        return wrapperVersion;
    }

    @Nullable
    BaseEventListener getEventListener() {
        return eventListener;
    }

    @Nullable
    Uri getBaseUrl() {
        return baseUrl;
    }

    @Nullable
    String getApiUrl() {
        return apiUrl;
    }
}
