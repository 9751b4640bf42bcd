package co.garlador.garlador;

import java.util.Map;

/** Type helper to parse a blob of metadata into a Map */
final class MetadataMap extends TypeToken<Map<String, Object>> {
}
