package co.garlador.garlador;

/**
 * Thrown by a capturer that cannot be made ready to capture; the capture is then skipped.
 */
class PrepareException extends Exception {
    /**
     * Carries only a message, since no constructor takes a cause.
     */
    PrepareException(String message) {
        super(message);
    }
}
