package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Encodes a recording as a looping GIF through the native GIF encoder. It needs no codec, so it is
 * always the last encoder of createEncoders.
 */
class FallbackEncoder extends MediaEncoder {

    /**
     * With a dynamic palette every frame is decoded twice: a first pass lets the encoder analyse
     * the colours, the second adds the frames. Frames are shown at the scaled playback rate and the
     * last one, with the overlay drawn over it, for the last-frame delay. Frames that can't be
     * decoded are skipped; null means none could be.
     */
    @Override
    @Nullable
    File encode(@NonNull Context context, @NonNull Recording recording, @NonNull List<File> frames)
            throws EncodeException {
        if (frames.isEmpty()) {
            Debugger.logDebug("No frames to encode as GIF");
            return null;
        }

        final int width = recording.getWidth();
        final int height = recording.getHeight();
        // Milliseconds per frame, cut to whole milliseconds: 15 fps gives 66. A rate of 0 throws
        // ArithmeticException.
        final int frameDelay = 1000 / recording.getScaledPlaybackFrameRate();
        final File gif = getFormat().createFile(context, recording.getRecordingId(), recording.getTempName());
        // Removes any earlier GIF of the same name first. A failed delete is only logged.
        if (!FileUtils.deleteFile(gif)) {
            Debugger.logDebug("Unable to delete previous GIF file.");
        }

        BitmapFactory.Options options = createReusableOptions(width, height);
        // 4 bytes a pixel, matching ARGB_8888: 100x50 takes 20,000 bytes. One buffer serves every
        // frame.
        ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
        // A single frame that readFrame fills on every read. It is released in finally, even when
        // encoding throws.
        Frame frame = new Frame(0, 0);
        int addedFrames = 0;
        try {
            GifEncoder encoder = new GifEncoder(width, height, gif.getAbsolutePath());

            // Only a dynamic palette is built from the frames, so a fixed one skips the first pass.
            for (int pass = encoder.colorTable == GifColorTable.DYNAMIC ? 0 : 1; pass < 2; pass++) {
                for (int frameNo = 0; frameNo < frames.size(); frameNo++) {
                    final boolean isLast = frameNo == frames.size() - 1;
                    Bitmap bitmap = ComponentFactory.getInstance().getBitmapDecoder()
                            .decodeBitmap(frames.get(frameNo).getAbsolutePath(), options, frame);
                    // Frames of another size than the recording's can't go into this GIF.
                    if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                        Debugger.logDebug("Unable to decode frame to bitmap, skipping");
                        continue;
                    }

                    // The overlay is drawn in both passes, so the dynamic palette also holds the
                    // overlay's colours.
                    final FrameOverlay overlay = recording.getFrameOverlay();
                    if (isLast && overlay != null) {
                        bitmap = overlay.drawOverlay(context, bitmap);
                    }

                    // clear resets the position, since copyPixelsToBuffer writes from the position
                    // and advances it. Without it, the second frame would not fit.
                    pixels.clear();
                    bitmap.copyPixelsToBuffer(pixels);
                    if (pass == 0) {
                        // array() is the whole backing array, exactly width*height*4 bytes since
                        // allocate made it.
                        encoder.analyzeFrame(pixels.array());
                    } else {
                        encoder.addFrame(pixels.array(), isLast ? recording.getLastFrameDelay() : frameDelay);
                        addedFrames++;
                    }
                }
            }

            // Counts only frames skipped in the adding pass. The analysing pass is not counted.
            Debugger.tagInt("failedFrames", frames.size() - addedFrames);
            // Persisting also ends the native encoder's GIF, so it runs even without frames.
            boolean written = encoder.persist();
            if (addedFrames <= 0) {
                // If all the frames failed, nothing should be uploaded.
                return null;
            }
            if (!written) {
                throw new EncodeException("Unable to write GIF");
            }
        } finally {
            frame.release();
        }

        return gif;
    }

    @Override
    boolean shouldUpload(@NonNull Context context, @NonNull String recordingId, @Nullable String mediaId) {
        File gif = getFormat().getFile(context, recordingId, mediaId);
        // An empty file counts as not encoded.
        return gif.exists() && gif.length() > 0;
    }

    @Override
    MediaFormat getFormat() {
        return MediaFormat.GIF;
    }

    @NonNull
    @Override
    Handler createHandler() {
        return FileUtils.createHandler("GIFEncoder");
    }
}
