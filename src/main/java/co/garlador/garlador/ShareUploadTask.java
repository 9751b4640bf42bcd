package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.Collections;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Uploads a share and handles the server's response.
 */
class ShareUploadTask implements Runnable {
    final ApiClient manager;
    final long timestamp;
    final Request request;
    final Share share;

    ShareUploadTask(ApiClient manager, long timestamp, Request request, Share share) {
        this.manager = manager;
        this.timestamp = timestamp;
        this.request = request;
        this.share = share;
    }

    @Override
    public void run() {
        Debugger.instrumentMedium("http");
        Response response = null;
        try {

            // Records the time since the task was created, before the request is made.
            Debugger.recordQueueWait(this.timestamp);
            response = this.manager.client.newCall(this.request).execute();
            if (response.isSuccessful()) {
                ShareResponse shareResponse = null;
                try {
                    // A parse failure is logged and leaves it null, so neither the upload
                    // handler nor share listeners are called.
                    shareResponse = this.manager.gson.fromJson(response.body().string(), ShareResponse.class);
                } catch (JsonParseException e) {
                    Debugger.reportThrowable(e);
                }
                if (shareResponse != null) {
                    this.manager.handleShareUpload(shareResponse);
                    this.manager.notifyShares(Collections.singletonList(this.share));
                }
            } else {
                Debugger.logDebugFormatted("Failed to upload share, got %d", response.code());

                // Retry the upload for server errors, 500 and above
                if (response.code() >= 500) {
                    this.manager.uploadShare(this.share);
                } else {
                    // Client errors and I/O failures are not retried here; only the optional
                    // failure handler is told.
                    if (this.manager.failureHandler != null) {
                        this.manager.failureHandler.onFailure();
                    }
                }
            }
        } catch (IOException e) {
            Debugger.reportThrowable(e);
            Debugger.logDebugFormatted("Failed to submit share: %s", e.getMessage());

            if (this.manager.failureHandler != null) {
                this.manager.failureHandler.onFailure();
            }
        } finally {
            // The response is closed on every path, including after a retry has been queued.
            FileUtils.closeQuietly(response);
            Debugger.endInstrumentation();
        }
    }
}
