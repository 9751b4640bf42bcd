package co.garlador.garlador;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * A frame of width × height pixels, 4 bytes each in the byte order they were captured in, rows
 * top-down. The native library fills it when reading a stored frame (native_readFrame) and frees
 * its memory on release (native_freeFrame); a frame read again with the same size reuses it.
 */
class Frame {
    /**
     * Each pixel takes 4 bytes, so a 100 × 50 frame covers 100 × 50 × 4 = 20000 bytes.
     */
    int width;
    int height;

    /**
     * Direct buffer over the native pixel memory, at position 0. Null until a frame is read and
     * after release.
     */
    @Nullable
    ByteBuffer buffer;

    /**
     * Address of the native pixel memory, 0 when there is none. Only the native library sets it.
     */
    long handle;

    Frame(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Frees the native pixel memory, if any.
     */
    void release() {
        // A handle of 0 means no native memory was taken, so a frame that was never read is
        // released without a native call.
        if (handle != 0) {
            JNI.getBridge().freeFrame(this);
        }
    }
}
