/*
 * Supplies a drawable resource as the last-frame overlay. openStream yields its raw bytes for
 * FrameOverlay.drawOverlay to decode, and both field writers record only the kind "drawable",
 * never the resource id.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * The overlay set with {@link RecordingConfig#lastFrameOverlay(int)}: a bitmap drawable of the
 * app's resources.
 */
class DrawableOverlay extends FrameOverlay {
    /**
     * Gson stores this field as "drawableRes", which FrameOverlay.Deserializer checks to rebuild
     * this overlay.
     */
    @DrawableRes
    final int drawableRes;

    DrawableOverlay(@DrawableRes int drawableRes) {
        this.drawableRes = drawableRes;
    }

    @Override
    InputStream openStream(Context context) throws IOException {
        return context.getResources().openRawResource(drawableRes);
    }

    @Override
    public void writeFieldTo(final @NonNull JsonObject request, final @NonNull String prefix) {
        request.addProperty(prefix + ".lastFrameOverlay", "drawable");
    }

    @Override
    public void appendTo(final @NonNull StringBuilder request, final @NonNull String prefix) {
        // With prefix "share", this appends "share.lastFrameOverlay=drawable".
        request.append(prefix).append(".lastFrameOverlay=drawable");
    }
}
