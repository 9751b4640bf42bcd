package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A JSON type adapter for {@link Uri}.
 */
class UriAdapter extends TypeAdapter {
    final UriTypeAdapterFactory factory;

    UriAdapter(UriTypeAdapterFactory factory) {
        this.factory = factory;
    }

    @Override
    public void write(JsonWriter out, Object value) throws IOException {
        writeUri(out, (Uri) value);
    }

    @Override
    public Object read(JsonReader in) throws IOException {
        return readUri(in);
    }

    /**
     * A null Uri takes its own writer call, and readUri gives null back for it. Any other Uri is
     * written as its string, which readUri parses back.
     */
    public void writeUri(JsonWriter out, Uri value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value.toString());
        }
    }

    public Uri readUri(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return Uri.parse(in.nextString());
    }
}
