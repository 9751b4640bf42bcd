package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * A notification the API server sends with its events response, such as a share of this user
 * having been opened.
 */
public abstract class NotificationEvent {

    /**
     * Timestamp of the event
     *
     * @return The event time
     */
    @Keep
    @NonNull
    public abstract Date getCreatedAt();

    /**
     * Reads a notification by its "type": "sent-share-opened" or "received-share-opened". Other
     * types, and a notification missing what its event needs, give null, which the dispatch
     * ignores.
     */
    static final class Deserializer implements JsonDeserializer<NotificationEvent> {
        @Override
        @Nullable
        public NotificationEvent deserialize(JsonElement json, Type typeOfT,
                                             JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject();
            JsonElement type = object.get("type");
            // All three members are checked before any is read, since reading a missing one below
            // would fail on null.
            if (type == null || object.get("userId") == null || object.get("createdAt") == null) {
                Debugger.logDebug("Ignoring notification without type, userId or createdAt");
                return null;
            }
            // A missing isFirstSession reads as false.
            boolean isFirstSession = object.has("isFirstSession")
                    && object.get("isFirstSession").getAsBoolean();
            String userId = object.get("userId").getAsString();
            Date date = context.deserialize(object.get("createdAt"), Date.class);
            Share share = null;
            // A share that is absent or not a JSON object leaves the event without one. Both event
            // types accept a null share.
            if (object.get("share") != null && object.get("share").isJsonObject()) {
                share = context.deserialize(object.get("share"), Share.class);
            }
            // A JSON null createdAt passes the check above, because get returns JsonNull, and Gson
            // turns it into a null Date here.
            if (date == null) {
                Debugger.logDebug("Ignoring notification with an unreadable date");
                return null;
            }

            // Type names match exactly, case included. Anything else is dropped rather than
            // failing the whole response.
            switch (type.getAsString()) {
                case "sent-share-opened":
                    return new SentShareOpenedEvent(isFirstSession, userId, share, date);
                case "received-share-opened":
                    return new ReceivedShareOpenedEvent(isFirstSession, userId, share, date);
                default:
                    Debugger.logDebugFormatted("Ignoring notification of type %s", type);
                    return null;
            }
        }
    }
}
