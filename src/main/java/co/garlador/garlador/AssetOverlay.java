/*
 * Frame overlay whose image comes from a file packaged in the app's assets and is stored by its
 * asset path. Both writer methods record the same fields under the caller's prefix, one into a
 * Gson JsonObject and one as space-separated key=value text.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;

class AssetOverlay extends FrameOverlay {
    final String assetPath;

    AssetOverlay(String assetPath) {
        this.assetPath = assetPath;
    }

    @Override
    InputStream openStream(Context context) throws IOException {
        // Opens the file through the context's AssetManager, so a path not present in the assets
        // surfaces to the caller as an IOException.
        return context.getAssets().open(assetPath);
    }

    @Override
    public void writeFieldTo(final @NonNull JsonObject request, final @NonNull String prefix) {
        request.addProperty(prefix + ".lastFrameOverlay", "path");
        final String ext = FileUtils.extensionOf(assetPath);
        if (ext != null) {
            request.addProperty(prefix + ".lastFrameOverlayExt", ext);
        }
    }

    @Override
    public void appendTo(final @NonNull StringBuilder request, final @NonNull String prefix) {
        request.append(prefix).append(".lastFrameOverlay=path");
        final String ext = FileUtils.extensionOf(assetPath);
        if (ext != null) {
            request
                .append(" ").append(prefix)
                .append(".lastFrameOverlayExt=").append(ext);
        }
    }
}
