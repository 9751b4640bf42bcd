package co.garlador.garlador;

import android.net.Uri;

/**
 * {@link TypeAdapterFactory} for {@link android.net.Uri}.
 */
class UriTypeAdapterFactory implements TypeAdapterFactory {
  @Override
  public <T> TypeAdapter<T> create(ShareJson gson, TypeToken<T> type) {
    // Only Uri is handled; null lets other factories handle the type.
    if (type.ace() != Uri.class) {
      return null;
    } else {
      return (TypeAdapter<T>) new UriAdapter(this);
    }
  }
}
