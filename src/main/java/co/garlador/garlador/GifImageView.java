package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shows the frames of a recording one after another, looping, at the playback rate of its
 * {@link PreviewData}. The animation starts when the view is attached to a window and ends when it
 * is detached.
 * <p/>
 * Frames are decoded one at a time on the view's own handler thread and handed to the UI thread:
 * the first one by FirstFrameLoader and GifViewRefresher, the others by DrawableSwapTask, which
 * the decoding thread waits for before it schedules the next frame.
 */
@Keep
public class GifImageView extends ImageView {
    @NonNull
    final PreviewData data;

    /**
     * Decodes the frames. ViewShutdownTask quits its looper once the view is detached, so a
     * detached view does not animate again.
     */
    @NonNull
    final Handler handler = FileUtils.createHandler("Preview");

    /**
     * Start time of the animation in nanoseconds, read once by FirstFrameLoader to trace the time
     * to the first frame; -1 once read.
     */
    final AtomicLong animationStartTime = new AtomicLong(-1);

    /**
     * Guards currentDrawable and nextDrawable, which the handler thread and the UI thread share.
     */
    final Object drawableLock = new Object();

    /** The frame shown. */
    @Nullable
    Drawable currentDrawable;

    /** The frame decoded and waiting for the UI thread to show it. */
    @Nullable
    Drawable nextDrawable;

    /** Only used on the handler thread. */
    private int frameIndex = 0;

    /** Index of the frame last handed to the UI thread; it decides the delay to the next one. */
    private volatile int shownIndex = 0;

    /**
     * Runs the frame loop: while running, each update schedules the next one.
     */
    final Animatable animator = new Animatable() {
        // start and stop run on the UI thread, while update reads this flag on the handler thread.
        private volatile boolean running = false;

        @Override
        public void start() {
            // A second attach while running posts no second loop, which would otherwise double the
            // frame rate.
            if (running) {
                return;
            }
            running = true;
            // Set before the first update is posted, so FirstFrameLoader finds a start time.
            animationStartTime.set(System.nanoTime());
            handler.post(new ViewUpdateTask(GifImageView.this));
        }

        @Override
        public void stop() {
            // Stopping only clears the flag; the next update sees it and schedules nothing more.
            running = false;
        }

        @Override
        public boolean isRunning() {
            return running;
        }
    };

    GifImageView(@NonNull Context context, @NonNull PreviewData data) {
        super(context);
        this.data = data;
    }

    /**
     * Creates a view that plays the preview once it is attached.
     */
    @NonNull
    public static GifImageView create(@NonNull Context context, @NonNull PreviewData data) {
        return new GifImageView(context, data);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Posted to the handler, so the shutdown runs on the handler thread after the work already
        // queued there.
        handler.post(new ViewShutdownTask(this));
        super.onDetachedFromWindow();
    }

    /**
     * Decodes the next frame on the handler thread and hands it to the UI thread.
     */
    void update() {
        if (!animator.isRunning()) {
            return;
        }

        final int index = frameIndex;
        // The index wraps to 0 after the last frame, which loops the animation. data.frames must
        // not be empty, because a size of 0 makes the modulo throw ArithmeticException.
        frameIndex = (index + 1) % data.frames.size();
        final Drawable drawable = decodeFrame(index);
        if (drawable == null) {
            // A frame that can't be read is skipped; the one shown stays for its delay.
            scheduleNextFrame();
            return;
        }

        final boolean first;
        // The UI thread takes nextDrawable under the same lock, so the new frame and the
        // first-frame test are seen together.
        synchronized (drawableLock) {
            nextDrawable = drawable;
            first = currentDrawable == null;
        }
        // Set only for frames that are handed on, so a skipped frame keeps the delay of the frame
        // still shown.
        shownIndex = index;

        if (first) {
            // FirstFrameLoader schedules the next frame itself.
            post(new FirstFrameLoader(this));
            post(new GifViewRefresher(this));
            return;
        }

        // Waiting for the swap keeps decoding from running ahead of what the UI thread shows.
        final CountDownLatch latch = new CountDownLatch(1);
        post(new DrawableSwapTask(this, latch));
        try {
            // A UI thread that doesn't get to the swap in time only makes this frame be skipped.
            if (!latch.await(500, TimeUnit.MILLISECONDS)) {
                Debugger.logDebug("Timed out waiting for the preview frame to be shown");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and no next frame is scheduled, which ends the loop.
            Thread.currentThread().interrupt();
            return;
        }
        scheduleNextFrame();
    }

    /**
     * Schedules the next update after the delay of the frame shown: the last frame is held for the
     * last-frame delay.
     */
    void scheduleNextFrame() {
        final boolean isLast = shownIndex == data.frames.size() - 1;
        // Delays are in milliseconds, as postDelayed takes them; with 30 frames, index 29 waits
        // data.lastFrameDelay and every other index waits data.frameDelay.
        handler.postDelayed(new ViewUpdateTask(this), isLast ? data.lastFrameDelay : data.frameDelay);
    }

    /**
     * Shows the current frame. Runs on the UI thread.
     */
    void refresh() {
        final Drawable drawable;
        synchronized (drawableLock) {
            drawable = currentDrawable;
        }
        // The drawable is read under the lock but set outside it, so the handler thread is not
        // held up while the view updates.
        setImageDrawable(drawable);
    }

    @Nullable
    private Drawable decodeFrame(int index) {
        // A 0 × 0 scratch frame for the decoder; it is released on every path, including a failed
        // decode.
        Frame frame = new Frame(0, 0);
        try {
            Bitmap bitmap = ComponentFactory.getInstance().getBitmapDecoder()
                    .decodeBitmap(data.frames.get(index).getAbsolutePath(), null, frame);
            if (bitmap == null) {
                Debugger.logDebug("Unable to decode preview frame, skipping");
                return null;
            }
            // The decoded bitmap is not kept, so the overlay is drawn again on every loop.
            if (index == data.frames.size() - 1 && data.overlay != null) {
                bitmap = data.overlay.drawOverlay(getContext(), bitmap);
            }
            return new BitmapDrawable(getResources(), bitmap);
        } finally {
            frame.release();
        }
    }
}
