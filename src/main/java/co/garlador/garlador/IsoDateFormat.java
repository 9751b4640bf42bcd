package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO 8601 uses a colon-separated time zone in its ASCII serialization, whereas
 * the SimpleDateFormat with the format "Z" generates a time zone descriptor
 * without a colon.
 * <p>
 * This class extends the {@link SimpleDateFormat} in order to colon-separate
 * the time zone descriptor during formatting, see {@link #formatIso(Date)}.
 * <p>
 * {@linkplain #parse(String, ParsePosition) Parsing} accepts un-colon-separated
 * offsets, a literal 'Z' UTC suffix and, where the runtime supports it, ISO-8601
 * offsets.
 */
class IsoDateFormat extends SimpleDateFormat {

    private static final SimpleDateFormat utcFormat;
    
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private final static ThreadLocal<IsoDateFormat> perThreadInstance = new IsoDateFormatHolder();

    /**
     * Fallback parser for ISO-8601 offsets; null where the runtime rejects the pattern.
     */
    private static SimpleDateFormat offsetFormat;

    static {
        // Matches a literal 'Z' suffix, read as UTC.
        utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // The X offset pattern may be rejected on some runtimes; then offsetFormat stays null.
            offsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.US);
        } catch (IllegalArgumentException ex) {
            // The pattern is not supported on this runtime
            offsetFormat = null;
        }
    }

    IsoDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // Make sure we always have a time zone.
        setTimeZone(TimeZone.getDefault());
    }

    /**
     * Thread-local instance of the format.
     *
     * @return an instance usable on this thread.
     */
    @NonNull
    static IsoDateFormat getThreadInstance() {
        return perThreadInstance.get();
    }

    @Override
    @Nullable
    public Date parse(@NonNull String text, @NonNull ParsePosition pos) {
        // A failed parse leaves pos at its start index, so each fallback can retry from there.
        Date date = super.parse(text, pos);
        // The fallback parsers are shared by all threads, so each is used under its own lock.
        if (date == null) {
            // Try a literal 'Z' UTC suffix.
            synchronized (utcFormat) {
                date = utcFormat.parse(text, pos);
            }
        }
        if (date == null && offsetFormat != null) {
            synchronized (offsetFormat) {
                date = offsetFormat.parse(text, pos);
            }
        }
        return date;
    }

    /**
     * Adjusts the output of the {@link #format} method so that it produces
     * strings valid in ISO-8601 contexts.
     * <p>
     * The main contribution is the colon in the time zone offset.
     *
     * @param date The date to format.
     */
    @NonNull
    final String formatIso(Date date) {
        String formatted = format(date);
        // A zero offset prints as Z, e.g. "+0000" becomes "Z".
        if (formatted.endsWith("0000")) {
            return formatted.substring(0, formatted.length() - 5) + "Z";
        } else {
            // Should end with %02d%02d. Add a colon between the last 2 and third-to-last.
            return formatted.substring(0, formatted.length() - 2)
                    + ":" + formatted.substring(formatted.length() - 2);
        }
    }
}
