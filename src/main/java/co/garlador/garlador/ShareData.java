package co.garlador.garlador;

import androidx.annotation.Nullable;

/**
 * Holds the "id" field of a response's "data" object.
 */
class ShareData {
    @JsonField(name = "id") @Nullable
    String id;
}
