/*
 * Captures frames by drawing a view into a bitmap sized to the bridge's frame dimensions. The
 * pixels are copied into a direct buffer and handed to the JNI bridge to be saved. The constructor
 * sets the capture scale. prepare allocates the bitmap, canvas and buffer, and tryCapture reuses
 * them for every frame.
 */
package co.garlador.garlador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class ViewFrameCapture extends ViewCapturer {
    /**
     * The bitmap, its canvas and the direct pixel buffer are all replaced each time prepare runs.
     */
    Bitmap bitmap;
    Canvas canvas;
    ByteBuffer buffer;
    private Frame frame;
    /**
     * Limits the null-view warning to one log line per instance.
     */
    private boolean warnedNullView = false;

    public ViewFrameCapture(double scale) {
        JNI.getBridge().initializeScreenCapture(scale);
    }

    @Override
    protected void prepare(View view) {
        // The bridge receives the view's full size first; createFrame then gives the frame
        // dimensions used for every allocation below.
        JNI.getBridge().setUnscaledDimensions(view.getWidth(), view.getHeight());

        frame = createFrame();
        bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // ARGB_8888 uses 4 bytes per pixel, so a 360x640 frame needs 921600 bytes, exactly what
        // copyPixelsToBuffer writes.
        buffer = ByteBuffer.allocateDirect(frame.width * frame.height * 4);

        // The bitmap has the frame's resolution, so scale the view's bounds
        // down onto it, aligned to the top left.
        int targetWidth = view.getWidth();
        int targetHeight = view.getHeight();
        Matrix matrix = new Matrix();
        // START keeps the aspect ratio, so if the view and frame ratios differ, the right or
        // bottom strip of the bitmap is never drawn.
        matrix.setRectToRect(
                new RectF(0, 0, targetWidth, targetHeight),
                new RectF(0, 0, frame.width, frame.height),
                Matrix.ScaleToFit.START);
        canvas.setMatrix(matrix);
        setSize(frame.width, frame.height);
    }

    @Override
    public boolean tryCapture(View view, @Nullable Rect cropRect, @NonNull String frameDirectory, int frameNumber) {
        if (view == null) {
            // Without a view there is nothing to capture; warn only once.
            if (!warnedNullView) {
                Debugger.logWarn("Can't capture from null view with default capture method");
                warnedNullView = true;
            }
            return false;
        }

        // Runs the base class's per-frame work before drawing.
        super.tryCapture(view, cropRect, frameDirectory, frameNumber);

        try {
            long drawStart = System.nanoTime();
            // The same canvas is reused, so earlier pixels are overwritten rather than cleared. An
            // exception from the view's draw code skips only this frame.
            view.draw(canvas);
            Debugger.recordElapsedMs("captureMs", drawStart);
        } catch (NullPointerException e) {
            Debugger.tagString("error", "NullPointerException");
            Debugger.logWarn("Skipping frame due to NullPointerException");
            return false;
        } catch (IndexOutOfBoundsException e) {
            Debugger.tagString("error", "IndexOutOfBoundsException");
            Debugger.logWarn("Skipping frame due to IndexOutOfBoundsException");
            return false;
        } catch (RuntimeException e) {
            Debugger.tagString("error", "RuntimeException");
            Debugger.tagString("errorMessage", e.getMessage());
            Debugger.logWarn("Skipping frame due to RuntimeException: %s", Debugger.stackTraceOf(e));
            return false;
        }

        // The direct buffer is rewound so the bridge reads from position 0. The cast to Buffer
        // avoids the covariant ByteBuffer.rewind that newer JDKs compile against.
        bitmap.copyPixelsToBuffer(buffer);
        ((Buffer) buffer).rewind();

        long storeStart = System.nanoTime();
        // Every frame is saved in J420 chroma format, and the format's name is tagged for
        // diagnostics.
        ChromaFormat format = ChromaFormat.J420;
        JNI.getBridge().saveFrame(buffer, frameDirectory, frameNumber, false,
                format);
        Debugger.recordElapsedMs("storeMs", storeStart);
        Debugger.tagString("sampling", format.name);
        return true;
    }

    @Override
    @NonNull
    String getSourceName() {
        // Matches the null-view warning, which calls this the default capture method.
        return "default";
    }
}
