/*
 * Tags each request passing through the OkHttp chain with its method, host, path, server address
 * and the DNS lookup time from the injected DnsTimer. It then times the downstream call and tags
 * the status code and two response headers.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor that adds timing info of requests to Debugger.
 */
class RequestTimingInterceptor implements Interceptor {
    private final DnsTimer dnsTimer;

    RequestTimingInterceptor(@NonNull DnsTimer dnsTimer) {
        this.dnsTimer = dnsTimer;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Debugger.tagString("method", request.method().toUpperCase(Locale.ENGLISH));
        Debugger.tagString("host", request.url().host());
        Debugger.tagString("path", buildUrl(request.url()));
        Debugger.tagString("serverIp", chain.connection().route().socketAddress().getAddress().getHostAddress());

        String host = request.url().host();
        long dnsResolveNanos = dnsTimer.dnsLookupNanos(host);
        // Nanoseconds divided by 1e6 give milliseconds; for example, 2,500,000 ns is tagged as
        // 2.5.
        Debugger.tagDouble("dnsResolveMs", dnsResolveNanos / 1e6f);

        // The clock wraps only chain.proceed, so the DNS figure above is reported separately and
        // not added in.
        final long requestStartNanos = System.nanoTime();
        Response response = chain.proceed(request);
        long totalNanos = (System.nanoTime() - requestStartNanos);
        Debugger.tagDouble("requestTimeMs", totalNanos / 1e6f);

        Debugger.tagInt("status", response.code());
        Debugger.tagString("requestId", response.header("X-Request-ID"));
        Debugger.tagString("via", response.header("Via"));
        return response;
    }

    @NonNull
    static String buildUrl(HttpUrl url) {
        String query = url.query();
        if (query == null) {
            return url.encodedPath();
        } else {
            return url.encodedPath() + "?" + query;
        }
    }
}
