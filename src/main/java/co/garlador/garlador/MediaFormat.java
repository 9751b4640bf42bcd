package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * The media an encoder makes from a recording. Each media id gets its own folder in the
 * recording's directory, and the file inside is named after the app, e.g. "Game.gif".
 */
enum MediaFormat {
    /**
     * getFile and createFile build paths from these extensions. Changing one means media already
     * written under the old name is no longer found.
     */
    GIF("image/gif", ".gif"),
    MP4("video/mp4", ".mp4"),
    PNG("image/png", ".png");

    final String mimeType;

    /**
     * Includes the dot, e.g. ".gif".
     */
    final String extension;

    MediaFormat(String mimeType, String extension) {
        this.mimeType = mimeType;
        this.extension = extension;
    }

    String getMimeType() {
        return mimeType;
    }

    /**
     * A format is supported when one of this device's encoders makes it.
     */
    boolean isSupported(@NonNull Context context) {
        // The encoder list is created anew on every call, so calling this in a loop repeats that
        // work.
        for (MediaEncoder encoder : MediaEncoder.createEncoders(context)) {
            if (encoder.getFormat() == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * The finished media of the recording for this media id.
     */
    @NonNull
    File getFile(@NonNull Context context, @NonNull String recordingId, @Nullable String mediaId) {
        // The final false is the only difference from createFile. It selects the finished name
        // over the in-progress one.
        return FileUtils.createRecordingFile(context, recordingId, mediaId, extension, false);
    }

    /**
     * The file an encoder writes to, renamed to getFile once the media is complete.
     */
    @NonNull
    File createFile(@NonNull Context context, @NonNull String recordingId, @Nullable String mediaId) {
        return FileUtils.createRecordingFile(context, recordingId, mediaId, extension, true);
    }
}
