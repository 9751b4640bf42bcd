package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Decides which captured frames of a recording are stored and kept. Frames are files named by
 * their frame number in the recording directory.
 */
abstract class BaseOverflowStrategy {
    final Context context;

    /**
     * The directory holding the frame files.
     */
    File recordingDirectory;

    /**
     * Sum of the score changes registered for this recording; the highlight strategy keeps its own.
     */
    final AtomicInteger score = new AtomicInteger(0);

    BaseOverflowStrategy(Context context) {
        this.context = context;
    }

    /**
     * Builds the strategy for the given choice; an unmapped choice falls back to LATEST.
     */
    @NonNull
    static BaseOverflowStrategy create(@NonNull Context context, @NonNull OverflowStrategy strategy) {
        // A choice whose table entry is neither 2 nor 3 gets the latest-frames strategy.
        switch (OverflowStrategyMap.$SwitchMap$co$garlador$garlador$OverflowStrategy[strategy.ordinal()]) {
            case 2:
                return new TimelapseOverflowStrategy(context);
            case 3:
                return new HighlightOverflowStrategy(context);
            case 1:
            default:
                return new LatestOverflowStrategy(context);
        }
    }

    /**
     * Starts a fresh strategy for the recording: its directory, sizes and counters.
     */
    public abstract void bind(Recording recording);

    /**
     * Counts a frame about to be captured and returns the number to store it under, or a negative
     * number when the frame is not stored.
     */
    abstract int countFrames(boolean forceCapture);

    /**
     * Called after the counted frame was stored.
     */
    public abstract void onFrameStored();

    /**
     * @return the directory the frames are stored in
     */
    File getRecordingDirectory() {
        return recordingDirectory;
    }

    /**
     * @return the frame files to encode, oldest first
     */
    @NonNull
    abstract List<File> getFiles();

    /**
     * @return the number of frames getFiles returns
     */
    public abstract int getFrameCount();

    /**
     * Returns the sum as of this call. Changes made later by other threads are not included.
     */
    int getRecordingScore() {
        return score.get();
    }

    /**
     * Any int is accepted, and a negative diff lowers the score. The atomic add keeps concurrent
     * changes from being lost.
     */
    public void registerScoreChange(int diff) {
        score.getAndAdd(diff);
    }

    /**
     * @return the OverflowStrategy constant name, used to restore the strategy
     */
    public abstract String getName();

    /**
     * Writes this strategy's own state as a JSON object, using the shared Gson. deserializeData
     * reads the same shape back.
     */
    public abstract JsonObject serializeData(Gson gson);

    /**
     * Expects an object written by serializeData of a strategy with the same name.
     */
    public abstract void deserializeData(JsonObject serializedData);
}
