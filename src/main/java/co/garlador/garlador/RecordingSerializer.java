/*
 * Converts a Recording to and from a flat JSON object through Gson. Reading rebuilds a
 * RecordingConfig from the stored config keys through its public setters, wraps it in a new
 * Recording, then restores per-recording state (frame rate, media id, size, finish time) on that
 * object. Writing emits the same keys from the Recording's getters, so a key renamed on only one
 * side breaks restoring stored recordings.
 */
package co.garlador.garlador;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.bind.util.ISO8601Utils;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * Reads and writes Recording JSON. The key names here must match those in serialize, or stored
 * recordings will not round-trip.
 */
class RecordingSerializer implements JsonDeserializer, JsonSerializer<Recording> {

    /**
     * Keys frameRate, width and height are read unconditionally, while mediaId and dateFinished
     * may be absent; a missing or unparsable dateFinished leaves the finish time null.
     */
    public Recording deserializeRecording(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject jsonObject = json.getAsJsonObject();

        Recording recording = createRecording(jsonObject, context);
        // frameRate is the recording's own rate, kept apart from targetFrameRate, which goes into
        // the config.
        recording.setFrameRate(jsonObject.get("frameRate").getAsInt());
        if (jsonObject.has("mediaId")) {
            recording.setTempName(jsonObject.get("mediaId").getAsString());
        }
        recording.onSizeChanged(jsonObject.get("width").getAsInt(), jsonObject.get("height").getAsInt());
        Date dateFinished = parseDate(jsonObject, "dateFinished");
        recording.setFinishTime(dateFinished);

        return recording;
    }

    @NonNull
    private Recording createRecording(JsonObject jsonObject, JsonDeserializationContext context) {
        RecordingConfig recordingConfig = new RecordingConfig();

        BaseOverflowStrategy strategy = context.deserialize(jsonObject.get("overflowStrategy"), BaseOverflowStrategy.class);
        Rect cropRect = context.deserialize(jsonObject.get("cropRect"), Rect.class);



        // Values pass through the config setters, so they are clamped again on load: a stored
        // maxFrames of 0 becomes 1, a negative lastFrameDelay becomes 0, peakLocation 1.5 becomes
        // 1. The explicit playbackFrameRate call marks that rate as set, so the 1.2x value
        // frameRate derives is replaced: targetFrameRate 10 first yields 12, then
        // targetPlaybackFrameRate 15 overrides it.
        recordingConfig.setOverflowStrategy(strategy)
                .id(jsonObject.get("identifier").getAsString())
                .setCropRect(cropRect)
                .frameRate(jsonObject.get("targetFrameRate").getAsInt())
                .lastFrameDelay(jsonObject.get("lastFrameDelay").getAsInt())
                .maxFrames(jsonObject.get("maxFrames").getAsInt())
                .playbackFrameRate(jsonObject.get("targetPlaybackFrameRate").getAsInt())
                .peakLocation(jsonObject.get("peakLocation").getAsDouble());

        // Only the first present overlay key is applied, in the order asset name, drawable id,
        // FrameOverlay object; a drawable id of 0 means no overlay. serialize writes only
        // lastFrameOverlay.
        if (jsonObject.has("lastFrameOverlayUrl")) {
            recordingConfig.lastFrameOverlayAsset(jsonObject.get("lastFrameOverlayUrl").getAsString());
        } else if (jsonObject.has("lastFrameOverlayImage")) {
            int overlayImage = jsonObject.get("lastFrameOverlayImage").getAsInt();
            if (overlayImage != 0) {
                recordingConfig.lastFrameOverlay(overlayImage);
            }
        } else if (jsonObject.has("lastFrameOverlay")) {
            FrameOverlay overlay = context.deserialize(jsonObject.get("lastFrameOverlay"), FrameOverlay.class);
            recordingConfig.setFrameOverlay(overlay);
        }

        return new Recording(recordingConfig, false);
    }

    /**
     * The raw JsonDeserializer type makes this return Object, so it delegates to the typed method.
     */
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return deserializeRecording(json, typeOfT, context);
    }


    public JsonElement serialize(Recording src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("overflowStrategy", context.serialize(src.getOverflowStrategy(), BaseOverflowStrategy.class));
        jsonObject.add("cropRect", context.serialize(src.getCropRect()));
        jsonObject.addProperty("identifier", src.getRecordingId());
        jsonObject.addProperty("targetFrameRate", src.getTargetFrameRate());
        jsonObject.addProperty("lastFrameDelay", src.getLastFrameDelay());
        jsonObject.addProperty("targetPlaybackFrameRate", src.getPlaybackFrameRate());
        jsonObject.addProperty("maxFrames", src.getMaxFrames());
        jsonObject.addProperty("width", src.getWidth());
        jsonObject.addProperty("height", src.getHeight());
        Date dateFinished = src.getFinishTime();
        if (dateFinished != null) {
            // Written as ISO 8601 with milliseconds, the form parseDate reads back; the key is
            // left out when there is no finish time.
            jsonObject.addProperty("dateFinished", ISO8601Utils.format(dateFinished, true));
        }
        jsonObject.addProperty("peakLocation", src.getPeakLocation());
        FrameOverlay frameOverlay = src.getFrameOverlay();
        if (frameOverlay != null) {
            jsonObject.add("lastFrameOverlay", context.serialize(frameOverlay));
        }
        jsonObject.addProperty("frameRate", src.getFrameRate());
        jsonObject.addProperty("mediaId", src.getTempName());
        return jsonObject;
    }

    @Nullable
    private Date parseDate(JsonObject json, String fieldName) {
        JsonElement dateFinishedJson = json.get(fieldName);
        if (dateFinishedJson == null) {
            return null;
        }
        String dateString = dateFinishedJson.getAsString();
        if (dateString == null) {
            return null;
        }
        try {
            return ISO8601Utils.parse(dateString, new ParsePosition(0));
        } catch (ParseException e) {
            Debugger.logDebug("Failed to parse recording date: ");
            return null;
        }
    }
}
