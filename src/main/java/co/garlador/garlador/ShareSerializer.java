/*
 * Converts Share objects to and from Gson JSON objects that use a fixed set of keys. serialize
 * writes the referral code under "id" or "shareId", followed by url, state, isSubmitted, both
 * dates as ISO strings or JSON null, the data map and the optional gifState, mediaId and baseUrl
 * keys. deserializeShare reads the same keys back, supplying defaults for a missing url or data.
 * Referral-code strings are parsed by a provider taken from ComponentFactory at construction.
 * Dates go through a per-thread IsoDateFormat fetched on each call.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

class ShareSerializer implements JsonDeserializer, JsonSerializer<Share> {
    private final ReferralCodeProvider referralCodes;

    ShareSerializer() {
        referralCodes = ComponentFactory.getInstance().getReferralCodeProvider();
    }

    /**
     * Type handed to context.deserialize so the "data" object is read into the Map<String, Object>
     * that Share takes.
     */
    static final Type dataType = new StringObjectMapType().getType();

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Delegates to the typed method, so both entry points share one parsing path.
        return deserializeShare(json, typeOfT, context);
    }

    public Share deserializeShare(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        IsoDateFormat isoDateFormat = IsoDateFormat.getThreadInstance();
        JsonObject jsonObject = json.getAsJsonObject();

        // A missing url falls back to "/", so Uri.parse always gets a string.
        String url = "/";
        if (jsonObject.get("url") != null) {
            url = jsonObject.get("url").getAsJsonPrimitive().getAsString();
        }
        // Without a "data" key the share keeps an empty mutable map rather than null.
        Map<String, Object> data = new HashMap<String, Object>();
        if (jsonObject.get("data") != null) {
            data = context.deserialize(jsonObject.get("data").getAsJsonObject(), dataType);
        }
        ReferralCode referralCode;

        // a full referral code is stored under "id", otherwise only the share id is present
        if (jsonObject.get("id") != null) {
            String id = jsonObject.get("id").getAsJsonPrimitive().getAsString();
            // Reverses serialize, which writes referralCode.toString() under "id" when the code
            // has a user id.
            referralCode = referralCodes.parse(id);
        } else {
            JsonElement shareId = jsonObject.get("shareId");
            // A share with neither "id" nor "shareId" cannot be rebuilt, so parsing fails here
            // instead of producing a share with no code.
            if (shareId == null) {
                throw new JsonParseException("Serialized share missing one of the required properties id or shareId");
            }
            // Matches the serialize branch for codes without a user id, which stores only the
            // share id.
            referralCode =
                    new ReferralCode(null, shareId.getAsJsonPrimitive().getAsString());
        }
        Share share = new Share(Uri.parse(url), data, referralCode);
        if (jsonObject.get("state") != null) {
            share.setState((ShareState) context.deserialize(jsonObject.get("state"), ShareState.class));
        }
        // serialize writes a null date as JsonNull, and getAsJsonPrimitive would throw on that, so
        // the isJsonNull check is required.
        if (jsonObject.get("createdAt") != null && !jsonObject.get("createdAt").isJsonNull()) {
            share.setCreatedAt(isoDateFormat.parse(jsonObject.get("createdAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }
        if (jsonObject.get("updatedAt") != null && !jsonObject.get("updatedAt").isJsonNull()) {
            share.setUpdatedAt(isoDateFormat.parse(jsonObject.get("updatedAt").getAsJsonPrimitive().getAsString(), new ParsePosition(0)));
        }
        if (jsonObject.get("isSubmitted") != null) {
            share.setSubmitted(jsonObject.get("isSubmitted").getAsJsonPrimitive().getAsBoolean());
        }
        if (jsonObject.get("gifState") != null) {
            // The key's presence alone marks the fallback, whatever its value; serialize only ever
            // writes "fallback".
            share.markFallback();
        }
        if (jsonObject.get("mediaId") != null) {
            share.setMediaId(jsonObject.get("mediaId").getAsString());
        }
        JsonElement baseUrl = jsonObject.get("baseUrl");
        if (baseUrl != null) {
            share.setBaseUrl(baseUrl.getAsString());
        }
        return share;
    }

    @SuppressWarnings("unchecked")
    @Override
    public JsonElement serialize(Share share, Type typeOfSrc, JsonSerializationContext context) {
        IsoDateFormat isoDateFormat = IsoDateFormat.getThreadInstance();
        JsonObject jsonObject = new JsonObject();
        ReferralCode referralCode = share.getReferralCode();
        // a referral code with a user id is written whole, otherwise only the share id
        if (referralCode.hasUserId()) {
            jsonObject.add("id", new JsonPrimitive(referralCode.toString()));
        } else {
            jsonObject.add("shareId", new JsonPrimitive(referralCode.getShareId()));
        }
        jsonObject.add("url", new JsonPrimitive(share.getUrl().toString()));
        // Gson uses the enum's @SerializedName values, e.g. CLICKED is written as "clicked".
        jsonObject.add("state", context.serialize(share.getState(), ShareState.class));
        jsonObject.add("isSubmitted", new JsonPrimitive(share.isSubmitted()));
        // A null date is written as an explicit JSON null rather than omitted, and
        // deserializeShare skips it.
        jsonObject.add("createdAt",
                share.getCreatedAt() != null ? new JsonPrimitive(isoDateFormat.format(share.getCreatedAt())) : JsonNull.INSTANCE);
        jsonObject.add("updatedAt",
                share.getUpdatedAt() != null ? new JsonPrimitive(isoDateFormat.format(share.getUpdatedAt())) : JsonNull.INSTANCE);
        if (share.isFallback()) {
            jsonObject.add("gifState", new JsonPrimitive("fallback"));
        }
        if (share.getMediaId() != null) {
            jsonObject.add("mediaId", new JsonPrimitive(share.getMediaId()));
        }
        // The map is serialized through the context, so nested values use whatever adapters that
        // context has registered.
        JsonElement data = context.serialize(share.getData());
        jsonObject.add("data", data);
        String baseUrl = share.getBaseUrl();
        if (baseUrl != null) {
            jsonObject.add("baseUrl", new JsonPrimitive(baseUrl));
        }
        return jsonObject;
    }
}
