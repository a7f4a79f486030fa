// Stand-in for the platform: JSON serialization.
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;

/**
 * JSON to and from objects, with gson.
 */
public class SerializationUtils {
    private static final Gson GSON = new Gson();

    public static String toJsonString(Object obj) {
        return GSON.toJson(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}
