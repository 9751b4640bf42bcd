/*
 * Binds the bridge operations to the native library. Creating the bridge initializes that library,
 * and each call after that goes straight to a native function. Capture, frame reading and GIF
 * encoding done through NativeBridge reach native code only when this subclass is the one in use.
 * Results come back from the native side unchanged.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * NativeBridge implementation that hands all work to the native library.
 */
class JniBridge extends NativeBridge {
  JniBridge() {
    // If initialization reports failure, the constructor throws. No JniBridge exists over an
    // uninitialized library, and whoever creates one must handle that RuntimeException.
    final boolean success = JNI.native_initialize();
    if (!success) {
      throw new RuntimeException("Couldn't initialize JNI");
    }
  }

  /**
   * Each override below forwards its arguments unchanged to the JNI call of the same name.
   */
  @Override
  void initializeGif(int width, int height, String path, int palette) {
    JNI.native_initializeGif(width, height, path, palette);
  }

  @Override
  void analyzeGifFrame(byte[] frame) {
    JNI.native_analyzeGifFrame(frame);
  }

  @Override
  void addGifFrame(byte[] frame, int delayMs) {
    JNI.native_addGifFrame(frame, delayMs);
  }

  @Override
  long persistGif() {
    return JNI.native_persistGif();
  }

  @Override
  int saveFrame(@NonNull ByteBuffer buffer, @NonNull String directory, int frameNumber, boolean skipChecksum, ChromaFormat chromaFormat) {
    // Calls the flip variant of the native save and passes chromaFormat.nativeValue, so a null
    // chromaFormat throws NullPointerException in Java before any native work starts.
    return JNI.native_saveFrameFlip(buffer, directory, frameNumber, skipChecksum, chromaFormat.nativeValue);
  }

  @Override
  void signalCaptureSemaphore() {
    JNI.native_signalCaptureSemaphore();
  }

  @Override
  void setRenderThreadInitMethod(Object target, String method) {
    JNI.native_setRenderThreadInitMethod(target, method);
  }

  @Override
  void initBackgroundCaptureThread() {
    JNI.native_initBackgroundCaptureThread();
  }

  @Override
  void resetCaptureBuffers() {
    JNI.native_resetCaptureBuffers();
  }

  @Override
  void setUnscaledDimensions(int width, int height) {
    JNI.native_setUnscaledDimensions(width, height);
  }

  @Override
  void initializeScreenCapture(double scale) {
    JNI.native_initializeScreenCapture(scale);
  }

  @Override
  Frame readFrame(@NonNull String path, @NonNull Frame frame) {
    return JNI.native_readFrame(path, frame);
  }

  @Override
  void freeFrame(@NonNull Frame frame) {
    JNI.native_freeFrame(frame);
  }

  @Override
  long writeOpenGLFrameToDisk(String directory, int frameNumber, ChromaFormat chromaFormat, boolean png) {
    // Unwraps chromaFormat the same way. OpenGLScreenCapture treats a result above 0 as a written
    // frame.
    return JNI.native_writeOpenGLFrameToDisk(directory, frameNumber,
        chromaFormat.nativeValue, png);
  }

  @NonNull
  @Override
  int[] getSize() {
    // OpenGLScreenCapture.prepare reads index 0 and 1 as width and height, and rejects the size if
    // either is 0 or less.
    return JNI.native_getSize();
  }

  @Override
  void initCapture(double scale, String mode) {
    JNI.native_initCapture(scale, mode);
  }

  @Override
  void initRenderThread() {
    JNI.native_initRenderThread();
  }

  @Override
  void notifyRenderComplete() {
    JNI.native_notifyRenderComplete();
  }

  @Override
  void setDebug(boolean enabled) {
    JNI.native_setDebug(enabled);
  }

  @Nullable
  @Override
  String getCpuFlags() {
    return JNI.native_getCpuFlags();
  }
}
