/*
 * Builds one GET from the base URL and the queued referral codes, runs it on the ApiClient's plain
 * client and fans a parsed answer out three ways: to the share update listener through
 * notifyShares, to the callback through its handler, and to the share listener through
 * dispatchNotificationEvents. Failures stop the run early: a non-2xx status or an IOException is
 * logged, an unparsable body is reported, and an answer without shares ends the run with no call
 * at all. The response is closed and the instrumentation ended in the finally block on every path.
 */
package co.garlador.garlador;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.List;
import java.util.Queue;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the server for the current state of the given shares (GET /shares?ids=a,b by their
 * referral codes) and hands the shares it returns to the share update listener and, through the
 * callback handler, to the callback. Notifications sent along go to the share listener.
 */
class ShareUpdateTask implements Runnable {
    final ApiClient manager;
    final long timestamp;
    final Queue<String> referralCodes;
    final Garlador$ShareCallback callback;

    ShareUpdateTask(ApiClient manager, long timestamp, Queue<String> referralCodes,
                    Garlador$ShareCallback callback) {
        this.manager = manager;
        this.timestamp = timestamp;
        this.referralCodes = referralCodes;
        this.callback = callback;
    }

    @Override
    public void run() {
        Debugger.instrumentMedium("http");
        Response response = null;
        try {
            Debugger.recordQueueWait(this.timestamp);
            // The codes go out joined as one ids value, so codes a and b give the single parameter
            // value "a,b".
            HttpUrl url = HttpUrl.get(this.manager.baseUrl + "/shares").newBuilder()
                    .addQueryParameter("ids", FileUtils.join(this.referralCodes, ","))
                    .build();
            Request request = new Request.Builder().url(url).build();
            response = this.manager.client.newCall(request).execute();
            if (!response.isSuccessful()) {
                Debugger.logDebugFormatted("Failed to update shares, got %d", response.code());
                return;
            }
            ShareUpdateResponse update = null;
            try {
                update = this.manager.gson.fromJson(response.body().string(), ShareUpdateResponse.class);
            } catch (JsonParseException e) {
                Debugger.reportThrowable(e);
            }
            // A parse failure and an answer without data both end here, so neither the listener
            // nor the callback hears of a failed update.
            if (update == null || update.shares == null) {
                return;
            }
            // Held in a final local so the anonymous Runnable below can capture it.
            final List<Share> shares = update.shares;
            this.manager.notifyShares(shares);
            // notifyShares has already returned before this Runnable is handed to the callback's
            // handler, so the listener always sees the shares first.
            FileUtils.runOnHandler(this.callback, new Runnable() {
                @Override
                public void run() {
                    callback.shares(shares);
                }
            });
            // Notifications are dispatched only while a share listener is set; with none they are
            // dropped, even when the answer holds some.
            if (this.manager.shareListener != null) {
                this.manager.dispatchNotificationEvents(update.notifications);
            }
        } catch (IOException e) {
            Debugger.logDebugFormatted("Failed to update shares: %s", e.getMessage());
        } finally {
            FileUtils.closeQuietly(response);
            Debugger.endInstrumentation();
        }
    }
}
