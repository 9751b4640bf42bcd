/*
 * Gives Gson a UriAdapter only when the requested raw type is exactly Uri; for every other type it
 * returns null, so Gson tries its other factories.
 */
package co.garlador.garlador;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * {@link TypeAdapterFactory} for {@link android.net.Uri}.
 */
class UriTypeAdapterFactory implements TypeAdapterFactory {
  @Override
  public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
    if (type.getRawType() != Uri.class) {
      return null;
    } else {
      return (TypeAdapter<T>) new UriAdapter(this);
    }
  }
}
