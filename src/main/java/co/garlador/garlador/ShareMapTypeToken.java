package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/**
 * Type helper for a request body that holds a share under "data".
 */
final class ShareMapTypeToken extends TypeToken<Map<String, Share>> {
}
