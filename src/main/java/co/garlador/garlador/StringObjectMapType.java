/*
 * Gson type token describing a Map from strings to arbitrary objects.
 */
package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

final class StringObjectMapType extends TypeToken<Map<String, Object>> {
}
