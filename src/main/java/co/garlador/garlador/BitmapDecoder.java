package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.Buffer;

/**
 * Turns a stored frame file back into a Bitmap. The native library reads the file into a Frame,
 * whose pixels are then copied into the bitmap.
 */
class BitmapDecoder {

    /**
     * When options carries an inBitmap of the frame's size, the frame is decoded into it and that
     * bitmap is returned; otherwise a new bitmap is made. The given frame is reused for the read and
     * stays filled; its owner releases it. Null means the frame could not be read.
     */
    @Nullable
    Bitmap decodeBitmap(@NonNull String path, @Nullable BitmapFactory.Options options, @NonNull Frame frame) {
        Frame read = JNI.getBridge().readFrame(path, frame);
        // A null frame or a size of zero or less counts as unreadable, so no zero-sized bitmap is
        // ever created.
        if (read == null || read.width <= 0 || read.height <= 0) {
            return null;
        }

        Bitmap bitmap = options == null ? null : options.inBitmap;
        // Reuse needs a mutable bitmap of exactly the frame's size, since the copy fills the whole
        // bitmap.
        if (bitmap == null || !bitmap.isMutable()
                || bitmap.getWidth() != read.width || bitmap.getHeight() != read.height) {
            bitmap = Bitmap.createBitmap(read.width, read.height, Bitmap.Config.ARGB_8888);
        }

        // The cast to Buffer avoids ByteBuffer's covariant rewind, which older runtimes lack.
        ((Buffer) read.buffer).rewind();
        // The buffer must hold at least width*height*4 bytes, or copyPixelsFromBuffer throws. For
        // example, 2x2 needs 16 bytes.
        bitmap.copyPixelsFromBuffer(read.buffer);
        return bitmap;
    }
}
