/*
 * Runs one GET of the share behaviors URL on the cached client and passes a parsed answer to the
 * ApiClient's behavior listener. A non-2xx status or an IOException is only logged, and a body
 * Gson can't parse is reported, so in each of these cases the listener hears nothing and keeps
 * what it had. The finally block closes the response and ends the instrumentation on every path,
 * including the early return.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the share behaviors through the cached client, so the answer is stored for as long as
 * its Cache-Control allows, and hands them to the behavior listener.
 */
class ShareBehaviorsTask implements Runnable {
    final ApiClient manager;
    final long timestamp;
    final String url;

    ShareBehaviorsTask(ApiClient manager, long timestamp, String url) {
        this.manager = manager;
        this.timestamp = timestamp;
        this.url = url;
    }

    @Override
    public void run() {
        Debugger.instrumentMedium("http");
        Response response = null;
        try {
            Debugger.recordQueueWait(this.timestamp);
            Request request = new Request.Builder().url(this.url).build();
            response = this.manager.cachedClient.newCall(request).execute();
            if (!response.isSuccessful()) {
                Debugger.logDebugFormatted("Failed to get share behaviors, got %d", response.code());
                return;
            }
            ShareBehaviorsResponse behaviors = null;
            try {
                // A JsonParseException leaves behaviors null, and a body that parses to JSON null
                // gives null too; the check below turns both into no listener call.
                behaviors = this.manager.gson.fromJson(response.body().string(), ShareBehaviorsResponse.class);
            } catch (JsonParseException e) {
                Debugger.reportThrowable(e);
            }
            BehaviorListener listener = this.manager.behaviorListener;
            // The listener is read once into a local, so the null check and both calls use the
            // same reference even if the field changes meanwhile.
            if (behaviors != null && listener != null) {
                listener.setShareBehaviors(behaviors.behaviors);
                // An answer without simpleSharing leaves the listener's current setting as it was,
                // while a missing data list is still passed on as null.
                if (behaviors.simpleSharing != null) {
                    listener.setSimpleSharing(behaviors.simpleSharing);
                }
            }
        } catch (IOException e) {
            Debugger.logDebugFormatted("Failed to get share behaviors: %s", e.getMessage());
        } finally {
            FileUtils.closeQuietly(response);
            Debugger.endInstrumentation();
        }
    }
}
