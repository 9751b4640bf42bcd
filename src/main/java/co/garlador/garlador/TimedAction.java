/*
 * Times one action from construction to finish() using System.nanoTime, and renders it with its
 * extra fields as a single text line of key=value pairs. appendTo prints the duration through
 * appendMillis and lets FieldWriter values print themselves. It prints Float and Double fields in
 * the same two-decimal form and quotes strings that contain spaces. durationMs stays 0 until
 * finish() runs.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Use one TimedAction to time one action. For example:
 * <pre>
 * TimedAction timedAction = new TimedAction(action, category);
 * timedAction.fields.put(name, value);
 * // Perform action
 * timedAction.finish();
 * </pre>
 */
class TimedAction {
    public final String action;
    public final String threadName;
    public final String category;
    public double durationMs;
    public final Map<String, Object> fields;

    /**
     * transient keeps the start time out of serialized output. Debugger.setStartTime may move it
     * back to when the timed work was asked for.
     */
    public transient long startNanos;

    TimedAction(String action, String category) {
        startNanos = System.nanoTime();
        fields = new HashMap<>();
        this.action = action;
        this.threadName = Thread.currentThread().getName();
        this.category = category;
    }

    void finish() {
        long endNanos = System.nanoTime();
        // The float divisor makes the division floating point, so 2,500,000 ns gives 2.5 ms rather
        // than 2.
        durationMs = (endNanos - startNanos) / 1000000f;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        appendTo(builder);
        return builder.toString();
    }

    public void appendTo(StringBuilder stringBuilder) {
        stringBuilder
                .append("action=")
                .append(action)
                .append(" ")
                .append("time=");
        appendMillis(stringBuilder, durationMs);
        stringBuilder.append("ms");
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            stringBuilder.append(" ");
            Object value = field.getValue();
            // FieldWriter is checked first, so a value that writes itself also chooses its own key
            // format.
            if (value instanceof FieldWriter) {
                ((FieldWriter) value).appendTo(stringBuilder, field.getKey());
            } else if (value instanceof Float || value instanceof Double) {
                stringBuilder
                        .append(field.getKey())
                        .append("=");
                appendMillis(stringBuilder, ((Number) value).doubleValue());
            } else {
                stringBuilder
                        .append(field.getKey())
                        .append("=");
                appendValue(stringBuilder, value);
            }
        }
    }

    static void appendMillis(StringBuilder builder, double number) {
        if (number < 0) {
            builder.append('-');
            number = -number;
        }
        // Adding 0.5 before the cast rounds half up to hundredths: for 1.234, 123.4 becomes 123.9,
        // which truncates to 123.
        double scaled = 100 * number + 0.5;
        if (scaled > Long.MAX_VALUE) {
            throw new IllegalArgumentException("number too large");
        }
        long hundredths = (long)scaled;
        // Compute number of digits.
        long digitFactor = 100;
        // Starting at three digits keeps a leading zero, so 5 hundredths prints as 0.05.
        int numDigits  = 3;
        // Widens digitFactor until it reaches the leading digit.
        while (digitFactor <= hundredths / 10) {
            digitFactor *= 10;
            numDigits++;
        }
        while (numDigits > 0) {
            // The decimal point goes in before the last two digits, the hundredths.
            if (numDigits == 2)
                builder.append('.');
            builder.append((char) ('0' + (hundredths / digitFactor) % 10));
            digitFactor /= 10;
            numDigits--;
        }
    }

    static void appendValue(@NonNull StringBuilder builder, @Nullable Object value) {
        // Quoting keeps a spaced string from reading as several pairs; a null value prints as
        // null.
        if (value instanceof String && ((String) value).contains(" ")) {
            builder.append("\"").append(value).append("\"");
        } else {
            builder.append(value);
        }
    }
}
