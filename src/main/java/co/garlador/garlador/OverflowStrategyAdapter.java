/*
 * Lets Gson save a recording's overflow strategy instance and rebuild it later. Rebuilding goes
 * through BaseOverflowStrategy.create for the stored name, then restores the strategy's own data
 * and its score. Only the application context is kept, so the adapter never holds a shorter-lived
 * context.
 */
package co.garlador.garlador;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Reads and writes a {@link BaseOverflowStrategy} as its name, its own data and the registered
 * score, e.g. {"name":"LATEST","data":{...},"score":0}. The name picks the class on read.
 */
class OverflowStrategyAdapter implements JsonSerializer<BaseOverflowStrategy>, JsonDeserializer<BaseOverflowStrategy> {
    private final Context context;
    /**
     * A plain Gson without this adapter, handed to serializeData for the strategy's own fields.
     */
    private final Gson gson = new Gson();

    OverflowStrategyAdapter(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public JsonElement serialize(BaseOverflowStrategy src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("name", src.getName());
        json.add("data", src.serializeData(gson));
        json.addProperty("score", src.score.get());
        return json;
    }

    @Override
    public BaseOverflowStrategy deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        OverflowStrategy name;
        try {
            // A missing "name" throws NullPointerException here. Only an unknown name is wrapped
            // in JsonParseException.
            name = OverflowStrategy.valueOf(object.get("name").getAsString());
        } catch (IllegalArgumentException e) {
            throw new JsonParseException("Unknown overflow strategy", e);
        }
        // Uses the adapter's own context, not the Gson context parameter. The fresh strategy's
        // state is then overwritten by data first and score second.
        BaseOverflowStrategy strategy = BaseOverflowStrategy.create(this.context, name);
        // A missing "data" or "score" field also fails with NullPointerException.
        strategy.deserializeData(object.get("data").getAsJsonObject());
        strategy.score.set(object.get("score").getAsInt());
        return strategy;
    }
}
