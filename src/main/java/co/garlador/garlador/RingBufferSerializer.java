/*
 * Writes a BoundedQueue as a JSON array, serializing each element through the Gson context in the
 * queue's iteration order.
 */
package co.garlador.garlador;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Iterator;

class RingBufferSerializer implements JsonSerializer<BoundedQueue> {

    @Override
    public JsonElement serialize(BoundedQueue src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray jsonArray = new JsonArray();
        Iterator iterator = src.iterator();
        while (iterator.hasNext()) {
            Object obj = iterator.next();
            jsonArray.add(context.serialize(obj));
        }
        return jsonArray;
    }
}
