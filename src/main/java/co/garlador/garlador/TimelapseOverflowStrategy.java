package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * When creating a timelapse recording, we want to capture frames evenly throughout the recording.
 *
 * This problem can be reduced to finding a strategy to count a list of frames and storing the
 * counted frames, such that the number of counted frames is bounded and the frames are selected
 * evenly from the total list of counted frames.
 *
 * Our strategy is:
 *  - Count every nth frame starting from 0. Initially n = 1.
 *  - When the number of frames on disk exceeds 4/3 of the max number of frames, change n to 2n
 *    and delete every second frame counted.
 *
 * This results in a deterministic way to sample any list of frames.
 */
class TimelapseOverflowStrategy extends BaseOverflowStrategy {
  private int maxFrames;

  private int framesBeforeNextStorage;
  private int framesOnDisk;
  private int frameNumber;
  private int rate;

  protected TimelapseOverflowStrategy(Context context) {
    super(context);
  }

  @Override
  public void bind(Recording config) {
    recordingDirectory = FileUtils.peekSubdir(context, config.getRecordingId());
    // frameNumber starts at -1 so the first counted frame is 0, and it is stored because the
    // countdown reaches zero at once.
    framesBeforeNextStorage = 1;
    rate = 1;
    frameNumber = -1;
    maxFrames = config.getMaxFrames();
  }

  @Override
  public String getName() {
    return OverflowStrategy.TIMELAPSE.toString();
  }

  @Override
  public JsonObject serializeData(Gson factory) {
    JsonObject object = new JsonObject();
    // These keys must match the ones read in deserializeData.
    object.addProperty("bufferDirectory", recordingDirectory.getPath());
    object.addProperty("frameNumber", frameNumber);
    object.addProperty("maxFrames", maxFrames);
    object.addProperty("rate", rate);
    object.addProperty("framesOnDisk", framesOnDisk);
    object.addProperty("framesBeforeNextStorage", framesBeforeNextStorage);
    return object;
  }

  @Override
  public void deserializeData(JsonObject object) {
    rate = object.get("rate").getAsInt();
    framesBeforeNextStorage = object.get("framesBeforeNextStorage").getAsInt();
    frameNumber = object.get("frameNumber").getAsInt();
    framesOnDisk = object.get("framesOnDisk").getAsInt();
    recordingDirectory = new File(object.get("bufferDirectory").getAsString());
    maxFrames = object.get("maxFrames").getAsInt();
  }

  @Override
  public int countFrames(boolean forceCapture) {
    framesBeforeNextStorage -= 1;
    if (forceCapture) {
      // Advance to the first frame which will be saved in the next batch.
      framesBeforeNextStorage = 0;
      // For example, frameNumber 5 with rate 4 becomes 8. A frameNumber already on a multiple of
      // rate moves a full rate ahead.
      frameNumber += rate - (frameNumber % rate);
    } else {
      frameNumber += 1;
    }
    // -1 means this frame is not stored.
    return (framesBeforeNextStorage <= 0) ? frameNumber : -1;
  }

  @Override
  public void onFrameStored() {
    framesOnDisk += 1;
    int maxTimelapseFrameOnDisk = maxFrames * 4 / 3; // Allow for a 33% overshoot.
    // With maxFrames 30 the limit is 40 because of integer division, so the 41st frame on disk
    // halves the sampling.
    if (framesOnDisk > maxTimelapseFrameOnDisk) {
      // Cap rate at 2^20
      rate = (int) Math.min(rate * 2, Math.pow(2, 20));
      deleteOldFrames();
    }
    // Counts down to the next multiple of rate. For example, frameNumber 10 with rate 4 gives 2,
    // so frame 12 is stored next.
    framesBeforeNextStorage = rate - (frameNumber % rate);
  }

  @Override
  public int getFrameCount() {
    return framesOnDisk;
  }

  @NonNull
  @Override
  List<File> getFiles() {
    List<File> files = new ArrayList<>(framesOnDisk);
    // Kept frames are the multiples of rate up to frameNumber, named by their number.
    for (int i = 0; i <= frameNumber; i += rate) {
      files.add(new File(recordingDirectory, Integer.toString(i)));
    }
    return files;
  }

  private void deleteOldFrames() {
    int maxFrame = (frameNumber % rate == 0) ? frameNumber - 1 : frameNumber;
    int deleted = 0;
    // Runs after rate has doubled, so it removes the odd multiples of the old rate. With the new
    // rate 4 these are frames 2, 6, 10 and so on.
    for (int i = rate / 2; i <= maxFrame; i += rate) {
      File file = new File(recordingDirectory, Integer.toString(i));
      if (!file.delete()) {
        Debugger.logWarn("Failed to delete frame from timelapse: %s", file.getAbsolutePath());
      }
      // This counts each path tried, whether or not the delete succeeded.
      deleted += 1;
    }
    framesOnDisk -= deleted;
  }
}
