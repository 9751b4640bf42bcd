/*
 * Base for media encoders, each running its work on a Handler from createHandler, where
 * encodeAndShare posts an EncodeTask. createEncoders builds, once per process, the encoders this
 * device supports. From API 18 on, that list has a BitmapEncoder only if a test codec can be
 * created and released, followed by a FallbackEncoder. Below API 18 it returns an empty, uncached
 * list. Subclasses supply the format, the encode step and the upload rule; this class handles
 * barrier waits, the fallback image and moving temp files into place.
 */
package co.garlador.garlador;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

abstract class MediaEncoder {
    /**
     * Set only after a build on API 18 or later, so the empty list for older devices is never
     * cached.
     */
    private static volatile List<MediaEncoder> cachedEncoders;

    @Nullable
    private static volatile PngEncoder pngEncoder;

    static synchronized List<MediaEncoder> createEncoders(@NonNull Context context) {
        if (cachedEncoders != null) {
            return cachedEncoders;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return Collections.emptyList();
        }

        List<MediaEncoder> encoders = new ArrayList<>(2);
        // Defaults used only when no WindowManager is available.
        int displayWidth = 800;
        int displayHeight = 640;

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        if (wm != null) {
            Point size = new Point();
            wm.getDefaultDisplay().getSize(size);
            displayWidth = size.x;
            displayHeight = size.y;
        }

        // Try to add a bitmap-based encoder, but fall back to simpler methods if doing so fails
        BitmapEncoder bitmapEncoder = null;
        boolean added = false;
        try {
            bitmapEncoder = new BitmapEncoder();

            // The codec only proves that this device can encode; each encode makes its own.
            bitmapEncoder.createCodec(bitmapEncoder.createFormat(displayWidth, displayHeight, false), 10)
                    .release();

            encoders.add(bitmapEncoder);
            added = true;
        } catch (InitException e) {
            // The encoder couldn't be initialized on this device
            e.report();
        } catch (RuntimeException e) {
            // Unexpected failure: report it and continue with the fallback encoder
            Debugger.reportThrowable(e);
        } finally {
            // Only an encoder that wasn't kept gets its handler stopped
            if (!added && bitmapEncoder != null) {
                bitmapEncoder.stopHandler();
            }
        }

        // The fallback encoder is always last and needs no codec check.
        encoders.add(new FallbackEncoder());
        cachedEncoders = encoders;
        return cachedEncoders;
    }

    void encodeAndShare(@NonNull final Context context, @NonNull final Recording recording,
                               @NonNull final ImmutableShareConfig config,
                               @NonNull final Share share, @NonNull final ApiClient apiClient,
                               @Nullable final CyclicBarrier barrier) {
        // Taken before posting so EncodeTask can measure how long the task waited in the handler
        // queue.
        final long startWait = System.nanoTime();
        post(new EncodeTask(this, context, recording, startWait, share, config, barrier, apiClient));
    }

    /**
     * A null barrier means no coordination and returns true.
     */
    boolean awaitBarrier(CyclicBarrier barrier) {
        if (barrier == null) {
            return true;
        }

        try {
            // A timeout counts as success, but CyclicBarrier also breaks the barrier, so other
            // parties still waiting get BrokenBarrierException.
            barrier.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Debugger.logDebug("Interrupted while waiting for other encoders to finish");
            // The interrupt flag is restored so code further up the handler thread can still see
            // it.
            Thread.currentThread().interrupt();
            return false;
        } catch (BrokenBarrierException e) {
            Debugger.logDebug("Barrier was broken while waiting for other encoders to finish");
            return false;
        } catch (TimeoutException e) {
            Debugger.logDebug("Timed out while waiting for other encoders to finish");
        }

        return true;
    }

    void useFallback(Context context, ImmutableShareConfig config) {
        Debugger.logDebug(
                "Failed to add frames or failed to persist. Attempting to use fallback image.");

        long startSave = System.nanoTime();
        // Nothing is renamed or tagged when no fallback file can be produced.
        File saved = FileUtils.getFallbackImageFile(context, config);

        if (saved == null) {
            return;
        }

        Debugger.recordElapsedMs("writeFallbackMs", startSave);
        Debugger.tagObject("mediaType", getFormat());
        String backgroundType = FileUtils.extensionOf(saved.getName());
        Debugger.tagString("fallbackType", backgroundType);
        // The fallback is renamed to "fallback" in the same directory it was saved in.
        File renamedFallback = new File(saved.getParentFile(), "fallback");
        renameMedia(saved, renamedFallback);
    }

    void moveMediaTo(Context context, File file, String recordingId, String mediaId) {
        File destination = getFormat().getFile(context, recordingId, mediaId);
        renameMedia(file, destination);
    }

    private void renameMedia(File from, File to) {
        // On failure the source is deleted so no temp file is left behind; the destination is not
        // touched.
        if (!from.renameTo(to)) {
            Debugger.logDebugFormatted("Failed to rename temp media: %s", from.getAbsolutePath());
            Debugger.tagString("error", "failed-rename");

            if (!from.delete()) {
                Debugger.logDebugFormatted(
                        "Unable to delete temp media at %s", from.getAbsolutePath());
            }
        }
    }

    /**
     * This is not synchronized. Concurrent first calls may each create an encoder, and the last
     * write wins.
     */
    @NonNull
    static PngEncoder ensurePngEncoder() {
        PngEncoder encoder = pngEncoder;
        if (encoder != null) {
            return encoder;
        }

        return pngEncoder = new PngEncoder();
    }

    @Nullable
    static PngEncoder getPngEncoder() {
        return pngEncoder;
    }

    BitmapFactory.Options createReusableOptions(int width, int height) {
        // Create a bitmap to reuse
        Bitmap reusable = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes using these options may write into this ARGB_8888 bitmap instead of allocating a
        // new one.
        options.inBitmap = reusable;
        return options;
    }

    void post(Runnable runnable) {
        // The runnable runs on the looper of the handler that createHandler returned.
        handler.post(runnable);
    }

    /**
     * removeCallbacksAndMessages(null) clears every pending runnable. quitSafely needs API 18 and
     * lets messages already due finish first.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    void stopHandler() {
        handler.removeCallbacksAndMessages(null);
        handler.getLooper().quitSafely();
    }

    abstract MediaFormat getFormat();
    /**
     * Returns the encoded temp file, which EncodeTask moves into place; a null result makes
     * EncodeTask use the fallback image.
     */
    abstract File encode(@NonNull Context context, @NonNull Recording recording,
                                @NonNull List<File> frames) throws EncodeException;
    abstract boolean shouldUpload(@NonNull Context context, @NonNull String recordingId, @Nullable String mediaId);

    /**
     * Set while MediaEncoder is being constructed, before any subclass constructor or field
     * initializer runs, so createHandler must not rely on subclass fields.
     */
    @NonNull
    private final Handler handler = createHandler();

    @NonNull
    abstract Handler createHandler();
}
