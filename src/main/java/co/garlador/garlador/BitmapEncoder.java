package co.garlador.garlador;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Encodes a captured video from file into a MP4.
 * Currently only supports Bitmap -> MP4 encoding.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BitmapEncoder extends MediaEncoder {

  private static final String MIME_TYPE = "video/avc";

  private volatile Recording config;

  private MediaCodec codec;
  private MediaMuxer muxer;
  private int writtenFrames;
  private long frameLoadTimeMs;

  private TextureRenderer textureRenderer;
  private MediaCodec.BufferInfo bufferInfo;
  private int trackIndex;
  private ByteBuffer[] outputBuffers;

  private static final Set<Integer> supportedProfiles;
  private boolean profileEnabled;

  static {
    // Capacity 6 with load factor 1 holds all six profiles without rehashing.
    supportedProfiles = new HashSet<>(6, 1);
    supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422);
    supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10);
    supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
    supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
    supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
    supportedProfiles.add(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
  }

  @Override
  @Nullable
  File encode(@NonNull Context context, @NonNull Recording metadata, @NonNull List<File> files)
      throws EncodeException {

    // A second attempt runs only if the first returned null and a profile was actually applied.
    // RuntimeExceptions surface as EncodeException and are never retried.
    File file = encodeAttempt(context, metadata, files, true);
    if (file == null && profileEnabled) {
      Debugger.tagBoolean("retry", true);
      Debugger.logDebug("Failed to encode with custom profile/level combination. Attempting again without these settings");
      file = encodeAttempt(context, metadata, files, false);
    }
    return file;
  }

  @Nullable
  private File encodeAttempt(@NonNull Context context, @NonNull Recording metadata, @NonNull List<File> files, boolean useProfile) throws EncodeException {
    // This metadata really only makes sense when known beforehand
    // We'll keep track of it so other methods can use it, but some methods
    // take in metadata rather than use this value.
    this.config = metadata;
    // Per-attempt state is reset here so the retry does not inherit counts from the failed run.
    this.trackIndex = 0;
    this.writtenFrames = 0;
    this.profileEnabled = useProfile;

    final int fps = metadata.getTargetFrameRate();

    Frame reusableFrame = new Frame(0, 0);
    File outputMp4;

    try {
      final MediaFormat format = createFormat(metadata.getWidth(), metadata.getHeight(), useProfile);

      // Init the encoder
      codec = createCodec(format, fps);
      // Frames reach the encoder through this surface via the renderer, not through input buffers.
      final Surface inputSurface = codec.createInputSurface();
      textureRenderer = new TextureRenderer(inputSurface);

      // Turn the encoder on - only one call to start()
      codec.start();
      // The same file is recreated when the muxer starts in drainEncoder; any stale copy is
      // removed first.
      outputMp4 = getFormat().createFile(context, metadata.getRecordingId(), metadata.getTempName());

      // Try to delete the old MP4
      if (!FileUtils.deleteFile(outputMp4)) {
        Debugger.logDebug("Unable to delete previous MP4 file.");
      }

      // Set the default textureRenderer
      textureRenderer.makeCurrent();

      // We'll reuse the same BitmapFactory.Options object for all frames
      BitmapFactory.Options reusableOptions = createReusableOptions(metadata.getWidth(), metadata.getHeight());

      // Encode all frames
      FrameResult result = FrameResult.INCOMPLETE;
      boolean encodingDone = false;
      outputBuffers = codec.getOutputBuffers();

      // After COMPLETE, no more frames are submitted, but the loop keeps draining until the codec
      // reports end of stream.
      for (int frameNo = 0; !encodingDone; frameNo++) {
        if (result != FrameResult.COMPLETE) {
          // keep encoding if there are more frames
          result = encodeFrame(context, reusableOptions, files, fps, frameNo, reusableFrame);
        }
        
        // An ERROR frame skips draining for this pass; the next frame is tried on the following
        // pass.
        if (result != FrameResult.ERROR) {
          // NB: If encoding isn't done, frame is complete. Keep trying to drain the encoder.
          // If codec throws an exception at this point, encoding is effectively dead.
          encodingDone = drainEncoder(context);
        }
      }

      // Log number of failed frames for debugging
      Debugger.tagInt("failedFrames", files.size() - writtenFrames);
      Debugger.tagLong("frameLoadTimeMs", frameLoadTimeMs);

      // Returning null here also lets encode retry without a profile.
      if (writtenFrames <= 0) {
        // If all the frames failed, nothing should be uploaded.
        return null;
      }
    } catch (InitException e) {
      // Init failures return null instead of throwing, so encode can still retry.
      Debugger.reportThrowable(e);
      return null;
    } catch (RuntimeException e) {
      Debugger.logException("Exception during encoding", e);
      throw new EncodeException("Unknown error", e);
    } finally {
      // Runs on every path, including the early null returns.
      reusableFrame.release();
      releaseResources();
    }

    return outputMp4;
  }

  @Override
  boolean shouldUpload(@NonNull Context context, @NonNull String recordingId, @Nullable String mediaId) {
    File mp4 = getFormat().getFile(context, recordingId, mediaId);
    return mp4.exists() && mp4.length() > 0;
  }

  @NonNull
  private MediaCodecInfo findAvcEncoder() throws InitException {
    final int numCodecs = MediaCodecList.getCodecCount();

    for (int i = 0; i < numCodecs; ++i) {
      MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
      if (codecInfo.isEncoder()) {
        final String[] types = codecInfo.getSupportedTypes();
        for (String type : types) {
          // The first encoder that lists video/avc is used; if none does, InitException is thrown.
          if (type.equalsIgnoreCase(MIME_TYPE)) {
            Debugger.tagString("codec", codecInfo.getName());
            return codecInfo;
          }
        }
      }
    }

    throw new InitException("encode-h264", "Unable to get MediaCodecInfo");
  }

  @NonNull
  MediaFormat createFormat(int width, int height, boolean useProfile) throws InitException {
    final MediaFormat format;
    int profile  = -1;
    int level    = -1;

    final MediaCodecInfo info = findAvcEncoder();
    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(MIME_TYPE);

    if (useProfile) {
      // The default avcencoder uses the main profile, which has a lot of extra features that aren't
      // necessary for our stuff. However, it's not supported on all devices.
      for (MediaCodecInfo.CodecProfileLevel profileLevel : capabilities.profileLevels) {
        // Keeps the supported entry with the highest profile constant, together with that entry's
        // level.
        if (supportedProfiles.contains(profileLevel.profile)) {
          // Prefer the better profile, if possible
          if (profileLevel.profile > profile) {
            profile = profileLevel.profile;
            level = profileLevel.level;

            Debugger.tagInt("mp4Profile", profile);
            Debugger.tagInt("mp4Level", level);
          }
        }
      }
    }

    // Dimensions are padded to multiples of 16, e.g. 1080 becomes 1088.
    format = MediaFormat.createVideoFormat(MIME_TYPE, FileUtils.roundUpTo16(width), FileUtils.roundUpTo16(height));

    // Set some required properties. The media codec may fail if these aren't defined.
    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
    // 1,000,000 bits per second, with a key frame every second.
    format.setInteger(MediaFormat.KEY_BIT_RATE, 1000000); // Hopefully this is enough :)
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1); // Seconds between I-frames
    if (profile > -1 && level  > -1) {
      format.setInteger(MediaFormat.KEY_PROFILE, profile);
      format.setInteger(MediaFormat.KEY_LEVEL, level);
    } else {
      // No usable profile means no retry is worth making.
      profileEnabled = false;
    }

    return format;
  }

  /**
   * SneakyThrows lets the checked InitException escape without a throws clause.
   */
  @SneakyThrows
  @NonNull
  MediaCodec createCodec(@NonNull MediaFormat format, int fps) {
    MediaCodec codec;
    // Reused by every drainEncoder call in this attempt.
    bufferInfo = new MediaCodec.BufferInfo();

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        codec = createCodecForFormat(format);
      } else {
        // Fallback to this - it may not work as well as findEncoderForFormat
        codec = createDefaultCodec();
      }
    } catch (IOException e) {
      throw new InitException("encode-h264", "Unable to create MediaCodec", e);
    }

    // Set the frame rate.
    format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);

    // Configure the codec
    try {
      // The frame rate is added only after the encoder lookup, because on API 21
      // findEncoderForFormat rejects formats that contain one.
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    } catch (Exception e) {
      // We want to add some context to the exception
      InitException initException = new InitException("encode-h264", "Unable to configure codec", e);
      // CodecException error codes and diagnostics need API 23.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (e instanceof MediaCodec.CodecException) {
          MediaCodec.CodecException ce = (MediaCodec.CodecException) e;
          initException.addContext("code", ce.getErrorCode());
          initException.addContext("diagnostic", ce.getDiagnosticInfo());
          initException.addContext("codec", codec.getName());
        }
      }
      // The codec is not yet in the field that releaseResources releases.
      codec.release();
      throw initException;
    }

    return codec;
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  private MediaCodec createCodecForFormat(MediaFormat format) throws IOException {
    MediaCodec codec;
    MediaCodecList selector = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
    String name = selector.findEncoderForFormat(format);
    // No match in the list falls back to lookup by MIME type.
    if (name == null) {
      codec = createDefaultCodec();
    } else {
      codec = MediaCodec.createByCodecName(name);
    }

    return codec;
  }

  private MediaCodec createDefaultCodec() throws IOException {
    return MediaCodec.createEncoderByType(MIME_TYPE);
  }

  // Takes a single frame and encodes it to the codec.
  private FrameResult encodeFrame(
      Context context,
      BitmapFactory.Options options,
      List<File> files,
      int fps,
      int frameNo,
      Frame reusableFrame) {

    // Is this the last frame?
    final boolean isLast = frameNo == files.size() - 1;
    File currentFile = files.get(frameNo);
    final long start = System.nanoTime();
    Bitmap bitmap = ComponentFactory.getInstance().getBitmapDecoder()
        .decodeBitmap(currentFile.getAbsolutePath(), options, reusableFrame);
    frameLoadTimeMs += (System.nanoTime() - start) / 1000000;
    // A skipped last frame still signals end of input, otherwise the drain loop would never see
    // end of stream.
    if (bitmap == null) {
      // We just skip bad frames. They could come from corrupted data or running out of memory.
      Debugger.logDebug("Unable to decode frame to bitmap, skipping");
      if (isLast) {
        // If we are at the end, make sure to finish the encoding
        codec.signalEndOfInputStream();
      }
      return isLast ? FrameResult.COMPLETE : FrameResult.ERROR;
    }

    // If this is the last frame and the theres an overlay available, draw it
    final long ptsNanos = frameTimeNanos(writtenFrames, fps);
    // The overlay is drawn only on the last frame.
    final FrameOverlay overlay = config.getFrameOverlay();
    final Bitmap workingFrame = (!isLast || overlay == null) ? bitmap : overlay.drawOverlay(context, bitmap);

    // The bool tells us if the writing succeeded
    if (textureRenderer.drawFrame(workingFrame, ptsNanos)) {
      // The pts comes from writtenFrames, not frameNo, so skipped frames leave no time gap. At 30
      // fps, the fourth written frame is at 100,000,000 ns.
      writtenFrames++;
    }

    if (isLast) {
      // Repeat the last frame if lastFrameDelay is set
      writeHoldFrames(context, ptsNanos);
      codec.signalEndOfInputStream();
    }
    return isLast ? FrameResult.COMPLETE : FrameResult.INCOMPLETE;
  }

  private void writeHoldFrames(Context context, long ptsNanos) {
    // lastFrameDelay is in ms; values below 1 add no hold.
    if (config.getLastFrameDelay() < 1) {
      return;
    }
    // Integer division: at 30 fps this is 33 ms; an fps of 0 throws.
    final long delta = 1000 / config.getTargetFrameRate(); //ms
    // A 2000 ms delay moves the hold to 2,000,000,000 ns after the last frame.
    final long holdUntilPts = ptsNanos + config.getLastFrameDelay() * 1000000L;
    drainEncoder(context);
    textureRenderer.drawFrame(null, holdUntilPts);

    // Hold the last frame for another half frame duration
    drainEncoder(context);
    // delta ms × 500000 is half a frame in ns; at 30 fps that is 16,500,000.
    textureRenderer.drawFrame(null, holdUntilPts + delta * 500000);
    drainEncoder(context); // drain encoder one more time
  }

  private boolean drainEncoder(Context context) {
    // The timeout is in microseconds, so each wait lasts at most 0.5 s.
    int index = codec.dequeueOutputBuffer(bufferInfo, 500000);
    final boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

    if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
      outputBuffers = codec.getOutputBuffers();
      // Returning false lets the caller's loop dequeue again from the new buffers.
      return false;
    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
      final File outputMp4 = getFormat().createFile(context, config.getRecordingId(), config.getTempName());

      try {
        // The muxer needs the codec's output format, so it is created only when that format
        // arrives.
        muxer = new MediaMuxer(outputMp4.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
      } catch (IllegalArgumentException e) {
        // Not all devices support MP4 output

        // Cancel encoding if we can't create the MP4 muxer
        Debugger.logException("MP4 output isn't supported on this device", e);
        // Throwing ends the encode as failed; writing is impossible without a muxer.
        throw new IllegalStateException("MP4 output isn't supported on this device", e);
      } catch (IOException e) {
        Debugger.logDebugFormatted("Error creating MP4 file: %s", Debugger.stackTraceOf(e));
        throw new IllegalStateException("Error creating MP4 file", e);
      }
      trackIndex = muxer.addTrack(codec.getOutputFormat());
      muxer.start();
      return false;
    } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
      // Returning false lets the caller's loop try again.
      Debugger.logDebug("Timed out waiting for OutputBuffer, requeueing");
      return false;
    }

    if (index < 0) {
      throw new RuntimeException("Unknown error waiting for OutputBuffer");
    }

    // If this is codec-config data, we don't need to write it.
    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
      // Config data already reached the muxer through addTrack, so it is dropped rather than
      // written as a sample.
      bufferInfo.size = 0;
    }

    // Position and limit restrict the write to this sample's bytes. The Buffer cast keeps the
    // calls binary-compatible across Java versions with covariant ByteBuffer overrides.
    if (bufferInfo.size > 0) {
      ((Buffer) outputBuffers[index]).position(bufferInfo.offset);
      ((Buffer) outputBuffers[index]).limit(bufferInfo.offset + bufferInfo.size);
      muxer.writeSampleData(trackIndex, outputBuffers[index], bufferInfo);
    }

    // Every dequeued buffer is returned to the codec, whether or not it was written.
    codec.releaseOutputBuffer(index, false);
    return endOfStream;
  }

  private void releaseResources() {
    // Each resource has its own try, so one failure does not skip releasing the rest.
    if (textureRenderer != null) {
      try {
        textureRenderer.release();
      } catch (RuntimeException e) {
        // Releasing the input surface can throw an exceptions
        Debugger.logException("Caught exception trying to release input surface", e);
      }
    }

    if (muxer != null) {
      try {
        muxer.stop();
      } catch (RuntimeException e) {
        // Can throw an exception if encoding hasn't started
        Debugger.logException("Caught exception trying to release media muxer", e);
      } finally {
        muxer.release();
      }
    }

    if (codec != null) {
      try {
        codec.flush();
        codec.stop();
      } catch (RuntimeException e) {
        // The codec may not be initialized, will throw exception in that case
        Debugger.logException("Caught exception trying to release codec", e);
      } finally {
        codec.release();
      }
    }
  }

  private static long frameTimeNanos(int frameNo, int fps) {
    // Multiplying by a long avoids int overflow; frame 3 at 30 fps gives 100,000,000 ns.
    return (frameNo * 1000000000L) / fps;
  }

  @Override
  co.garlador.garlador.MediaFormat getFormat() {
    return co.garlador.garlador.MediaFormat.MP4;
  }

  @NonNull
  @Override
  Handler createHandler() {
    return FileUtils.createHandler("MP4Encoder");
  }
}
