package co.garlador.garlador;

import android.net.Uri;

import java.io.IOException;

/**
 * A JSON type adapter for {@link Uri}.
 */
class UriAdapter extends fm {
    final UriTypeAdapterFactory factory;

    UriAdapter(UriTypeAdapterFactory factory) {
        this.factory = factory;
    }

    @Override
    public void ace(kg out, Object value) throws IOException {
        writeUri(out, (Uri) value);
    }

    @Override
    public Object awe(kd in) {
        return readUri(in);
    }

    /**
     * A null Uri takes its own writer call. Any other Uri is written as its string, which readUri
     * parses back.
     */
    public void writeUri(kg out, Uri value) throws IOException {
        if (value == null) {
            out.lit();
        } else {
            out.awe(value.toString());
        }
    }

    public Uri readUri(kd in) {
        return Uri.parse(in.cool());
    }
}
