/*
 * Persists each recording as JSON in its own location under the app context. save serializes with
 * the shared Gson instance, load reads the state file back and attaches the screen capturer, and
 * delete removes the recording's directory. Failures while saving or loading are logged rather
 * than thrown, so callers see at most a missing result.
 */
package co.garlador.garlador;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

// NOTE: all of these methods are blocking
class RecordingStore {
    private final Context context;
    private final Gson serializer;

    public RecordingStore(Context context) {
        // The application context is kept so the store does not hold on to a shorter-lived context
        // such as an activity.
        this.context = context.getApplicationContext();
        this.serializer = ComponentFactory.getInstance().getGson();
    }

    public void save(Recording recording) {
        String json = this.serializer.toJson(recording);

        File f = FileUtils.getRecordingStateFile(this.context, recording.getRecordingId());
        OutputStreamWriter fw = null;

        try {
            fw = FileUtils.openWriter(f);
            fw.write(json);
            fw.flush();
        } catch (IOException e) {
            Debugger.logDebugFormatted("Failed to save state of recording '%s' to disk: %s", recording.getRecordingId(), Debugger.stackTraceOf(e));
        } finally {
            FileUtils.closeQuietly(fw);
        }
    }

    @Nullable
    public Recording load(String recordingID) {
        File f = FileUtils.getRecordingStateFile(this.context, recordingID);
        return this.loadFile(f);
    }

    @Nullable
    public Recording loadFile(File file) {
        InputStreamReader fr = null;
        try {
            if (!file.exists()) {
                return null;
            }

            fr = FileUtils.openReader(file);
            JsonReader reader = serializer.newJsonReader(fr);
            Recording recording = serializer.fromJson(reader, Recording.class);

            // Each loaded recording gets the current screen capturer from RecordingFactory before
            // it is returned.
            recording.setCapturer(RecordingFactory.getScreenCapturer());

            fr.close();
            reader.close();

            return recording;
        } catch (Exception e) {
            // if we can't deserialize an object, ignore it
            Debugger.logDebugFormatted("Got exception when deserializing recording, ignoring: %s", e.toString());
            // Any exception lands here and yields null, including an empty file, where Gson
            // returns null and setCapturer then throws. The reader is closed here because the
            // normal-path close was skipped.
            FileUtils.closeQuietly(fr);
            return null;
        }
    }

    public void delete(Recording recording) {
        deleteById(recording.getRecordingId());
    }

    public void deleteById(@NonNull String recordingId) {
        // Deletion removes the recording's whole subdirectory, not only the state file written by
        // save.
        File f = FileUtils.getSubdir(this.context, recordingId);
        FileUtils.deleteRecordingDir(f);
    }
}
