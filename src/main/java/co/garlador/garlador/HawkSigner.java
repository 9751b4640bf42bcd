package co.garlador.garlador;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;

/**
 * Signs requests using the Hawk protocol.
 */
class HawkSigner {

    private static final SecureRandom random = new SecureRandom();
    private static final int NONCE_LENGTH = 6;
    private static final String NONCE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final int ALPHABET_SIZE = NONCE_ALPHABET.length();

    /** Milliseconds to be added to the local system clock time to get the time at the server. */
    private static long serverTimeOffsetMs;

    private final String credentialId;
    private final String credentialKey;
    private final HmacAlgorithm algorithm;

    /**
     * Creates a new instance of HawkSigner.
     *
     * @param credentialId  The credentialID to send as part of the Authorization header.
     * @param credentialKey The key used to compute the request MAC.
     * @param algorithm     Algorithm to use for signing the request.
     */
    public HawkSigner(@NonNull String credentialId,
                      @NonNull String credentialKey,
                      @NonNull HmacAlgorithm algorithm) {
        this.credentialId = credentialId;
        this.credentialKey = credentialKey;
        this.algorithm = algorithm;
    }

    /**
     * Sets the server time.
     * <p>
     * Stores the offset between the server's clock and the local system clock, which is then
     * applied to the timestamps of all signed requests.
     *
     * @param serverTime The server's idea of "now", in UTC milliseconds.
     * @see System#currentTimeMillis()
     */
    public static void setServerTime(long serverTime) {
        // Offset is positive when the server clock is ahead, e.g. server 1000500 and local 1000000
        // give 500.
        serverTimeOffsetMs = serverTime - System.currentTimeMillis();
    }

    public static void setServerTimeOffsetMs(long t) {
        serverTimeOffsetMs = t;
    }

    public static long getServerTimeOffsetMs() {
        return serverTimeOffsetMs;
    }

    /**
     * Returns the current timestamp from the perspective of the remote service, in UTC milliseconds.
     * <p>
     * Uses the latest known clock skew between the device and the remote server, see
     * {@link #setServerTime(long)}.
     *
     * @return the timestamp which will be sent to the remote service.
     */
    public static long getAdjustedTimeMs() {
        return System.currentTimeMillis() + serverTimeOffsetMs;
    }

    /**
     * Builds the Authorization header for a Hawk request.
     *
     * @param url         Service address.
     * @param verb        Http verb, e.g. GET or POST.
     * @param contentType The content type of the body.
     * @param ext         The extension data. Null or empty will omit this field.
     * @param body        Body to hash.
     * @return String to set as the Authorization header.
     */
    public String buildHeader(@NonNull URI url, @NonNull String verb,
                              @Nullable String contentType, @Nullable String ext, @Nullable Buffer body) {
        // Hawk timestamps are in whole seconds, so the skew-adjusted millisecond time is truncated
        // here.
        final long timestamp = getAdjustedTimeMs() / 1000L;
        final String nonce = randomNonce();
        final String hash;

        // The payload is hashed only when both body and content type are present; a body with no
        // content type leaves hash null.
        if(body != null && contentType != null) {
            hash = hashPayload(contentType, body);
        } else {
            hash = null;
        }

        final String mac = buildMac(timestamp, url, nonce, verb, hash, ext);

        final StringBuilder authBuilder = new StringBuilder(1024)
                .append("Hawk id=\"").append(credentialId)
                .append("\", ts=\"").append(timestamp)
                .append("\", nonce=\"").append(nonce);
        // The hash field is written whenever a body exists, even if hash is null, so it would then
        // read hash="null".
        if(body != null) {
            authBuilder.append("\", hash=\"")
                    .append(hash);
        }
        // An empty ext is left out of the header, though buildMac still includes it as an empty
        // line.
        if(ext != null && !"".equals(ext)) {
            authBuilder.append("\", ext=\"")
                    .append(ext);
        }
        authBuilder.append("\", mac=\"").append(mac).append('"');
        return authBuilder.toString();
    }

    /**
     * Six characters drawn from a 62-symbol alphabet give 62^6, about 5.7e10, possible nonces.
     */
    private static String randomNonce()  {
        final StringBuilder nonce = new StringBuilder(NONCE_LENGTH);

        for(int i = 0; i < NONCE_LENGTH; i++) {
            final char ch = NONCE_ALPHABET.charAt(random.nextInt(ALPHABET_SIZE));
            nonce.append(ch);
        }

        return nonce.toString();
    }

    private String buildMac(long timestamp,
                            @NonNull URI url,
                            @NonNull String nonce,
                            @NonNull String verb,
                            String hash, String ext) {

        // The normalized string is fixed-order and newline-terminated; any reordering changes the
        // MAC the server checks.
        final StringBuilder macBuilder = new StringBuilder(1024)
                .append("hawk.1.header\n")
                .append(timestamp).append('\n')
                .append(nonce).append('\n')
                .append(verb.toUpperCase(Locale.ENGLISH)).append('\n')
                .append(url.getRawPath())
                ;
        // The presence test uses the decoded query but appends the raw one, so the signed path
        // matches the bytes on the wire.
        if(url.getQuery() != null) {
            macBuilder.append('?').append(url.getRawQuery());
        }
        // The port is always signed as 443, whatever port the URI carries.
        macBuilder.append('\n').append(url.getHost().toLowerCase(Locale.ENGLISH)).append('\n')
                .append("443").append('\n');

        if(hash != null) {
            macBuilder.append(hash);
        }
        macBuilder.append('\n');
        if(ext != null) {
            macBuilder.append(ext);
        }
        macBuilder.append('\n');

        return hmacBase64(macBuilder.toString());
    }

    private String hmacBase64(String data) {
        try {
            final Mac hmac = Mac.getInstance(algorithm.javaInstanceName);
            final SecretKey key = new SecretKeySpec(credentialKey.getBytes("UTF-8"), algorithm.javaInstanceName);
            hmac.init(key);
            final byte[] hash = hmac.doFinal(data.getBytes("UTF-8"));
            return toBase64(hash);
        } catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
            // HMAC algorithms named by HmacAlgorithm and UTF-8 are expected on every runtime, so
            // failure here is treated as impossible.
            throw new AssertionError(e);
        }
    }

    private String toBase64(@NonNull byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }

    @NonNull
    private String hashPayload(@NonNull String contentType, @NonNull Buffer body) {
        // Payload hash input is "hawk.1.payload\n", content type, newline, body, newline, in that
        // order.
        final byte[] newLine = FileUtils.toUtf8Bytes("\n");
        final Buffer b = new Buffer();
        b.write(FileUtils.toUtf8Bytes("hawk.1.payload\n"));
        b.write(FileUtils.toUtf8Bytes(contentType));
        b.write(newLine);
        b.write(body.snapshot());
        b.write(newLine);
        return b.sha256().base64();
    }
}
