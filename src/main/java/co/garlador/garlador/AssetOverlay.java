package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

class AssetOverlay extends FrameOverlay {
    final String assetPath;

    AssetOverlay(String assetPath) {
        this.assetPath = assetPath;
    }

    @Override
    InputStream openStream(Context context) throws IOException {
        // assetPath is resolved relative to the app's assets, not the file system.
        return context.getAssets().open(assetPath);
    }

    @Override
    public void addOptions(final @NonNull JsonObject request, final @NonNull String prefix) {
        // The overlay is described as "path"; the extension is sent only when FileUtils finds one.
        request.put(prefix + ".lastFrameOverlay", "path");
        final String ext = FileUtils.getExtension(assetPath);
        if (ext != null) {
            request.put(prefix + ".lastFrameOverlayExt", ext);
        }
    }

    @Override
    public void addOptions(final @NonNull StringBuilder request, final @NonNull String prefix) {
        // Same keys as the JSON form, written as space separated key=value pairs.
        request.append(prefix).append(".lastFrameOverlay=path");
        final String ext = FileUtils.getExtension(assetPath);
        if (ext != null) {
            request
                .append(" ").append(prefix)
                .append(".lastFrameOverlayExt=").append(ext);
        }
    }
}
