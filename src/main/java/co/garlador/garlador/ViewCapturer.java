/*
 * Base for view capturers: it keeps the capture size, tells an optional size listener whenever
 * that size is set, and runs a one-time preparation step that subclasses implement in prepare.
 * tryCapture here always returns false; overrides must call it first (CallSuper) and then do their
 * own capturing once preparation has succeeded.
 */
package co.garlador.garlador;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

abstract class ViewCapturer {
    private int width;
    private int height;
    private boolean prepared = false;
    private SizeListener sizeListener;

    @CallSuper
    public boolean tryCapture(@Nullable View view, @Nullable Rect cropRect, @NonNull String frameDirectory, int frameNumber) {
        // Once prepared, this returns false at once and leaves the capture to the overriding
        // method. A failed prepare leaves prepared false, so the next call tries again.
        if (prepared) {
            return false;
        }

        try {
            this.prepare(view);
            prepared = true;
        } catch (PrepareException e) {
            Debugger.logDebugFormatted("Failed to prepare view for capture: %s", e.getMessage());
        }
        return false;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        if (this.sizeListener != null) {
            this.sizeListener.onSizeChanged(width, height);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    Frame createFrame() {
        // The frame takes its width and height from the first two entries of the native bridge's
        // size array.
        int[] bounds = JNI.getBridge().getSize();
        return new Frame(bounds[0], bounds[1]);
    }

    // Whether the capturer has been prepared
    boolean isPrepared() {
        return this.prepared;
    }

    void onCapturesCancelled() {
    }

    void onCaptureScheduled() {
    }

    @NonNull
    abstract String getSourceName();

    // Capturers do their preparation in here
    protected abstract void prepare(View view) throws PrepareException;
}
