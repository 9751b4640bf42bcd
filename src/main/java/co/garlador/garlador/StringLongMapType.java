/*
 * Gson type token describing a HashMap from strings to Long values.
 */
package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class StringLongMapType extends TypeToken<HashMap<String, Long>> {
}
