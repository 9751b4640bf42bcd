/*
 * Immutable pairing of a required string key with a possibly null string value.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class KeyValuePair {
    final String key;
    final String value;

    KeyValuePair(@NonNull String key, @Nullable String value) {
        this.key = key;
        this.value = value;
    }
}
