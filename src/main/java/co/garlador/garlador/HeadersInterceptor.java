/*
 * Rewrites each outgoing request to carry the fixed headers built by HeaderBuilder, then passes it
 * down the OkHttp chain.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the same headers on every request, replacing any of the same name.
 */
class HeadersInterceptor implements Interceptor {
    private final Headers headers;

    HeadersInterceptor(@NonNull Headers headers) {
        this.headers = headers;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (int i = 0; i < headers.size(); i++) {
            // header() drops earlier values of the name, so a name added twice in HeaderBuilder
            // sends only its last value.
            builder.header(headers.name(i), headers.value(i));
        }
        return chain.proceed(builder.build());
    }
}
