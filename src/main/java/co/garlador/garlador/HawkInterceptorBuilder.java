package co.garlador.garlador;

/**
 * Builder for the Hawk interceptor.
 *
 * @see HawkInterceptor
 */
public class HawkInterceptorBuilder {
    /**
     * Every interceptor built here signs with HMAC-SHA256.
     */
    private static final HmacAlgorithm defaultAlgorithm = HmacAlgorithm.HMAC_SHA256;

    private final HawkInterceptor interceptor = new HawkInterceptor();
    private final String credentialId;
    private final String credentialKey;

    public HawkInterceptorBuilder(String credentialId, String credentialKey) {
        this.credentialId = credentialId;
        this.credentialKey = credentialKey;
    }

    /**
     * The context's toString() becomes the ext field of every signed request.
     */
    public HawkInterceptorBuilder setContext(Object context) {
        interceptor.context = context;
        return this;
    }

    /**
     * Adds a content type for hashing exclusion.
     * <p>
     * Request bodies of this content type are not copied and hashed when signing.
     *
     * @param mediaType The media type for which the automatic Hawk payload hashing will be disabled.
     */
    public HawkInterceptorBuilder addHashExclusion(String mediaType) {
        interceptor.hashExclusions.add(mediaType);
        return this;
    }

    /**
     * Each call reuses the same interceptor instance, so later builder calls also change
     * interceptors already built.
     */
    public HawkInterceptor build() {
        interceptor.signer = new HawkSigner(credentialId, credentialKey, defaultAlgorithm);
        return interceptor;
    }
}
