package co.garlador.garlador;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;

/**
 * Automatically adds Hawk signatures to requests.
 * <p>
 * The client signs each request with a <code>credentialId</code> and a <code>credentialKey</code>.
 * The string form of the optional context object is sent in the <code>ext</code> field.
 * <p>
 * If the server rejects a request with a Hawk challenge carrying its own timestamp, the clock
 * skew is updated and the request is signed and sent once more.
 */
class HawkInterceptor implements Interceptor {

    /**
     * Captures the digits of the server's ts value in a Hawk challenge.
     */
    private static final Pattern tsPattern = Pattern.compile("ts=\"([0-9]+)\"");
    final Set<String> hashExclusions = new HashSet<>();
    HawkSigner signer;
    Object context;

    @Override
    public Response intercept(Chain chain) throws IOException {
        final long startNanos = System.nanoTime();
        final Request request = signRequest(chain.request());
        Debugger.recordElapsedMs("hawkHeaderTimeMs", startNanos);
        Response response = chain.proceed(request);
        return retryIfSkewed(request, response, chain);
    }

    private Request signRequest(Request request) throws IOException {
        final RequestBody body = request.body();
        String bodyContentType = null;
        Buffer memoryBody = null;

        if(body != null) {
            final MediaType contentType = body.contentType();
            // Parameters such as charset are dropped, so exclusions match only type/subtype.
            bodyContentType = contentType.type() + "/" + contentType.subtype();

            // Do not copy the body if we don't need to
            if(!hashExclusions.contains(bodyContentType)) {
                memoryBody = new Buffer();
                final BufferedSink sink = Okio.buffer(Okio.sink(memoryBody.outputStream()));
                body.writeTo(sink);
                // The sink is closed before signing so all buffered bytes reach memoryBody.
                sink.close();
            }
        }

        final URI uri = request.url().uri();
        final String authHeader = signer.buildHeader(uri, request.method(),
                bodyContentType, context != null ? context.toString() : null, memoryBody);
        // Any existing Authorization header is removed first so only one signature is sent.
        return request.newBuilder()
                .removeHeader("Authorization")
                .addHeader("Authorization", authHeader)
                .build();
    }

    private Response retryIfSkewed(Request request, Response response, Chain chain) throws IOException {
        // Only a 401 with a Hawk challenge carrying ts triggers a retry; everything else is
        // returned untouched.
        if(response.code() != HttpURLConnection.HTTP_UNAUTHORIZED) return response;

        final String wwwAuth = response.header("www-authenticate");
        if(wwwAuth == null) return response;
        if(!wwwAuth.startsWith("Hawk")) return response;

        final Matcher matcher = tsPattern.matcher(wwwAuth);
        if(!matcher.find()) return response;

        // The challenge carries the server time in seconds
        final long serverTimeMs = Long.parseLong(matcher.group(1)) * 1000L;

        // The offset is static, so this correction applies to every HawkSigner in the process.
        HawkSigner.setServerTime(serverTimeMs);
        Debugger.tagLong("skewMs", HawkSigner.getServerTimeOffsetMs());
        // The rejected response is closed before the retry so its connection is released.
        response.close();

        // The retry is sent once; a second 401 is returned as is.
        final Request newRequest = signRequest(request);
        return chain.proceed(newRequest);
    }
}
