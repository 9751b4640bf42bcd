package co.garlador.garlador;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/** Type helper to parse a blob of metadata into a Map */
final class MetadataMap extends TypeToken<Map<String, Object>> {
}
