/*
 * Lets a field value write itself under a key, either into a Gson JsonObject or onto a text line.
 */
package co.garlador.garlador;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

interface FieldWriter {
    void writeFieldTo(@NonNull JsonObject jsonObject, @NonNull String key);
    void appendTo(@NonNull StringBuilder builder, @NonNull String key);
}
