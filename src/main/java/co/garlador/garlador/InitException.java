package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Signals that a feature could not be applied. Throw this exception whenever it's deemed safe to
 * disable a feature but it's undesired that the app dies as a result of the problem that
 * instigated the exception.
 */
final class InitException extends Exception {
    @Nullable private final Exception cause;
    @NonNull private final String feature;
    @NonNull private final String reason;
    @NonNull private final Map<String, Object> context;

    public InitException(@NonNull String feature, @NonNull String reason) {
        this(feature, reason, null);
    }

    public InitException(@NonNull String feature, @NonNull String reason, @Nullable Exception cause) {
        super(String.format("Could not apply feature '%s': %s", feature, reason), cause);
        this.feature = feature;
        this.reason = reason;
        this.cause = cause;
        this.context = new HashMap<>();
    }

    /**
     * Reports inside a "graceful-degradation" instrumentation with rate 1. The finally block ends
     * that instrumentation even if tagging or submitting the cause throws.
     */
    public void report() {
        Debugger.instrumentWithRate("graceful-degradation", 1);
        try {
            Debugger.tagString("reason", reason);
            Debugger.tagString("feature", feature);
            if (cause != null) {
                Debugger.submitThrowable(cause);
            }
            // This is the stack trace of this exception, not of the cause; the cause is submitted
            // separately above.
            Debugger.tagString("stacktrace", Debugger.stackTraceOf(this));
            for (Map.Entry<String, Object> entry : context.entrySet()) {
                Debugger.tagObject(entry.getKey(), entry.getValue());
            }
        } finally {
            Debugger.endInstrumentation();
        }
    }

    /**
     * Entries are only emitted by report(). Putting an existing key again replaces the earlier
     * value.
     */
    public void addContext(@NonNull String key, @NonNull Object value) {
        context.put(key, value);
    }
}
