/*
 * Decodes JSON text into a given class through one shared Gson instance, which Gson permits across
 * threads.
 */
package im.common.json;

import com.google.gson.Gson;

public final class Json
{
    private static final Gson _gson = new Gson();

    public static <T> T decode(String json, Class<T> type)
    {
        return _gson.fromJson(json, type);
    }

    private Json()
    {
    }
}
