package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Encodes a one-frame recording, such as a screenshot, as a PNG. It is created on first use by
 * MediaEncoder.ensurePngEncoder and is not among the encoders of createEncoders.
 */
class PngEncoder extends MediaEncoder {

    /**
     * The last frame is the one encoded, with the last-frame overlay drawn over it. Null when
     * there is no frame or it can't be read.
     */
    @Override
    @Nullable
    File encode(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames)
            throws EncodeException {
        if (frames.isEmpty()) {
            Debugger.logDebug("No frame to encode as PNG");
            return null;
        }

        // A zero-size holder that the decoder fills. It is released in finally on every path,
        // including the early returns.
        Frame frame = new Frame(0, 0);
        FileOutputStream outputStream = null;
        try {
            Bitmap bitmap = ComponentFactory.getInstance().getBitmapDecoder()
                    .decodeBitmap(frames.get(frames.size() - 1).getAbsolutePath(), null, frame);
            if (bitmap == null) {
                Debugger.logDebug("Unable to decode frame to bitmap");
                return null;
            }

            FrameOverlay overlay = recording.getFrameOverlay();
            if (overlay != null) {
                // The overlay may return a different bitmap, which then replaces the decoded one.
                bitmap = overlay.drawOverlay(context, bitmap);
            }

            // Written to the in-progress file under the temp name, not to the final getFile name.
            File png = getFormat().createFile(context, recording.getRecordingId(), recording.getTempName());
            outputStream = new FileOutputStream(png);
            // PNG is lossless, so the quality argument is ignored.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)) {
                // A failed compress throws, unlike a missing or unreadable frame, which returns
                // null.
                throw new EncodeException("Unable to compress frame to PNG");
            }
            return png;
        } catch (IOException e) {
            throw new EncodeException("Unable to write PNG", e);
        } finally {
            // finally runs before the file is returned, so the stream is closed by the time a
            // caller sees the PNG.
            FileUtils.closeQuietly(outputStream);
            frame.release();
        }
    }

    @Override
    boolean shouldUpload(@NonNull Context context, @NonNull String recordingId, @Nullable String mediaId) {
        File png = getFormat().getFile(context, recordingId, mediaId);
        // An empty file counts as not encoded, so it is never uploaded.
        return png.exists() && png.length() > 0;
    }

    @Override
    MediaFormat getFormat() {
        return MediaFormat.PNG;
    }

    @NonNull
    @Override
    Handler createHandler() {
        return FileUtils.createHandler("PNGEncoder");
    }
}
