/*
 * Formats dates as local ISO-style timestamps to the second, using the US locale and the device's
 * default zone.
 */
package co.garlador.garlador;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

class LocalIsoDateFormat extends SimpleDateFormat {
    LocalIsoDateFormat() {
        super("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        this.setTimeZone(TimeZone.getDefault());
    }
}
