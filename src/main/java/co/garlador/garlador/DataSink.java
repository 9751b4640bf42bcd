/*
 * Callback receiving one event's data as a map of named values.
 */
package co.garlador.garlador;

import java.util.Map;

interface DataSink {
    void onResult(Map<String, Object> eventData);
}
