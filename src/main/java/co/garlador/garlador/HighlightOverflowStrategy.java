package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the highlights overflow strategy by continuously keeping track of the most
 * interesting window of game time thus far in a recording.
 * <p/>
 * Windows are constructed in such a way that they generally terminate a configured fraction of
 * the maximum length after a new local maximum for interestingness is encountered, where
 * interestingness is determined by how many "things" happen in frames within the window.
 */
class HighlightOverflowStrategy extends BaseOverflowStrategy {

    private AtomicInteger currentFrameScore;
    private LinkedList<Integer> frameScores;
    private HighlightWindow curHighlight;
    private HighlightWindow curWindow;
    private int maxFrames;
    private int framesAfterPeak;
    private double maxIntensity;
    private int boringFrameNumber;
    private int frameNumber;

    protected HighlightOverflowStrategy(Context context) {
        super(context);
    }

    @Override
    int countFrames(boolean forceCapture) {
        return frameNumber;
    }

    @Override
    public void bind(Recording mediaConfig) {
        recordingDirectory = FileUtils.getSubdir(this.context, mediaConfig.getRecordingId());
        maxFrames = mediaConfig.getMaxFrames();
        computeFramesAfterPeak(mediaConfig);
        // An end of -1 marks a window or highlight that holds no frames yet.
        curHighlight = new HighlightWindow(0, -1, 0);
        curWindow = new HighlightWindow(0, -1, 0);
        currentFrameScore = new AtomicInteger(0);
        frameScores = new LinkedList<>();
        maxIntensity = 0;
        boringFrameNumber = 0;
        frameNumber = 0;
    }

    private void computeFramesAfterPeak(Recording mediaConfig) {
        // Example: peak fraction 0.25 and 120 max frames give 30, stored below as 90.
        framesAfterPeak = (int) Math.ceil(mediaConfig.getPeakLocation() * maxFrames);

        if(framesAfterPeak > maxFrames) {
            // Clamp so that we never end up with fewer than zero frames before the highlight peak.
            framesAfterPeak = maxFrames;
        } else if(framesAfterPeak <= 0) {
            framesAfterPeak = 1;
        }

        // instead of counting backwards as we process frames, we just
        // compute the value of boringFrameNumber we should wait for.
        framesAfterPeak = maxFrames - framesAfterPeak;
    }

    @Override
    public String getName() {
        return OverflowStrategy.HIGHLIGHT.toString();
    }

    @Override
    public JsonObject serializeData(Gson gson) {
        JsonObject json = new JsonObject();
        json.addProperty("bufferDirectory", recordingDirectory.getPath());
        json.addProperty("maxFrames", maxFrames);
        json.addProperty("framesAfterPeak", framesAfterPeak);
        json.addProperty("curHighlightStart", curHighlight.start);
        json.addProperty("curHighlightEnd", curHighlight.end);
        json.addProperty("curHighlightScore", curHighlight.score);
        json.addProperty("curWindowStart", curWindow.start);
        json.addProperty("curWindowEnd", curWindow.end);
        json.addProperty("curWindowScore", curWindow.score);
        json.addProperty("frameScore", currentFrameScore);
        json.add("frameScores", gson.toJsonTree(frameScores));
        json.addProperty("maxIntensity", maxIntensity);
        json.addProperty("frameNumber", frameNumber);
        json.addProperty("boringFrameNumber", boringFrameNumber);

        return json;
    }

    @Override
    public void deserializeData(JsonObject jsonObject) {
        recordingDirectory = new File(jsonObject.get("bufferDirectory").getAsString());
        maxFrames = jsonObject.get("maxFrames").getAsInt();
        framesAfterPeak = jsonObject.get("framesAfterPeak").getAsInt();

        final int highStart = jsonObject.get("curHighlightStart").getAsInt();
        final int highEnd = jsonObject.get("curHighlightEnd").getAsInt();
        final int highScore = jsonObject.get("curHighlightScore").getAsInt();
        curHighlight = new HighlightWindow(highStart, highEnd, highScore);

        final int windowStart = jsonObject.get("curWindowStart").getAsInt();
        final int windowEnd = jsonObject.get("curWindowEnd").getAsInt();
        final int windowScore = jsonObject.get("curWindowScore").getAsInt();
        curWindow = new HighlightWindow(windowStart, windowEnd, windowScore);

        frameNumber = jsonObject.get("frameNumber").getAsInt();
        maxIntensity = jsonObject.get("maxIntensity").getAsDouble();
        boringFrameNumber = jsonObject.get("boringFrameNumber").getAsInt();
        currentFrameScore = new AtomicInteger(jsonObject.get("frameScore").getAsInt());

        frameScores = new LinkedList<>();
        JsonElement frameScoresElement = jsonObject.get("frameScores");
        // Older saved state stored the scores as a string like "[1, 2, 3]", split here on
        // brackets, commas and spaces.
        if(frameScoresElement instanceof JsonArray){
            for(JsonElement score : frameScoresElement.getAsJsonArray()){
                frameScores.add(score.getAsInt());
            }
        } else {
            // legacy json deserialization
            String frameScoresStr = frameScoresElement.getAsString();
            StringTokenizer st = new StringTokenizer(frameScoresStr, "[, ]");
            while (st.hasMoreTokens()) {
                Integer token = Integer.valueOf(st.nextToken());
                frameScores.add(token);
            }
        }
    }

    @Override
    @NonNull
    public List<File> getFiles() {
        // With no frames recorded there is nothing to update or return.
        if(frameNumber == 0) {
            return new ArrayList<>();
        }
        
        // do final update to ensure we capture any frames
        // added at the end that could cause a highlight update
        updateHighlight();

        // use highlight by default (end == -1 if no highlight exists)
        int start = curHighlight.start;
        int end = curHighlight.end;
        // Before any highlight is set, the current window is used if it holds frames.
        if((curHighlight.end == -1) && (curWindow.end > -1)){
            // no highlight created yet, use current highlight window
            start = curWindow.start;
            end = curWindow.end;
        }

        List<File> frames = new ArrayList<>(Math.max(end - start, 0));
        // Frame files are named by their frame number in recordingDirectory, and end is inclusive.
        for(int i = start; i <= end; i++){
            frames.add(new File(recordingDirectory, Integer.toString(i)));
        }
        return frames;
    }

    @Override
    public int getFrameCount(){
        updateHighlight();
        // Both ranges are inclusive, hence the plus one.
        return (curHighlight.end == -1) ? (curWindow.end - curWindow.start + 1) : (curHighlight.end - curHighlight.start + 1);
    }

    @Override
    public void onFrameStored() {
        // Order matters: the new score is appended before trimming, and intensity is measured on
        // the trimmed list.
        accumulateFrame();
        trimWindow();
        trackIntensity();
        if(boringFrameNumber == framesAfterPeak){
            updateHighlight();
        }
        frameNumber = frameNumber + 1;
    }

    private void trimWindow() {
        // toTrim is the frame one past the window's front; it is negative until maxFrames frames
        // have arrived.
        final int toTrim = curWindow.end - maxFrames;
        // Frames inside the current highlight are kept on disk even after leaving the window.
        if(isOutsideHighlight(toTrim)){
            // remove the frame that just went out of the window
            deleteFrame(toTrim);
        }

        // Once full, the oldest score leaves the window, keeping at most maxFrames scores.
        if(frameNumber >= maxFrames){
            int res = frameScores.remove(0);
            curWindow.start = toTrim + 1;
            curWindow.score = curWindow.score - res;
        }
    }

    private boolean isOutsideHighlight(int frameNumber) {
        if(frameNumber < 0) {
            return false;
        }
        return (frameNumber < curHighlight.start || frameNumber > curHighlight.end);
    }

    private void accumulateFrame() {
        // Score added since the last frame is taken and reset atomically, so registerScoreChange
        // from other threads is not lost.
        final int score = currentFrameScore.getAndSet(0);
        frameScores.add(score);
        curWindow.end = frameNumber;
        curWindow.score = curWindow.score + score;
    }

    private void trackIntensity() {
        final double weightedScore = weightedScore();
        if(weightedScore >= maxIntensity){
            maxIntensity = weightedScore;
            boringFrameNumber = 0;
        } else {
            boringFrameNumber++;
        }
    }

    /**
     * Earlier scores decay by 0.9 per step of age; with scores 10 and 5 the result is 10*0.81 + 5
     * = 13.1.
     */
    private double weightedScore() {
        double sum = 0;
        for(int i = 0; i < this.frameScores.size() - 1; i++){
            final double term = this.frameScores.get(i);
            sum = sum + term * Math.pow(0.9, this.frameScores.size() - i);
        }
        sum = sum + this.frameScores.get(this.frameScores.size() - 1);
        return sum;
    }
    
    private void updateHighlight() {
        // Ties go to the window only if it starts at or after the highlight's end.
        if((curWindow.score > curHighlight.score)
                || ((curWindow.score == curHighlight.score) && (curWindow.start >= curHighlight.end))){
            clearExistingHighlight();
            applyWindowAsHighlight();
        }
    }

    private void clearExistingHighlight() {
        // When the window starts at frame 0 nothing precedes it, so no old highlight frames are
        // deleted.
        if(curHighlight.end == -1 || curWindow.start == 0) {
            // no existing highlight to clear
        } else {
            // Frames the new window still covers are not deleted.
            final int highEnd = Math.min(curHighlight.end, curWindow.start - 1);
            Debugger.logDebugFormatted("Deleting existing highlight from %d to %d", curHighlight.start, highEnd);
            for(int i = curHighlight.start; i <= highEnd; i++){
                deleteFrame(i);
            }
        }
    }

    private void applyWindowAsHighlight() {
        Debugger.logDebugFormatted("Setting highlight from %d to %d with score %d", curWindow.start, curWindow.end, curWindow.score);
        curHighlight.end = curWindow.end;
        curHighlight.start = curWindow.start;
        curHighlight.score = curWindow.score;
    }

    @Override
    public void registerScoreChange(int score) {
        currentFrameScore.getAndAdd(score);
    }

    @Override
    int getRecordingScore() {
        return Math.max(curHighlight.score, curWindow.score);
    }
    
    private void deleteFrame(int frameNumber) {
        final File toDelete = new File(recordingDirectory, Integer.toString(frameNumber));
        if (!FileUtils.deleteFile(toDelete)) {
            Debugger.logWarn("Failed to remove frame from recording: %s", toDelete.getAbsolutePath());
        }
    }
}
