package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class LatestOverflowStrategy extends BaseOverflowStrategy {
  private int maxSize;
  private int count;

  LatestOverflowStrategy(Context context) {
    super(context);
  }

  @Override
  int countFrames(boolean forceCapture) {
    // Throws ArithmeticException while maxSize is 0, i.e. before bind or deserializeData has set
    // it.
    return count % maxSize;
  }

  @Override
  public void bind(Recording metadata) {
    // Frames live in a per-recording subdirectory, one file per slot named "0" to maxSize-1.
    recordingDirectory = FileUtils.getSubdir(context, metadata.getRecordingId());
    maxSize = metadata.getMaxFrames();
  }

  @Override
  public String getName() {
    return OverflowStrategy.LATEST.toString();
  }

  @Override
  public JsonObject serializeData(Gson gson) {
    JsonObject out = new JsonObject();
    // These keys must match the ones read back in deserializeData.
    out.addProperty("recordingDirectory", recordingDirectory.getPath());
    out.addProperty("size", count);
    out.addProperty("maxSize", maxSize);
    return out;
  }

  @Override
  public void deserializeData(JsonObject serializedData) {
    recordingDirectory = new File(serializedData.get("recordingDirectory").getAsString());
    count = serializedData.get("size").getAsInt();
    maxSize = serializedData.get("maxSize").getAsInt();
  }

  @Override
  public void onFrameStored() {
    count++;
  }

  @Override
  public int getFrameCount() {
    // Once the ring has wrapped, at most maxSize frames exist.
    return Math.min(count, maxSize);
  }

  @NonNull
  @Override
  List<File> getFiles() {
    ArrayList<File> results = new ArrayList<>(Math.min(count, maxSize));

    if (count <= maxSize) {
      // The buffer hasn't wrapped around yet, so the frames are stored in order
      for (int i = 0; i < count; i++) {
        // Here i is below maxSize, so the index equals i.
        final int targetFile = i % maxSize;
        results.add(fileAt(targetFile));
      }
    } else {
      // Get files in the order of the last-stored

      // Get the first frame after the last
      // There should always be at least one frame, so this will always be a valid frame
      final int beginning = count % maxSize;
      // Walks the ring oldest-first. With maxSize 5 and count 7, beginning is 2 and the order is
      // 2,3,4,0,1.
      for (int targetFile = beginning, remainingFiles = maxSize; remainingFiles > 0; remainingFiles--) {
        results.add(fileAt(targetFile));

        targetFile++;
        targetFile %= maxSize;
      }
    }

    return results;
  }

  private File fileAt(int index) {
    return new File(recordingDirectory, Integer.toString(index));
  }
}
