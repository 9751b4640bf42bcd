/*
 * Does one encoder's work for a share as a task posted to that encoder's handler. If no media file
 * exists yet for the recording, it waits for the frames, encodes them and moves the result into
 * place. When encoding yields nothing, it uses the fallback image and skips upload. It then meets
 * the other encoders at the shared barrier and uploads newly encoded media if the encoder asks for
 * it. Bitmap encoders reach the barrier after uploading, other encoders before.
 */
package co.garlador.garlador;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

class EncodeTask implements Runnable {

    final MediaEncoder encoder;
    final Context context;
    final Recording recording;
    /**
     * System.nanoTime() taken when the task was posted; the gap until encoding starts is tagged as
     * queueWaitMs.
     */
    final long startNanos;
    final Share share;
    final ImmutableShareConfig config;
    final CyclicBarrier barrier;
    final ApiClient apiClient;

    EncodeTask(MediaEncoder encoder, Context context, Recording recording, long startNano,
               Share share, ImmutableShareConfig config, CyclicBarrier barrier, ApiClient apiClient) {
        this.encoder = encoder;
        this.context = context;
        this.recording = recording;
        this.startNanos = startNano;
        this.share = share;
        this.config = config;
        this.barrier = barrier;
        this.apiClient = apiClient;
    }

    @Override
    public void run() {
        File media = encoder.getFormat().getFile(
                context, recording.getRecordingId(), recording.getTempName());

        // An existing file counts as a cache hit: it is neither encoded nor uploaded.
        boolean reusedMedia = media.exists();
        if (!reusedMedia) {
            File mediaFile = null;
            Debugger.instrumentLow("encode");
            Debugger.recordQueueWait(startNanos);

            try {
                // A failed delete only logs a warning; encoding goes ahead anyway.
                if (!FileUtils.deleteFile(media)) {
                    Debugger.logWarn("Unable to delete existing media file at %s. "
                                    + "This may result in a stale version of the media being shared",
                            media.getAbsolutePath());
                }

                // Waits at most 2000 ms for the recording's frame files.
                List<File> frames = recording.awaitFiles(2000L);

                Debugger.tagString("referralCode", share.getReferralCode().toString());
                Debugger.tagObject("recording", recording);
                Debugger.tagObject("format", encoder.getFormat());

                try {
                    mediaFile = encoder.encode(context, recording, frames);
                } catch (EncodeException e) {
                    Debugger.submitThrowable(e);
                    Debugger.logWarn("Failed to encode media: %s", e.getMessage());
                }
            } catch (RuntimeException e) {
                Debugger.reportThrowable(e);
            } finally {
                // Runs even when encoding throws, so the "encode" action is always popped from
                // this thread's stack.
                Debugger.endInstrumentation();
            }

            if (mediaFile != null) {
                encoder.moveMediaTo(context, mediaFile, recording.getRecordingId(),
                        recording.getTempName());
            } else {
                // The barrier is still reached on failure so the other encoders are not held up.
                encoder.useFallback(context, config);
                encoder.awaitBarrier(barrier);
                return;
            }
        } else {
            Debugger.logDebugFormatted("Found cached media file for media id %s, reusing",
                    recording.getTempName());
        }

        // A false result means interrupted or broken, and the task then stops without uploading.
        if (!(encoder instanceof BitmapEncoder)) {
            if (!encoder.awaitBarrier(barrier)) {
                return;
            }
        }

        if (reusedMedia) {
            Debugger.logDebug("Not uploading media since a cached version was found");
        } else if (encoder.shouldUpload(context, recording.getRecordingId(),
                recording.getTempName())) {
            apiClient.uploadMedia(context, encoder.getFormat(), media, share);
        }

        if (encoder instanceof BitmapEncoder) {
            encoder.awaitBarrier(barrier);
        }
    }
}
