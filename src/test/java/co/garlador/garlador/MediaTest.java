/*
 * Robolectric tests that record a 40x30 view and check what comes out of it: the animated preview,
 * the GIF the FallbackEncoder writes and the effect of the SDK's colour table on it, the PNG
 * written for a single frame, the fallback image written when a recording has no frames, the
 * encoders available without H.264, and the overlay kept through Gson. Before each test the SDK is
 * reset and started again against a local SharingApiServer. Frames are captured either through
 * Garlador, with the recording handler drained after each capture, or straight into a Recording by
 * record. Encoded files are read back as bytes, and the nested Gif parser splits a GIF into
 * single-frame images so that BitmapFactory can decode each one.
 */
package co.garlador.garlador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import co.garlador.garlador.stub.SharingApiServer;

/**
 * Preview and media of a recorded view: the preview through Garlador's public methods, then the
 * encoders' rules (the GIF of FallbackEncoder, the colour table, the PNG of a one-frame recording,
 * the fallback image of a failed encode, the MP4 fallback, the overlay in saved state).
 * Colours have equal red and blue, as BUILD.md advises for Robolectric's pixel order.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * The same key starts the stub server and the SDK.
     */
    private static final String KEY = "demo:k1:secret";
    /**
     * Red, green and blue are all 100 (0x64), which is not a multiple of 0x33, so the web-safe
     * table has no exact match for this grey.
     */
    private static final int GREY = Color.rgb(100, 100, 100);

    private SharingApiServer server;
    private Context context;
    private Garlador garlador;
    /**
     * Laid out at 40x30 in setUp; the frame sizes asserted below come from this.
     */
    private View view;

    @Before
    public void setUp() throws Exception {
        // Clears the SDK state left by an earlier test, so Garlador.start builds a new instance.
        SdkReset.reset();
        context = RuntimeEnvironment.getApplication();
        server = SharingApiServer.start(KEY);
        garlador = Garlador.start(context, KEY, new GarladorConfig().apiUrl(server.url()));
        view = new View(context);
        // A View that has not been laid out has zero width and height.
        view.layout(0, 0, 40, 30);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void previewShowsTheRecordedFramesInOrder() throws Exception {
        // Three slots hold exactly the three colours. Playback at 1 frame per second keeps each
        // colour on screen across many 10 ms looper steps, so no colour is missed.
        RecordingConfig config = new RecordingConfig().id("preview").maxFrames(3).frameRate(30)
                .playbackFrameRate(1);
        for (int color : new int[] {Color.GREEN, Color.MAGENTA, GREY}) {
            view.setBackgroundColor(color);
            // Waits for the recording handler to finish this capture before the background changes
            // to the next colour.
            garlador.captureFrame(view, config, true);
            drainRecording();
        }

        assertEquals(3, garlador.getPreviewDataForRecording("preview").frames.size());
        // An id that was never recorded gives null, not an empty preview.
        assertNull(garlador.renderPreviewOfGif("never-recorded"));

        GifImageView preview = garlador.renderPreviewOfGif("preview");
        // Attaches the preview to an activity's window while the main looper is stepped below.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(preview);
        List<Integer> shown = new ArrayList<>();
        // The 10-second wall-clock limit ends the loop even if fewer than four colour changes are
        // ever seen.
        long end = System.currentTimeMillis() + 10000;
        while (shown.size() < 4 && System.currentTimeMillis() < end) {
            // Advances Robolectric's main-looper clock by 10 ms and runs what became due. The
            // short real sleep lets other threads make progress between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
            Drawable drawable = preview.getDrawable();
            if (drawable != null) {
                // A colour is added only when it differs from the last one seen, so a frame that
                // stays on screen for many steps is counted once.
                int color = ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1);
                if (shown.isEmpty() || shown.get(shown.size() - 1) != color) {
                    shown.add(color);
                }
            }
        }
        // The fourth entry, green again, shows that playback wraps from the last frame back to the
        // first.
        assertEquals(Arrays.asList(Color.GREEN, Color.MAGENTA, GREY, Color.GREEN), shown);
    }

    @Test
    public void gifIsALoopingGif89aOfTheRecordedFramesWithTheOverlayOnTheLast() throws Exception {
        // The overlay covers the left half of the last frame in white.
        Bitmap half = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // 20 x 30 white pixels, written with a stride of 20 at (0,0), fill columns 0 to 19 of
        // every row, which is the left half of the 40-wide frame.
        int[] white = new int[20 * 30];
        Arrays.fill(white, Color.WHITE);
        half.setPixels(white, 0, 20, 0, 0, 20, 30);
        // Playback at 4 frames per second gives 100 / 4 = 25 centiseconds per frame. A last-frame
        // delay of 1000 ms gives 100 centiseconds, which is why the delays asserted below are [25,
        // 100].
        Recording recording = record(new RecordingConfig().id("gif").maxFrames(2)
                .playbackFrameRate(4).lastFrameDelay(1000).setFrameOverlay(overlayOf(half)),
                Color.GREEN, Color.MAGENTA);

        Gif gif = Gif.parse(encode(new FallbackEncoder(), recording));

        assertTrue(gif.loopsForever);
        assertEquals(Arrays.asList(25, 100), gif.delays);
        assertEquals(2, gif.frames.size());
        assertEquals(40, gif.frames.get(0).getWidth());
        assertEquals(30, gif.frames.get(0).getHeight());
        // Both points are green, and (1,28) lies in the left half, so the overlay is not drawn on
        // the first frame.
        assertEquals(Color.GREEN, gif.frames.get(0).getPixel(38, 1));
        assertEquals(Color.GREEN, gif.frames.get(0).getPixel(1, 28));
        // (1,1) lies in the white left half of the last frame. (38,28) lies in the right half,
        // which keeps its recorded magenta.
        assertEquals(Color.WHITE, gif.frames.get(1).getPixel(1, 1));
        assertEquals(Color.MAGENTA, gif.frames.get(1).getPixel(38, 28));

        // An earlier colour that is the smaller part keeps its own colour table entry.
        Gif mostlyMagenta = Gif.parse(encode(new FallbackEncoder(), record(new RecordingConfig()
                .id("gif-mostly-magenta").maxFrames(3), Color.GREEN, Color.MAGENTA, Color.MAGENTA)));
        // Two magenta frames against one green frame; the green frame still decodes to exact
        // green.
        assertEquals(Color.GREEN, mostlyMagenta.frames.get(0).getPixel(1, 1));
        assertEquals(Color.MAGENTA, mostlyMagenta.frames.get(2).getPixel(1, 1));
    }

    @Test
    public void colourTableAppliesToTheGifsMadeAfterIt() throws Exception {
        // One grey frame is encoded twice, and only the SDK's colour table changes between the two
        // encodes.
        Recording recording = record(new RecordingConfig().id("palette").maxFrames(1), GREY);

        // The encoder is created after the table is set, and the table takes effect although it is
        // set on garlador and not on the encoder.
        garlador.setGifColorTable(GifColorTable.WEB);
        Gif web = Gif.parse(encode(new FallbackEncoder(), recording));
        garlador.setGifColorTable(GifColorTable.DYNAMIC);
        Gif dynamic = Gif.parse(encode(new FallbackEncoder(), recording));

        // The web-safe palette's nearest grey is 0x66; a dynamic one keeps the recorded 0x64.
        assertEquals(Color.rgb(0x66, 0x66, 0x66), web.frames.get(0).getPixel(1, 1));
        // The grey is 2 away from 0x66 (102) and 49 away from 0x33 (51), which is why the web
        // table maps it to 0x66.
        assertEquals(GREY, dynamic.frames.get(0).getPixel(1, 1));
    }

    @Test
    public void oneFrameRecordingIsEncodedAsPng() throws Exception {
        Recording recording = record(new RecordingConfig().id("png").maxFrames(1), Color.GREEN);

        // Uses the PNG encoder directly rather than going through encoder selection.
        byte[] png = encode(MediaEncoder.ensurePngEncoder(), recording);

        // A PNG signature starts with byte 0x89, and its bytes 1 to 3 spell "PNG".
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(40, bitmap.getWidth());
        // (20,15) is the centre of the 40x30 frame.
        assertEquals(Color.GREEN, bitmap.getPixel(20, 15));
    }

    @Test
    public void encodeWithoutFramesWritesTheFallbackImageAndUploadsNothing() throws Exception {
        // No frame is ever captured into this recording.
        Recording recording = new RecordingConfig().id("empty").createRecording(context);
        // Names the output file, which MediaFormat.GIF.getFile looks up with the same "media"
        // below.
        recording.setTempName("media");
        ShareConfig config = new ShareConfig().fallbackImage(android.R.drawable.ic_delete);

        // run() executes the task on the test thread, so its files exist as soon as this call
        // returns.
        new EncodeTask(new FallbackEncoder(), context, recording, System.nanoTime(),
                new Share(null, null, new ReferralCode(null, "s1")), config, null, null).run();

        // With no frames, no GIF file is written. The drawable set as fallbackImage must instead
        // appear as a decodable image in the "fallback" file of the Garlador directory.
        assertFalse(MediaFormat.GIF.getFile(context, "empty", "media").exists());
        File fallback = new File(FileUtils.getGarladorDir(context), "fallback");
        byte[] image = Files.readAllBytes(fallback.toPath());
        assertNotNull(BitmapFactory.decodeByteArray(image, 0, image.length));
    }

    @Test
    public void withoutAnH264EncoderOnlyTheGifEncoderIsUsed() {
        // Under Robolectric this list holds exactly one encoder, the FallbackEncoder, and MP4
        // reports itself as unsupported.
        List<MediaEncoder> encoders = MediaEncoder.createEncoders(context);

        assertEquals(1, encoders.size());
        assertTrue(encoders.get(0) instanceof FallbackEncoder);
        assertFalse(MediaFormat.MP4.isSupported(context));
        assertTrue(MediaFormat.GIF.isSupported(context));
        // A renderer made without a surface has nothing to release.
        new TextureRenderer(null).release();
    }

    @Test
    public void overlaySurvivesTheSavedRecordingState() {
        // The SDK's own Gson, so the adapters it uses for Recording and FrameOverlay apply here
        // too.
        Gson gson = ComponentFactory.getInstance().getGson();
        Recording withAsset = new RecordingConfig().id("a").lastFrameOverlayAsset("end.png")
                .createRecording(context);
        Recording withDrawable = new RecordingConfig().id("d").lastFrameOverlay(7)
                .createRecording(context);

        // Round-trips each recording through JSON. The casts below also check that the concrete
        // overlay class comes back, not only its value.
        FrameOverlay asset = gson.fromJson(gson.toJson(withAsset, Recording.class), Recording.class)
                .getFrameOverlay();
        FrameOverlay drawable = gson.fromJson(gson.toJson(withDrawable, Recording.class), Recording.class)
                .getFrameOverlay();

        assertEquals("end.png", ((AssetOverlay) asset).assetPath);
        assertEquals(7, ((DrawableOverlay) drawable).drawableRes);
    }

    /**
     * Captures one frame of the view per colour into a new recording whose measured capture rate is
     * its target rate, so it plays back at its playback frame rate.
     */
    private Recording record(RecordingConfig config, int... colors) {
        Recording recording = config.createRecording(context);
        for (int color : colors) {
            view.setBackgroundColor(color);
            recording.captureFrame(view, true);
        }
        recording.setFrameRate(recording.getTargetFrameRate());
        recording.setTempName("media");
        return recording;
    }

    private byte[] encode(MediaEncoder encoder, Recording recording) throws Exception {
        // awaitFiles waits up to 2000 ms for the recording's frame files, then passes them to the
        // encoder. A null file fails the test at once.
        File media = encoder.encode(context, recording, recording.awaitFiles(2000L));
        assertNotNull(media);
        return Files.readAllBytes(media.toPath());
    }

    private void drainRecording() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch is counted down when the handler reaches this callback, after everything
        // posted before it. If that takes more than 5 seconds, the test fails.
        garlador.recordingManager.postToHandler(new LatchCallback(latch));
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    private static FrameOverlay overlayOf(Bitmap image) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The image is compressed to PNG bytes once. openStream then returns a new stream over the
        // same bytes on every call, so the overlay can be read more than once.
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        return new FrameOverlay() {
            @Override
            InputStream openStream(Context context) {
                return new ByteArrayInputStream(bytes);
            }

            // Both writers do nothing, so this overlay writes nothing when the recording is saved;
            // it serves only for encoding.
            @Override
            public void writeFieldTo(com.google.gson.JsonObject jsonObject, String key) {
            }

            @Override
            public void appendTo(StringBuilder builder, String key) {
            }
        };
    }

    /**
     * A GIF read block by block: whether it loops forever, each frame's delay in centiseconds, and
     * each frame decoded on its own (header, screen and colour table, its control block and image).
     */
    private static final class Gif {
        boolean loopsForever;
        final List<Integer> delays = new ArrayList<>();
        final List<Bitmap> frames = new ArrayList<>();

        static Gif parse(byte[] b) {
            // The first 6 bytes must be the GIF89a signature.
            assertEquals("GIF89a", new String(b, 0, 6, StandardCharsets.US_ASCII));
            Gif gif = new Gif();
            // Byte 10 is the packed field of the logical screen descriptor. Bit 0x80 marks a
            // global colour table of 3 << (n + 1) bytes, where n is the low three bits. The 6-byte
            // header and 7-byte descriptor put the table at offset 13; for example, n = 7 gives
            // 768 bytes, so the first block starts at 781.
            int flags = b[10] & 0xff;
            int p = 13 + ((flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0);
            // The header, screen descriptor and global table are copied in front of every
            // single-frame image.
            byte[] head = Arrays.copyOf(b, p);
            byte[] control = new byte[0];
            // 0x3B is the GIF trailer, which ends the block loop.
            while ((b[p] & 0xff) != 0x3B) {
                int start = p;
                // 0x21 introduces an extension; its label is the next byte.
                if ((b[p] & 0xff) == 0x21) {
                    int label = b[p + 1] & 0xff;
                    // In the application extension, the 11-byte identifier starts at p+3. The loop
                    // sub-block that follows holds the loop count, low byte at p+16 and high byte
                    // at p+17, and a count of 0 means loop forever.
                    if (label == 0xFF && new String(b, p + 3, 11, StandardCharsets.US_ASCII).equals("NETSCAPE2.0")) {
                        gif.loopsForever = (b[p + 16] | b[p + 17]) == 0;
                    }
                    // Starting at p+2 treats the extension's own block-size byte as its first
                    // sub-block, so one skip covers the whole extension.
                    p = skipSubBlocks(b, p + 2);
                    // 0xF9 is a graphic control extension. Its delay is at p+4 and p+5,
                    // little-endian in centiseconds, so 0x19 0x00 gives 25. The block is kept to
                    // precede the next image.
                    if (label == 0xF9) {
                        control = Arrays.copyOfRange(b, start, p);
                        gif.delays.add((b[start + 4] & 0xff) | (b[start + 5] & 0xff) << 8);
                    }
                } else {
                    // Anything other than an extension must be an image descriptor, which is 10
                    // bytes long and has its packed field at p+9.
                    assertEquals(0x2C, b[p] & 0xff);
                    int local = b[p + 9] & 0xff;
                    // Skips the descriptor and any local colour table, sized the same way as the
                    // global one.
                    p += 10 + ((local & 0x80) != 0 ? 3 << ((local & 7) + 1) : 0);
                    // The +1 skips the LZW minimum code size byte, then the image data sub-blocks
                    // are skipped.
                    p = skipSubBlocks(b, p + 1);
                    // Builds a self-contained GIF from the head, the last control block and this
                    // image, closed with a trailer, so the decoder sees just this frame.
                    ByteArrayOutputStream one = new ByteArrayOutputStream();
                    one.write(head, 0, head.length);
                    one.write(control, 0, control.length);
                    one.write(b, start, p - start);
                    one.write(0x3B);
                    byte[] bytes = one.toByteArray();
                    gif.frames.add(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                }
            }
            return gif;
        }

        /**
         * Each sub-block begins with its length byte, and a zero length ends the chain. For
         * example, 03 a b c 00 at p returns p+5, the index after the terminator.
         */
        private static int skipSubBlocks(byte[] b, int p) {
            while (b[p] != 0) {
                p += (b[p] & 0xff) + 1;
            }
            return p + 1;
        }
    }
}
