package co.garlador.garlador;

/**
 * Algorithm to use for the Hawk signing.
 */
public enum HmacAlgorithm {
    /** Use the HMAC-SHA1 algorithm for signing. */
    HMAC_SHA1("HmacSHA1"),

    /** Use the HMAC-SHA256 algorithm for signing. */
    HMAC_SHA256("HmacSHA256");

    /**
     * Name passed to Mac.getInstance and SecretKeySpec.
     */
    final String javaInstanceName;

    private HmacAlgorithm(String javaInstanceName) {
        this.javaInstanceName = javaInstanceName;
    }
}
