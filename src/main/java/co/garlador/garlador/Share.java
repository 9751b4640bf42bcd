package co.garlador.garlador;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Class representing a shared link and its properties.
 */
public class Share implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    @SerializedName("isSubmitted")
    private boolean isSubmitted = false;

    /**
     * Orders shares newest first. Passing anything that is not a Share throws ClassCastException.
     */
    @Override
    public int compareTo(@NonNull Object o) {
        return compareCreatedAt((Share) o);
    }

    /**
     * The {@link ShareState} associated with this share.
     */
    @SerializedName("state")
    private ShareState state;

    /**
     * The {@link ReferralCode} associated with this share.
     */
    @SerializedName("id")
    @NonNull
    private ReferralCode referralCode;

    /**
     * The path, query and fragment of the url associated with this share.
     */
    @SerializedName("url")
    private Uri url;

    @SerializedName("createdAt")
    private Date createdAt;

    @SerializedName("updatedAt")
    private Date updatedAt;

    /**
     * Any custom data that was passed with the share.
     */
    @SerializedName("data")
    private Map<String, Object> data;

    @SerializedName("gifState")
    private String gifState;

    @SerializedName("baseUrl")
    private String baseUrl;

    @SerializedName("mediaId")
    private String mediaId;

    /**
     * Whether the share still waits for its update from the server; not serialized.
     */
    private transient boolean updatePending;

    /**
     * A new share starts as SENT with updatedAt equal to createdAt. A null data map becomes an
     * empty HashMap; a given map is kept as the same reference, not copied.
     */
    Share(@Nullable Uri url, @Nullable Map<String, Object> data, @NonNull ReferralCode referralCode) {
        this.referralCode = referralCode;
        this.state = ShareState.SENT;
        this.createdAt = FileUtils.currentDate();
        this.updatedAt = this.createdAt;
        this.data = data == null ? new HashMap<String, Object>() : data;
        setUrl(url);
    }

    /**
     * Returns the {@link ReferralCode} of this share
     *
     * @return The referral code identifying the sharer
     */
    @NonNull
    @Keep
    public ReferralCode getReferralCode() {
        return referralCode;
    }

    @NonNull
    String getShareId() {
        return referralCode.getShareId();
    }

    /**
     * Get the state of the shared link
     *
     * @return The state of the shared object
     */
    @Keep
    @NonNull
    public ShareState getState() {
        return state;
    }

    void setState(ShareState state) {
        this.state = state;
    }

    /**
     * When the shared object was created
     *
     * @return The timestamp of when the shared object was created
     */
    @Keep
    @NonNull
    public Date getCreatedAt() {
        return createdAt;
    }

    void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * When the shared object was last updated
     *
     * @return The timestamp of when the shared object was updated
     */
    @Keep
    @NonNull
    public Date getUpdatedAt() {
        return updatedAt;
    }

    void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * Return any arbitrary data that was included when creating the shared object.
     *
     * @return The extra custom data fields sent with the shared object
     */
    @Keep
    @NonNull
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * The custom data of the share as a JSON-serialized string.
     *
     * @return The extra custom data fields in a JSON-serialized string
     */
    @Keep
    @NonNull
    public String getDataAsJson() {
        return ComponentFactory.getInstance().getGson().toJson(data);
    }

    /**
     * Returns the path, query and fragment of the shared URL.
     *
     * @return The URL of the shared object
     *
     * @see #buildShareUrl(String, String)
     */
    @Keep
    @NonNull
    public Uri getUrl() {
        return url;
    }

    /**
     * Keeps only the path, query and fragment, so scheme and host are dropped. A null URL or a
     * failed rebuild becomes "/".
     */
    private void setUrl(@Nullable Uri url) {
        if (url == null) {
            url = Uri.parse("/");
        } else {
            try {
                Uri.Builder builder = new Uri.Builder();
                builder.encodedPath(url.getEncodedPath());
                builder.encodedQuery(url.getEncodedQuery())
                        .fragment(url.getFragment());
                url = builder.build();
            } catch (RuntimeException e) {
                Debugger.reportThrowable(e);
                url = Uri.parse("/");
            }
        }

        this.url = url;
    }

    void markFallback() {
        this.gifState = "fallback";
    }

    boolean isFallback() {
        return "fallback".equals(this.gifState);
    }

    /**
     * Stores the host followed directly by the path, with no scheme.
     */
    void setBaseUrl(@NonNull Uri url) {
        this.baseUrl = url.getHost() + url.getPath();
    }

    void setBaseUrl(@NonNull String baseUrl) {
        this.baseUrl = baseUrl;
    }

    String getBaseUrl() {
        return baseUrl;
    }

    @NonNull
    @Override
    public String toString() {
        DateFormat dateFormat = new LocalIsoDateFormat();
        return String.format(Locale.ENGLISH,
                "Share(state=%s, referralCode=%s, url=\"%s\", data=%s, createdAt=%s, updatedAt=%s)",
                state,
                referralCode.toString(true),
                url,
                data,
                dateFormat.format(createdAt),
                dateFormat.format(updatedAt));
    }


    /**
     * Builds the https link URL for this share, with the referral code in the <code>_m</code>
     * query parameter when a userId is known.
     *
     * @param baseUrl authority part of the url
     * @param deepLinkPattern the path to start with, or empty/null for <code>/</code>
     *
     * @return The share url
     */
    @NonNull
    Uri buildShareUrl(@NonNull String baseUrl, @Nullable String deepLinkPattern) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority(baseUrl);
        if (deepLinkPattern == null || deepLinkPattern.isEmpty()) {
            deepLinkPattern = "/";
        }
        builder.encodedPath(deepLinkPattern);

        // A root path adds nothing. The leading slash is stripped so appending does not produce a
        // double slash.
        String urlPath = url.getPath().equals("/") ? "" : url.getPath();
        if (urlPath.startsWith("/")) {
            urlPath = urlPath.substring(1);
        }
        if (!urlPath.isEmpty()) {
            builder.appendEncodedPath(urlPath);
        }
        if (url.getQuery() != null) {
            // The query is set before _m so that appendQueryParameter adds to the existing query
            // instead of being replaced.
            builder.encodedQuery(url.getQuery());
        }
        // _m is only added when a userId resolves. Otherwise the link carries no referral.
        if (referralCode.hasUserId()) {
            builder.appendQueryParameter("_m", referralCode.toString());
        }
        builder.fragment(url.getFragment());
        return builder.build();
    }

    boolean isSubmitted() {
        return isSubmitted;
    }

    void setSubmitted(boolean isSubmitted) {
        this.isSubmitted = isSubmitted;
    }

    void setUpdatePending(boolean updatePending) {
        this.updatePending = updatePending;
    }

    @Nullable
    String getMediaId() {
        return mediaId;
    }

    void setMediaId(@Nullable String mediaId) {
        this.mediaId = mediaId;
    }

    public int compareCreatedAt(@NonNull Share other) {
        // Compares other to this, so later createdAt values sort first.
        return other.createdAt.compareTo(this.createdAt);
    }

}
