package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Uploads events and hands the server's answer to the client.
 */
class EventsUploadTask implements Runnable {
    final ApiClient manager;
    final long timestamp;
    final Request request;
    final List<ShareEvent> events;

    EventsUploadTask(ApiClient manager, long timestamp, Request request, List<ShareEvent> events) {
        this.manager = manager;
        this.timestamp = timestamp;
        this.request = request;
        this.events = events;
    }

    @Override
    public void run() {
        Debugger.instrumentMedium("http");
        Response response = null;
        try {
            Debugger.recordQueueWait(this.timestamp);
            // Blocks this thread until the server answers or the call fails.
            response = this.manager.client.newCall(this.request).execute();
            if (response.isSuccessful()) {
                UploadResult result = null;
                try {
                    // A parse failure is logged and the answer dropped; the events still count
                    // as sent, since the server took them.
                    result = this.manager.gson.fromJson(response.body().string(), UploadResult.class);
                } catch (JsonParseException e) {
                    Debugger.reportThrowable(e);
                }
                if (result != null) {
                    // The result is handled before the deep link it carries.
                    this.manager.handleUploadResult(result);
                    this.manager.handleDeepLink(result.deepLink);
                }
                // Reached for every successful status, whether or not the answer could be parsed.
                this.manager.updateUploadTimeout(this.events);
            } else {
                // The events stay unsent; the timer's next run sends them again.
                Debugger.logDebugFormatted("Failed to upload events, got %d", response.code());
            }
        } catch (IOException e) {
            // Nothing on this path reports the events as taken, so they stay queued.
            Debugger.logDebugFormatted("Failed to upload events: %s", e.getMessage());
        } finally {
            // Closed in every case. The response is null when execute threw.
            FileUtils.closeQuietly(response);
            Debugger.endInstrumentation();
        }
    }
}
