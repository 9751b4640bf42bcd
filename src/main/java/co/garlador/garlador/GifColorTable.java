package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * The palette of the GIFs made after {@link Garlador#setGifColorTable(GifColorTable)}. The
 * lower-cased constant name is tagged by GifEncoder, and libValue is what the native encoder
 * receives.
 */
@Keep
public enum GifColorTable {
    /** A palette of up to 256 colours built from the recording's own frames. */
    DYNAMIC(0),
    /** The fixed 216-colour web-safe palette. */
    WEB(1);

    /**
     * The native encoder reads these numbers, so they must keep matching what it expects.
     */
    final int libValue;

    GifColorTable(int libValue) {
        this.libValue = libValue;
    }
}
