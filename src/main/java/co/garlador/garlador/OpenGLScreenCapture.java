package co.garlador.garlador;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Captures the frames an OpenGL ES app renders. The native library reads back the frame the
 * render thread finished (see Garlador.initRenderThread and notifyRenderComplete) after a capture
 * was requested, and writes it to the frame file.
 */
class OpenGLScreenCapture extends ViewCapturer {
    private final int glVersion;

    OpenGLScreenCapture(int glVersion, double scale) {
        this.glVersion = glVersion;
        NativeBridge bridge = JNI.getBridge();
        // Sets the capture mode and scale, then starts the thread that writes read-back frames.
        bridge.initCapture(scale, "gles" + glVersion);
        bridge.initBackgroundCaptureThread();
    }

    /**
     * The size comes from the view, when given, scaled by the native library.
     */
    @Override
    protected void prepare(@Nullable View view) throws PrepareException {
        NativeBridge bridge = JNI.getBridge();
        if (view != null) {
            // Without a view, the size last given to the native library is kept.
            bridge.setUnscaledDimensions(view.getWidth(), view.getHeight());
        }
        int[] size = bridge.getSize();
        // A side of zero or less is rejected, so setSize only ever receives a positive size.
        if (size[0] <= 0 || size[1] <= 0) {
            throw new PrepareException("No OpenGL surface size to capture");
        }
        setSize(size[0], size[1]);
    }

    @Override
    public boolean tryCapture(@Nullable View view, @Nullable Rect cropRect, @NonNull String frameDirectory, int frameNumber) {
        // The super result is not used. Only isPrepared and the native write decide what this
        // returns.
        super.tryCapture(view, cropRect, frameDirectory, frameNumber);
        if (!isPrepared()) {
            return false;
        }
        // Writes the frame read back since the last request; a negative size means no frame.
        long written = JNI.getBridge().writeOpenGLFrameToDisk(frameDirectory, frameNumber, ChromaFormat.J420, false);
        // A result of zero counts as failure, just like a negative one.
        return written > 0;
    }

    /**
     * Called before a capture is scheduled: asks the render thread to read back its next frame.
     */
    @Override
    void onCaptureScheduled() {
        JNI.getBridge().signalCaptureSemaphore();
    }

    /**
     * Called when pending captures are cancelled: drops frames read back but not yet written.
     */
    @Override
    void onCapturesCancelled() {
        JNI.getBridge().resetCaptureBuffers();
    }

    @NonNull
    @Override
    String getSourceName() {
        // Recording tags this as "captor" on each capture, e.g. "opengles2" for version 2.
        return "opengles" + glVersion;
    }
}
