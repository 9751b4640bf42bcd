package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The recorded frames of a recording as a preview plays them: in order, each shown for the frame
 * delay of the scaled playback rate and the last one, with the last-frame overlay, for the
 * last-frame delay. Pass it to {@link GifImageView#create(Context, PreviewData)} to show it.
 */
@Keep
public final class PreviewData {
    @NonNull
    final List<File> frames;

    /** In milliseconds. */
    final int frameDelay;

    /** In milliseconds. */
    final int lastFrameDelay;

    @Nullable
    final FrameOverlay overlay;

    private PreviewData(@NonNull List<File> frames, int frameDelay, int lastFrameDelay,
                        @Nullable FrameOverlay overlay) {
        this.frames = frames;
        this.frameDelay = frameDelay;
        this.lastFrameDelay = lastFrameDelay;
        this.overlay = overlay;
    }

    /**
     * Waits up to 2000 ms for captures still queued, as encoding does. Null when the recording
     * has no frames.
     */
    @Nullable
    static PreviewData create(@NonNull Context context, @NonNull Recording recording) {
        // After the wait this returns even if captures are still running, so the newest frames can
        // be missing.
        List<File> frames = recording.awaitFiles(2000L);
        Debugger.tagInt("frames", frames.size());
        if (frames.isEmpty()) {
            return null;
        }

        // Wrapped so that holders of the preview cannot change the list. At 12 fps the frame delay
        // is 1000 / 12 = 83 ms.
        return new PreviewData(Collections.unmodifiableList(frames),
                1000 / recording.getScaledPlaybackFrameRate(), recording.getLastFrameDelay(),
                recording.getFrameOverlay());
    }
}
