package com.dalmeria.inevent.content;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * Untyped reply body. Gson builds it through Deserializer, so self holds the whole JSON object
 * (for Call<JsonResponse> and for each element of Call<List<JsonResponse>>).
 */
@JsonAdapter(JsonResponse.Deserializer.class)
public class JsonResponse {

    /**
     * The whole object. A reply element that is not an object gives an empty object.
     */
    public JsonObject self;

    public JsonResponse() {
        self = new JsonObject();
    }

    public JsonResponse(JsonObject self) {
        this.self = self != null ? self : new JsonObject();
    }

    public static class Deserializer implements JsonDeserializer<JsonResponse> {
        @Override
        public JsonResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (json.isJsonObject()) {
                return new JsonResponse(json.getAsJsonObject());
            }
            return new JsonResponse();
        }
    }
}
