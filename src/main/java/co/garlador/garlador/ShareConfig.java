package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * The <code>ShareConfig</code> is used to configure a share.
 * <p/>
 * <p>Any property that configures <em>the share</em> belongs in the
 * <code>ShareConfig</code>.</p>
 */
public class ShareConfig extends ImmutableShareConfig {

    @Keep
    public ShareConfig() {
    }

    /**
     * Merges this config with the given one; values set on <code>microConfig</code> take precedence,
     * and data maps are combined.
     */
    @NonNull
    ImmutableShareConfig mergeWith(@Nullable ShareConfig microConfig) {
        // This config's data is copied into a new map, so merging never mutates this.data.
        ImmutableShareConfig config = new ImmutableShareConfig();

        if (this.data != null) {
            config.data = new HashMap<>();
            config.data.putAll(this.data);
        }

        // Without microConfig, the copied data stays as is and every other field comes from this
        // config.
        if (microConfig == null) {
            config.recordingId = this.recordingId;
            config.fallbackImage = this.fallbackImage;
            config.fallbackImageAsset = this.fallbackImageAsset;
            config.url = this.url;

            config.strategy = this.strategy;
            config.message = this.message;
            config.modalTitle = this.modalTitle;
        } else {
            // For each field, a non-null value on microConfig wins over this config's value.
            config.recordingId = microConfig.recordingId != null ? microConfig.recordingId : this.recordingId;
            config.fallbackImage = microConfig.fallbackImage != null ? microConfig.fallbackImage : this.fallbackImage;
            config.fallbackImageAsset = microConfig.fallbackImageAsset != null ? microConfig.fallbackImageAsset : this.fallbackImageAsset;
            config.url = microConfig.url != null ? microConfig.url : this.url;

            config.strategy = microConfig.strategy != null ? microConfig.strategy : this.strategy;
            config.message = microConfig.message != null ? microConfig.message : this.message;

            // The data maps are combined key by key, and microConfig wins on clashes. For example,
            // {a:1, b:2} merged with {b:3} gives {a:1, b:3}. If both maps are null, the result has
            // null data.
            if (microConfig.data != null) {
                if (config.data == null) {
                    config.data = new HashMap<>();
                }
                config.data.putAll(microConfig.data);
            }
            config.modalTitle = microConfig.modalTitle != null ? microConfig.modalTitle : this.modalTitle;
        }

        return config;
    }


    /**
     * Sets the recording ID that will be associated with this share.
     *
     * @param recordingId The recording id
     * @return Self, to chain property modifiers
     */
    @NonNull
    @Keep
    public ShareConfig recordingId(@Nullable String recordingId) {
        this.recordingId = recordingId;
        return this;
    }

    /**
     * Sets an optional message that will be used when sharing the content.
     *
     * @param message Text to add to the share
     * @return Self, to chain property modifiers
     */
    @NonNull
    @Keep
    public ShareConfig message(@Nullable String message) {
        this.message = message;
        return this;
    }

    /**
     * An asset intended to be the fallback image used
     * in case an animation is not available.
     *
     * @param fallbackImageAsset Name of fallback image asset to send
     * @return Self, to chain property modifiers
     */
    @NonNull
    @Keep
    public ShareConfig fallbackImageAsset(@Nullable String fallbackImageAsset) {
        this.fallbackImageAsset = fallbackImageAsset;
        return this;
    }

    /**
     * A drawable intended to be the fallback image used
     * in case an animation is not available.
     *
     * @param fallbackImage Drawable to send as a fallback
     * @return Self, to chain property modifiers
     */
    @NonNull
    @Keep
    public ShareConfig fallbackImage(@DrawableRes int fallbackImage) {
        this.fallbackImage = fallbackImage;
        return this;
    }

    /**
     * The URL you want to send the receiving user to.
     *
     * @param url A valid URL or <code>null</code>
     * @return Self, to chain property modifiers
     */
    @NonNull
    @Keep
    public ShareConfig url(@Nullable Uri url) {
        this.url = url;
        return this;
    }

    /**
     * Custom data to attach to the share.
     *
     * @param data JSON-compatible data associated with the shared link
     * @return Self, to chain property modifiers
     */
    @NonNull
    @Keep
    public ShareConfig data(@Nullable Map<String, Object> data) {
        // The map is stored by reference, so later changes by the caller show up until mergeWith
        // copies it.
        this.data = data;
        return this;
    }

    /**
     * Custom data to attach to the share, given as JSON.
     *
     * @param dataAsJson JSON-serialized string deserializable
     *                   as a JSON-compatible Java object, or <code>null</code> to clear the data
     * @return Self, to chain property modifiers
     */
    @NonNull
    @Keep
    public ShareConfig dataAsJson(@Nullable String dataAsJson) {
        if (dataAsJson == null) {
            this.data = null;
        } else {
            // Parsed with the shared Gson instance. Malformed JSON throws, and the JSON literal
            // null yields null data.
            this.data = ComponentFactory.getInstance().getGson().fromJson(dataAsJson, ShareSerializer.dataType);
        }
        return this;
    }


    /**
     * Sets the strategy for the shared recording.
     *
     * @param strategy The chosen sharing strategy, must not be null
     * @return Self, to chain property modifiers
     */
    @NonNull
    @Keep
    public ShareConfig strategy(@NonNull SharingStrategy strategy) {
        // No null check is made. A null here acts as unset, so mergeWith falls back to the other
        // config's strategy.
        this.strategy = strategy;
        return this;
    }

    /**
     * Sets what the modal title will read when you share.
     *
     * @param modalTitle Title of the modal
     * @return Self, to chain property modifiers
     */
    @NonNull
    @Keep
    public ShareConfig modalTitle(@Nullable String modalTitle) {
        this.modalTitle = modalTitle;
        return this;
    }
}
