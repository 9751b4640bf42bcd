/*
 * Robolectric tests of recording. The first group goes through Garlador's public calls (start,
 * pause, stop, capture, delete, score and capture method), with time driven by ShadowSystemClock
 * and the recording handler drained after each step. The second group drives the overflow
 * strategies directly with empty frame files, and the last checks how RecordingConfig merges and
 * clamps values. tick and drain order the background work: tick moves the clock, waits for a
 * capture slot and then drains the handler. assertSameAfterRestore round-trips a strategy through
 * the SDK's Gson and checks that the restored copy keeps choosing the same frames.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import co.garlador.garlador.stub.SharingApiServer;

/**
 * Recording through Garlador's public methods, then the rules it rests on: each overflow
 * strategy's choice of frames and its saved state, and the config merge and clamps.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Shared by the stub server and every SDK start, restarts included.
     */
    private static final String KEY = "demo:k1:secret";

    private SharingApiServer server;
    private Context context;
    private Garlador garlador;
    private View view;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = SharingApiServer.start(KEY);
        // The server outlives restarts within a test, so a restarted SDK finds the same server and
        // files.
        garlador = restart();
        view = new View(context);
        // Green has zero red and blue, so a frame pixel reads 0, 255, 0, 255 whichever way red and
        // blue are ordered; 255 appears as the signed byte -1.
        view.setBackgroundColor(Color.GREEN);
        // These 100x60 bounds are the frame size asserted after capture.
        view.layout(0, 0, 100, 60);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---- through Garlador's public methods ----

    @Test
    public void recordsTheViewIntoFrameFilesAndRestoresAfterRestart() throws Exception {
        // Three slots at 10 frames per second; the five 100 ms ticks below produce more captures
        // than slots.
        garlador.startRecording(view, new RecordingConfig().id("run").maxFrames(3).frameRate(10).lastFrameOverlayAsset("end.png"));
        drain();
        for (int i = 0; i < 5; i++) {
            tick(100);
        }
        garlador.pauseRecording();
        drain();

        File dir = FileUtils.getSubdir(context, "run");
        // Exactly three frame files plus the saved state. Sets are compared because dir.list
        // returns names in no fixed order.
        assertEquals(new TreeSet<>(Arrays.asList("0", "1", "2", "recordingState.json")), new TreeSet<>(Arrays.asList(dir.list())));
        // The frame buffer is released after its first pixel is checked.
        Frame frame = JNI.getBridge().readFrame(new File(dir, "2").getPath(), new Frame(0, 0));
        assertEquals(100, frame.width);
        assertEquals(60, frame.height);
        byte[] pixel = new byte[4];
        frame.buffer.get(pixel);
        assertArrayEquals(new byte[] {0, -1, 0, -1}, pixel);
        frame.release();
        assertEquals(3, garlador.getNumberOfFrames("run"));
        // The measured capture rate: a frame every 100 ms.
        assertEquals(10, garlador.getFrameRate("run"));

        // After a restart, the count, rate and asset overlay come back from what was saved on
        // disk.
        garlador = restart();
        assertEquals(3, garlador.getNumberOfFrames("run"));
        assertEquals(10, garlador.getFrameRate("run"));
        assertEquals("end.png", ((AssetOverlay) garlador.recordingManager.findRecording("run").getFrameOverlay()).assetPath);
        assertEquals(-1, garlador.getNumberOfFrames("unknown"));
    }

    @Test
    public void resumedRecordingMeasuresItsRateWithoutThePause() throws Exception {
        // Two runs on the same id, with a 5 s clock jump between them while paused. If the pause
        // were counted, a few hundred milliseconds of frames over more than 5 s would give a rate
        // well below 10.
        for (int run = 0; run < 2; run++) {
            garlador.startRecording(view, new RecordingConfig().id("resume").frameRate(10));
            drain();
            // The loop's first tick and its capture, if it isn't skipped, are timed before the
            // clock moves.
            tick(0);
            for (int i = 0; i < 3; i++) {
                tick(100);
            }
            garlador.pauseRecording();
            drain();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        }

        assertEquals(10, garlador.getFrameRate("resume"));
    }

    @Test
    public void captureFrameUsesTheDefaultConfig() throws Exception {
        // Only two slots, so three captures still leave two frames.
        RecordingConfig defaults = new RecordingConfig().maxFrames(2);
        garlador.setDefaultRecordingConfig(defaults);
        assertSame(defaults, garlador.getDefaultRecordingConfig());
        garlador.captureFrame(view);
        drain();
        // A null config also falls back to the default.
        garlador.captureFrame(view, null, true);
        drain();
        garlador.captureFrame(view);
        drain();
        // The default config has no id, so its frames are stored under "".
        assertEquals(2, garlador.getNumberOfFrames(""));

        // A default config with an id collects the frames under that id.
        garlador.setDefaultRecordingConfig(new RecordingConfig().id("dflt").maxFrames(5));
        for (int i = 0; i < 3; i++) {
            // The captures are 100 ms apart on the shadow clock.
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            garlador.captureFrame(view);
            drain();
        }
        assertEquals(3, garlador.getNumberOfFrames("dflt"));

        garlador.setDefaultRecordingConfig(null);
        // Setting null restores a built-in default with maxFrames 30.
        assertEquals(30, garlador.getDefaultRecordingConfig().getMaxFrames());
    }

    @Test
    public void finishedRecordingsSurviveTheNextStartOnlyWhenKept() throws Exception {
        record("first");
        // Keeping is turned on only after "first" has finished, yet "first" survives; the setting
        // in force when the next recording starts decides.
        garlador.setKeepCompletedRecordings(true);
        record("second");
        assertTrue(FileUtils.peekSubdir(context, "first").exists());

        garlador.setKeepCompletedRecordings(false);
        record("third");
        assertFalse(FileUtils.peekSubdir(context, "first").exists());
        assertFalse(FileUtils.peekSubdir(context, "second").exists());
    }

    @Test
    public void deleteRecordingRemovesItsFiles() throws Exception {
        garlador.captureFrame(view, new RecordingConfig().id("gone"));
        drain();
        assertTrue(FileUtils.peekSubdir(context, "gone").exists());

        // Deletion runs on the recording handler, so drain waits before the files are checked.
        garlador.deleteRecording("gone");
        drain();
        assertFalse(FileUtils.peekSubdir(context, "gone").exists());
        assertEquals(-1, garlador.getNumberOfFrames("gone"));
    }

    @Test
    public void scoreChangesAddUpInTheRecording() throws Exception {
        garlador.startRecording(view, new RecordingConfig().id("score").overflowStrategy(OverflowStrategy.HIGHLIGHT));
        drain();
        tick(100);
        garlador.registerScoreChange(5);
        tick(100);
        // The call without an argument adds 1, so 5 + 1 = 6.
        garlador.registerScoreChange();
        tick(100);
        garlador.pauseRecording();
        drain();
        assertEquals(6, garlador.getRecordingScore("score"));
        assertEquals(-1, garlador.getRecordingScore("unknown"));
    }

    @Test
    public void openGlCaptureStoresNothingWithoutGl() throws Exception {
        // Robolectric has no GL. The capture goes through OpenGLScreenCapture between
        // initRenderThread and notifyRenderComplete, and it stores no frame.
        garlador.setCaptureMethod(Garlador$CaptureMethod.OPENGLES2);
        Garlador.initRenderThread();
        garlador.captureFrame(view, new RecordingConfig().id("gl"));
        drain();
        Garlador.notifyRenderComplete();
        assertTrue(RecordingFactory.getScreenCapturer() instanceof OpenGLScreenCapture);
        assertEquals(0, garlador.getNumberOfFrames("gl"));

        // Switching back to VIEW capture stores frames again.
        garlador.setCaptureMethod(Garlador$CaptureMethod.VIEW);
        garlador.captureFrame(view, new RecordingConfig().id("view"));
        drain();
        assertEquals(1, garlador.getNumberOfFrames("view"));
    }

    // ---- overflow strategies ----

    @Test
    public void latestKeepsTheNewestFramesOldestFirst() throws Exception {
        // Seven frames in five slots wrap around: frames 0 to 4 fill files 0 to 4, frame 5
        // overwrites 0 and frame 6 overwrites 1, so oldest first gives 2, 3, 4, 0, 1.
        BaseOverflowStrategy strategy = bind(OverflowStrategy.LATEST, 5);
        store(strategy, 7);
        assertEquals(Arrays.asList("2", "3", "4", "0", "1"), names(strategy.getFiles()));
        assertEquals(5, strategy.getFrameCount());
        assertSameAfterRestore(strategy);
    }

    @Test
    public void timelapseHalvesItsSamplingAndDeletesTheSkippedFrames() throws Exception {
        // Trace for nine frames: 0, 1 and 2 fill the slots; halving keeps 0 and 2, and 4 fills the
        // third slot; halving again keeps 0 and 4, and 8 fills it.
        BaseOverflowStrategy strategy = bind(OverflowStrategy.TIMELAPSE, 3);
        store(strategy, 9);
        assertEquals(Arrays.asList("0", "4", "8"), names(strategy.getFiles()));
        assertEquals(new TreeSet<>(Arrays.asList("0", "4", "8")), new TreeSet<>(Arrays.asList(strategy.getRecordingDirectory().list())));
        // A forced frame is stored at once, at the next sampled number.
        assertEquals(12, strategy.countFrames(true));
        strategy.onFrameStored();
        assertEquals(Arrays.asList("0", "4", "8", "12"), names(strategy.getFiles()));
        assertSameAfterRestore(strategy);
    }

    @Test
    public void highlightKeepsTheBestScoringWindow() throws Exception {
        BaseOverflowStrategy strategy = bind(OverflowStrategy.HIGHLIGHT, 3);
        store(strategy, 3);
        strategy.registerScoreChange(4);
        store(strategy, 1);
        store(strategy, 6);
        // The window from the scored frame 3 became the highlight; frames outside it and the
        // current window are deleted.
        assertEquals(Arrays.asList("3", "4", "5"), names(strategy.getFiles()));
        // The highlight's total is the single score of 4.
        assertEquals(4, strategy.getRecordingScore());
        // On disk, the current window 7 to 9 remains beside the highlight, and only frame 6
        // between them is gone.
        assertEquals(new TreeSet<>(Arrays.asList("3", "4", "5", "7", "8", "9")), new TreeSet<>(Arrays.asList(strategy.getRecordingDirectory().list())));
        assertSameAfterRestore(strategy);
    }

    // ---- config merge and clamps ----

    @Test
    public void mergeTakesTheSetValuesAndReplacesASingleFrameTimelapse() {
        RecordingConfig defaults = new RecordingConfig().frameRate(20).maxFrames(10).overflowStrategy(OverflowStrategy.TIMELAPSE);
        // The argument's set values (id and maxFrames 1) win, and unset ones such as frameRate 20
        // come from defaults.
        ImmutableRecordingConfig merged = defaults.mergeWith(new RecordingConfig().id("x").maxFrames(1));
        assertEquals("x", merged.getRecordingId());
        assertEquals(20, merged.getFrameRate());
        assertEquals(24, merged.getPlaybackFrameRate());
        assertEquals(1, merged.getMaxFrames());
        assertTrue(merged.createRecording(context).getOverflowStrategy() instanceof LatestOverflowStrategy);

        // Merging with null keeps the defaults, including TIMELAPSE.
        ImmutableRecordingConfig unchanged = defaults.mergeWith(null);
        assertEquals(10, unchanged.getMaxFrames());
        assertTrue(unchanged.createRecording(context).getOverflowStrategy() instanceof TimelapseOverflowStrategy);
    }

    @Test
    public void settersClampOutOfRangeValues() {
        // Each value is out of range: 0 frames, 0 fps, a peak below 0 and a negative delay.
        RecordingConfig config = new RecordingConfig().maxFrames(0).frameRate(0).peakLocation(-1).lastFrameDelay(-5);
        assertEquals(1, config.getMaxFrames());
        assertEquals(1, config.getFrameRate());
        assertEquals(1, config.getPlaybackFrameRate());
        assertEquals(0.0, config.getPeakLocation(), 0);
        assertEquals(0, config.getLastFrameDelay());
        // Peak location is clamped into 0 to 1 from both sides.
        assertEquals(1.0, config.peakLocation(2).getPeakLocation(), 0);
        // An explicit playback rate is kept whatever the frame rate set afterwards.
        assertEquals(1, config.playbackFrameRate(0).frameRate(50).getPlaybackFrameRate());
    }

    // ---- helpers ----

    /** Starts the SDK as a new process would. */
    private Garlador restart() throws Exception {
        SdkReset.reset();
        return Garlador.start(context, KEY, new GarladorConfig().apiUrl(server.url()));
    }

    /** Waits until the recording handler ran everything posted so far. */
    private void drain() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        garlador.recordingManager.postToHandler(new LatchCallback(latch));
        // A 30-second limit, longer than in tick, for heavier handler work such as starting,
        // stopping and deleting.
        assertTrue(latch.await(30, TimeUnit.SECONDS));
    }

    /** Lets the capture loop's clock advance, then waits for the capture it scheduled. */
    private void tick(long millis) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        CountDownLatch latch = new CountDownLatch(1);
        // Dereferences currentRecording, so tick is valid only while a recording is started. A
        // delay of 0 queues the latch behind captures already scheduled.
        garlador.recordingManager.currentRecording.postCaptureDelayed(new LatchCallback(latch), 0);
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        drain();
    }

    private void record(String id) throws Exception {
        garlador.startRecording(view, new RecordingConfig().id(id));
        drain();
        tick(100);
        garlador.stopRecording();
        drain();
        // Stopping must write a finish date into the recording's state file.
        assertTrue(new String(Files.readAllBytes(FileUtils.getRecordingStateFile(context, id).toPath()), "UTF-8").contains("dateFinished"));
    }

    private BaseOverflowStrategy bind(OverflowStrategy choice, int maxFrames) {
        // Uses a per-strategy id, and the directory is deleted first so frames from an earlier run
        // don't change the counts.
        String id = choice + "-strategy";
        FileUtils.deleteRecordingDir(FileUtils.getSubdir(context, id));
        return new RecordingConfig().id(id).maxFrames(maxFrames).overflowStrategy(choice)
                .createRecording(context).getOverflowStrategy();
    }

    /** Counts and stores frames the way Recording.captureFrame does, with empty frame files. */
    private static void store(BaseOverflowStrategy strategy, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            // countFrames returns the file number to write, or a negative number when the frame is
            // skipped. onFrameStored is called only once the file exists.
            int number = strategy.countFrames(false);
            if (number >= 0) {
                strategy.getRecordingDirectory().mkdirs();
                Files.write(new File(strategy.getRecordingDirectory(), Integer.toString(number)).toPath(), new byte[0]);
                strategy.onFrameStored();
            }
        }
    }

    /** The restored strategy lists the same frames and goes on choosing the same ones. */
    private static void assertSameAfterRestore(BaseOverflowStrategy strategy) {
        Gson gson = ComponentFactory.getInstance().getGson();
        // Serialised through the base type, so the Gson adapter must restore the subclass;
        // getClass below checks it.
        BaseOverflowStrategy restored = gson.fromJson(gson.toJson(strategy, BaseOverflowStrategy.class), BaseOverflowStrategy.class);
        assertEquals(strategy.getClass(), restored.getClass());
        assertEquals(strategy.getRecordingDirectory(), restored.getRecordingDirectory());
        assertEquals(names(strategy.getFiles()), names(restored.getFiles()));
        // countOn mutates both strategies, so it runs after the file lists are compared.
        assertEquals(countOn(strategy), countOn(restored));
    }

    private static String countOn(BaseOverflowStrategy strategy) {
        StringBuilder chosen = new StringBuilder();
        // Six more frames with scores 0, 1, 2, 0, 1, 2; the fifth is forced.
        for (int i = 0; i < 6; i++) {
            strategy.registerScoreChange(i % 3);
            int number = strategy.countFrames(i == 4);
            chosen.append(number).append(' ');
            if (number >= 0) {
                strategy.onFrameStored();
            }
        }
        // Encodes the chosen numbers, the kept files and the final score, so that any difference
        // between the two strategies shows up.
        return chosen + " " + names(strategy.getFiles()) + " " + strategy.getRecordingScore();
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }
}
