package co.garlador.garlador;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.ParsePosition;
import java.util.Date;

/**
 * {@link TypeAdapter} for {@link Date}.
 */
class DateTypeAdapter extends TypeAdapter<Date> {
  /**
   * Writes a date to {@link JsonWriter}, or a null value if the date is null.
   */
  @Override
  public void write(JsonWriter out, Date value) throws IOException {
    // Null dates are written as a null value rather than an empty string.
    if (value != null) {
      out.value(IsoDateFormat.getThreadInstance().formatIso(value));
    } else {
      out.nullValue();
    }
  }

  /**
   * Reads a date from {@link JsonReader}.
   */
  @Override
  public Date read(JsonReader in) throws IOException {
    // Parsing starts at the beginning of the read string.
    return IsoDateFormat.getThreadInstance().parse(in.nextString(), new ParsePosition(0));
  }
}
