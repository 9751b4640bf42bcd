package co.garlador.garlador;

import androidx.annotation.NonNull;

import okhttp3.Headers;

/**
 * Builder for the interceptor that sets fixed headers on every request.
 *
 * @see HeadersInterceptor
 */
class HeaderBuilder {
    private final Headers.Builder headers = new Headers.Builder();

    @NonNull
    HeaderBuilder add(@NonNull String name, @NonNull String value) {
        // add keeps duplicate names; HeadersInterceptor sets them in order, so only the last value
        // of a name reaches the request.
        headers.add(name, value);
        return this;
    }

    @NonNull
    HeadersInterceptor build() {
        return new HeadersInterceptor(headers.build());
    }
}
