/*
 * Loads the native "garlador" library once, when the class is initialized, and picks the bridge
 * that callers get through getBridge. A JniBridge is used if loading succeeds; otherwise a plain
 * NativeBridge is used and the load failure is reported to Debugger. Garlador's initRenderThread
 * and notifyRenderComplete both go through getBridge.
 */
package co.garlador.garlador;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

@SuppressWarnings({"JniMissingFunction", "unused", "WeakerAccess"})
class JNI {
    // Set exactly once, in the static initializer, and never null after the class is initialized.
    private static NativeBridge bridge;

    // These native methods are resolved against the loaded library on first call. If loading
    // failed, calling any of them directly throws UnsatisfiedLinkError, so go through the bridge
    // instead.
    static native void native_signalCaptureSemaphore();
    static native void native_notifyRenderComplete();
    static native int[] native_getSize();
    static native boolean native_initialize();
    static native void native_addGifFrame(byte[] frame, int delayMs);
    static native void native_freeFrame(@NonNull Frame frame);
    static native void native_analyzeGifFrame(byte[] frame);
    static native int native_saveFrameFlip(ByteBuffer frame, String directory, int frameNumber, boolean skipChecksum, int chromaFormat);
    static native void native_setDebug(boolean debug);
    static native void native_initRenderThread();
    static native void native_initCapture(double scale, String mode);
    static native void native_setUnscaledDimensions(int width, int height);
    static native void native_initBackgroundCaptureThread();
    static native long native_writeOpenGLFrameToDisk(String directory, int frameNumber, int chromaFormat, boolean png);
    static native void native_setRenderThreadInitMethod(Object target, String method);
    static native void native_resetCaptureBuffers();
    static native void native_initializeScreenCapture(double scaleFactor);
    static native void native_initializeGif(int width, int height, String filename, int palette);
    static native long native_persistGif();
    static native Frame native_readFrame(String filename, Frame frame);
    static native String native_getCpuFlags();

    static {
        NativeBridge b;
        Throwable error = null;
        // Catching Error as well as Exception is what catches UnsatisfiedLinkError from
        // loadLibrary, so a missing or incompatible library falls back to NativeBridge instead of
        // failing class init.
        try {
            System.loadLibrary("garlador");
            b = new JniBridge();
        } catch(Exception | Error e) {
            // Fall back to the non-native implementation when the library can't be loaded
            error = e;
            b = new NativeBridge();
        }
        bridge = b;
        if(error != null) {
            Debugger.reportThrowable(error);
        }
    }

    // Keep stops code shrinkers from removing or renaming this method even though no Java code
    // shown calls it.
    @Keep
    static void log(String message) {
        Debugger.logDebug(message);
    }

    @NonNull
    static NativeBridge getBridge() {
        // The tag is set again on every call while the fallback bridge is active, so each debug
        // session records it.
        if(!(bridge instanceof JniBridge)) {
            Debugger.tagBoolean("native", false);
        }
        return bridge;
    }
}
