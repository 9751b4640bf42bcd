/*
 * Thin wrapper over the native bridge for writing a GIF: the constructor starts encoding with the
 * chosen color table, and the other methods pass frame data and the final persist call through.
 */
package co.garlador.garlador;

import java.util.Locale;

class GifEncoder {
    static volatile GifColorTable defaultColorTable = GifColorTable.DYNAMIC;

    final GifColorTable colorTable;

    GifEncoder(int width, int height, String path) {
        // Reads the static default once, so changing defaultColorTable later affects only encoders
        // created afterwards.
        colorTable = defaultColorTable;
        Debugger.tagString("colorTable", colorTable.name().toLowerCase(Locale.ENGLISH));
        JNI.getBridge().initializeGif(width, height, path, colorTable.libValue);
    }

    public void analyzeFrame(byte[] data) {
        JNI.getBridge().analyzeGifFrame(data);
    }

    public void addFrame(byte[] data, int delayMs) {
        JNI.getBridge().addGifFrame(data, delayMs);
    }

    public boolean persist() {
        long fileSize = JNI.getBridge().persistGif();
        // A negative size from the bridge counts as failure.
        if (fileSize < 0) {
            return false;
        }
        Debugger.tagLong("filesize", fileSize);
        return true;
    }
}
