package co.garlador.garlador;

/**
 * An encoder failed to make its media. The share then goes on with the fallback image.
 */
class EncodeException extends Exception {
    /**
     * Used when there is no underlying exception. The other constructor keeps the cause.
     */
    EncodeException(String message) {
        super(message);
    }

    EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
