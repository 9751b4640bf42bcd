/*
 * Captures the generic HashMap<String, Object> type so Gson can read JSON objects into maps.
 */
package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class MapTypeToken extends TypeToken<HashMap<String, Object>> {}
