package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

/**
 * An image drawn over the last frame of a recording's media and preview.
 */
abstract class FrameOverlay implements FieldWriter {

    /**
     * Each call opens a new stream, and drawOverlay closes the one it gets.
     */
    abstract InputStream openStream(Context context) throws IOException;

    /**
     * Draws the overlay image over the whole frame, stretched to the frame's size. A mutable frame
     * is drawn on in place, an immutable one is copied first. When the image can't be read, the
     * frame is returned unchanged.
     */
    @NonNull
    Bitmap drawOverlay(@NonNull Context context, @NonNull Bitmap frame) {
        InputStream stream = null;
        try {
            stream = openStream(context);
            Bitmap overlay = BitmapFactory.decodeStream(stream);
            if (overlay == null) {
                Debugger.logWarn("Unable to decode the last frame overlay, skipping it");
                return frame;
            }

            // A Canvas can only draw on a mutable bitmap; the copy is a new mutable ARGB_8888
            // bitmap, and the caller's frame stays untouched.
            Bitmap result = frame.isMutable() ? frame : frame.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(result);
            // A null source rect takes the whole overlay and scales it into the destination;
            // FILTER_BITMAP_FLAG smooths that scaling.
            canvas.drawBitmap(overlay, null, new Rect(0, 0, result.getWidth(), result.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            // The overlay is decoded again on every call, so its pixels are freed here and not
            // left to the collector.
            overlay.recycle();
            return result;
        } catch (IOException e) {
            Debugger.logWarn("Unable to open the last frame overlay: %s", e.getMessage());
            return frame;
        } finally {
            // Runs on every path, including the decode failure return; stream is still null when
            // openStream threw.
            FileUtils.closeQuietly(stream);
        }
    }

    /**
     * Reads the overlay RecordingSerializer stored: Gson writes an AssetOverlay as its
     * "assetPath" and a DrawableOverlay as its "drawableRes".
     */
    static class Deserializer implements JsonDeserializer<FrameOverlay> {
        @Override
        public FrameOverlay deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject jsonObject = json.getAsJsonObject();
            // assetPath is checked first, so an object with both keys is read as an asset overlay.
            if (jsonObject.has("assetPath")) {
                return new AssetOverlay(jsonObject.get("assetPath").getAsString());
            }
            if (jsonObject.has("drawableRes")) {
                return new DrawableOverlay(jsonObject.get("drawableRes").getAsInt());
            }
            // An object with neither key, such as an empty one, makes the whole parse fail.
            throw new JsonParseException("Unknown frame overlay: " + json);
        }
    }
}
