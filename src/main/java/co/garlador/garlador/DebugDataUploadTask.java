/*
 * Sends one prepared debug request synchronously with the ApiClient's OkHttp client on the thread
 * running it, and logs the outcome.
 */
package co.garlador.garlador;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts a debug payload to the server; a failed post is only logged, never sent again.
 */
class DebugDataUploadTask implements Runnable {
    final ApiClient manager;
    final long timestamp;
    final Request request;
    /**
     * Only its length is used, in the success log.
     */
    final String data;

    DebugDataUploadTask(ApiClient manager, long timestamp, Request request, String data) {
        this.manager = manager;
        this.timestamp = timestamp;
        this.request = request;
        this.data = data;
    }

    @Override
    public void run() {
        Debugger.instrumentMedium("http");
        Response response = null;
        try {
            Debugger.recordQueueWait(this.timestamp);
            // execute blocks until a response or an IOException; a failure status is logged with
            // its code.
            response = this.manager.client.newCall(this.request).execute();
            if (response.isSuccessful()) {
                Debugger.logDebugFormatted("Submitted %d characters of debug data", this.data.length());
            } else {
                Debugger.logDebugFormatted("Failed to submit debug data, got %d", response.code());
            }
        } catch (IOException e) {
            Debugger.logDebugFormatted("Failed to submit debug data: %s", e.getMessage());
        } finally {
            // Runs on every path, closing the response and ending the instrumentation begun at the
            // top of run.
            FileUtils.closeQuietly(response);
            Debugger.endInstrumentation();
        }
    }
}
