/*
 * Default bridge whose methods do nothing and report no result: null, -1 or a zero size. JniBridge
 * overrides its methods with native calls. Code written against this type runs whichever class is
 * in use, but with this one, capture and encoding produce nothing.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

class NativeBridge {

    void setRenderThreadInitMethod(Object target, String method) {
    }

    void initCapture(double scale, String mode) {
    }

    @NonNull int[] getSize() {
        // Both entries are 0. OpenGLScreenCapture.prepare treats that as no surface and throws
        // PrepareException.
        return new int[2];
    }

    void setDebug(boolean enabled){

    }

    void setUnscaledDimensions(int width, int height) {
    }

    void initializeGif(int width, int height, String path, int palette) {
    }

    void initializeScreenCapture(double scale) {
    }

    void analyzeGifFrame(byte[] frame) {

    }

    void addGifFrame(byte[] frame, int delayMs) {
    }

    @Nullable
    Frame readFrame(@NonNull String path, @NonNull Frame frame) {
        // Null means no frame was read into the given Frame.
        return null;
    }

    void signalCaptureSemaphore() {
    }

    void reset() {

    }

    @Nullable
    String getCodecName() {
        return null;
    }

    int saveFrame(@NonNull ByteBuffer buffer, @NonNull String directory, int frameNumber, boolean skipChecksum, ChromaFormat chromaFormat) {
        // Always -1, as do writeOpenGLFrameToDisk and persistGif.
        return -1;
    }

    void initBackgroundCaptureThread() {
    }

    void resetCaptureBuffers() {
    }

    void initRenderThread() {
    }

    void freeFrame(@NonNull Frame frame) {
    }

    long writeOpenGLFrameToDisk(String directory, int frameNumber, ChromaFormat chromaFormat, boolean png){
        return -1;
    }

    long persistGif() {
        return -1;
    }

    void notifyRenderComplete() {
    }

    @Nullable
    String getCpuFlags() {
        return null;
    }
}
