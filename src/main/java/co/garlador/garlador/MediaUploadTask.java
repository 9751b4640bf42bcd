/*
 * Uploads one media file as a POST to the API's /gifs path, with the share and media IDs in the
 * query string. The body's content type is the media format's MIME type. The queue wait since
 * logTimestamp is recorded before the request is built. Server errors and I/O failures are passed
 * to the ApiClient through notifyUploadFailed. In every outcome the local file is deleted, the
 * response is closed and instrumentation is ended.
 */
package co.garlador.garlador;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class MediaUploadTask implements Runnable {
    final ApiClient apiClient;
    final long logTimestamp;
    final Share share;
    final MediaFormat mediaType;
    final File uploadFile;

    MediaUploadTask(ApiClient apiClient, long logTimestamp, Share share, MediaFormat mediaType, File uploadFile) {
        this.apiClient = apiClient;
        this.logTimestamp = logTimestamp;
        this.share = share;
        this.mediaType = mediaType;
        this.uploadFile = uploadFile;
    }

    @Override
    public void run() {

        Debugger.instrumentMedium("http");
        Response response = null;
        try {
            Debugger.recordQueueWait(logTimestamp);

            String path = "/gifs?shareId=" + share.getShareId() + "&mediaId=" + share.getMediaId();
            Request request = new Request.Builder()
                    .url(apiClient.baseUrl + path)
                    .post(RequestBody.create(MediaType.parse(mediaType.mimeType), uploadFile))
                    .build();

            // execute() blocks the calling thread until a response arrives or an IOException is
            // thrown, so this task is meant to run on a worker thread.
            response = apiClient.client.newCall(request).execute();

            // Only 5xx responses and IOExceptions call notifyUploadFailed. Other failing
            // statuses and successful uploads do not call it here.
            if (!response.isSuccessful()) {
                if (response.code() >= 500) {
                    Debugger.logDebugFormatted("Failed to upload media, got %d", response.code());
                    apiClient.notifyUploadFailed(uploadFile, share);
                }
            }
        } catch (IOException e) {
            Debugger.submitThrowable(e);
            Debugger.logWarn("Failed to upload media: %s", e.getMessage());
            apiClient.notifyUploadFailed(uploadFile, share);
        } finally {
            // Deletion sits in finally, so the file is deleted after a success, a failing status
            // or an IOException alike; a failed delete is only logged.
            if (!uploadFile.delete()) {
                Debugger.logDebugFormatted("Failed to delete upload file: %s", uploadFile.getAbsolutePath());
            }
            FileUtils.closeQuietly(response);
            Debugger.endInstrumentation();
        }
    }
}
