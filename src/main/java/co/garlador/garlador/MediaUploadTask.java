package co.garlador.garlador;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads one media file for a share, then deletes the local file whatever the outcome.
 */
class MediaUploadTask implements Runnable {
    final ShareCallback callback;
    final long logTimestamp;
    final Share share;
    final MediaFormat mediaType;
    final File uploadFile;

    MediaUploadTask(ShareCallback callback, long logTimestamp, Share share, MediaFormat mediaType, File uploadFile) {
        this.callback = callback;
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

            // The share and media ids are appended to the query without encoding.
            String path = "/gifs?shareId=" + share.getShareId() + "&mediaId=" + share.getMediaId();
            Request request = new Request.Builder()
                    .url(callback.baseUrl + path)
                    .post(RequestBody.create(MediaType.parse(mediaType.mimeType), uploadFile))
                    .build();

            response = callback.client.newCall(request).execute();

            // Only 5xx responses and IOExceptions call notifyUploadComplete. Other failing
            // statuses and successful uploads do not call it here.
            if (!response.isSuccessful()) {
                if (response.code() >= 500) {
                    Debugger.logDebugFormatted("Failed to upload media, got %d", response.code());
                    callback.notifyUploadComplete(uploadFile, share);
                }
            }
        } catch (IOException e) {
            Debugger.submitThrowable(e);
            Debugger.logWarn("Failed to upload media: %s", e.getMessage());
            callback.notifyUploadComplete(uploadFile, share);
        } finally {
            // Runs after success and failure alike, so the file cannot be retried from this task.
            // A failed delete is only logged.
            if (!uploadFile.delete()) {
                Debugger.logDebugFormatted("Failed to delete upload file: %s", uploadFile.getAbsolutePath());
            }
            FileUtils.closeQuietly(response);
            Debugger.endInstrumentation();
        }
    }
}
