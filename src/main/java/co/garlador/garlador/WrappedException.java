package co.garlador.garlador;

import androidx.annotation.Keep;

/**
 * Exception thrown when an exception occurs while running a callback.
 */
@Keep
class WrappedException extends RuntimeException {
  WrappedException(Throwable cause) {
    // The cause's message is repeated in the message and the cause is kept for the full trace.
    super("Got exception while running a callback. See \"Caused by...\" below for the full stacktrace: " + cause.getLocalizedMessage(), cause);
  }
}
