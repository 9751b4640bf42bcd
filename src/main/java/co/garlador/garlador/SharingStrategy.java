package co.garlador.garlador;

import androidx.annotation.Keep;

import java.util.Locale;

/**
 * Strategy for file sharing.
 */
@Keep
public enum SharingStrategy {
  /** Share media files. */
  MEDIA,
  /** Share a link. */
  LINK;

  @Override
  public String toString() {
    // Lower case with a fixed locale, so the name does not change with the device language.
    return name().toLowerCase(Locale.ENGLISH);
  }
}
