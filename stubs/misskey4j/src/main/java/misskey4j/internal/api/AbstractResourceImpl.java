// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j.internal.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import misskey4j.MisskeyException;
import misskey4j.entity.Emoji;
import misskey4j.entity.share.Response;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HTTP side of every resource: a POST of a JSON body (the request's fields plus the "i"
 * token) to {base}/api/{endpoint}, the answer parsed with the shared Gson.
 */
public abstract class AbstractResourceImpl {

    /** When set, replaces "https://{host}" for every host (e.g. a local stand-in server). */
    public static final String BASE_URL_PROPERTY = "misskey4j.baseUrl";

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(new TypeToken<List<Emoji>>() { }.getType(), new EmojiListDeserializer())
            .create();
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    protected final String host;
    protected final String i;

    protected AbstractResourceImpl(String host, String i) {
        this.host = host;
        this.i = i;
    }

    public static Gson getGsonInstance() {
        return GSON;
    }

    protected String url(String endpoint) {
        String base = System.getProperty(BASE_URL_PROPERTY);
        if (base == null || base.isEmpty()) {
            base = "https://" + host;
        } else if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + "/api/" + endpoint;
    }

    /** POSTs the request's fields (nulls left out) with the token; type Void reads no value. */
    protected <T> Response<T> post(String endpoint, Object params, Class<T> type) {
        JsonObject body = params == null ? new JsonObject() : GSON.toJsonTree(params).getAsJsonObject();
        if (i != null) {
            body.addProperty("i", i);
        }
        Request request = new Request.Builder()
                .url(url(endpoint))
                .post(RequestBody.create(GSON.toJson(body), JSON))
                .build();
        return execute(request, type);
    }

    /** Body fields given as name, value pairs. */
    protected static Map<String, Object> params(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int k = 0; k < namesAndValues.length; k += 2) {
            map.put((String) namesAndValues[k], namesAndValues[k + 1]);
        }
        return map;
    }

    protected <T> Response<T> execute(Request request, Class<T> type) {
        try (okhttp3.Response answer = CLIENT.newCall(request).execute()) {
            String text = answer.body() == null ? "" : answer.body().string();
            if (!answer.isSuccessful()) {
                throw new MisskeyException(errorMessage(answer.code(), text));
            }
            Response<T> response = new Response<>();
            response.setJson(text);
            if (type != Void.class && !text.isEmpty()) {
                response.set(GSON.fromJson(text, type));
            }
            return response;
        } catch (IOException | JsonParseException e) {
            throw new MisskeyException(e);
        }
    }

    /** "CODE: message" from Misskey's {"error":{"code":..,"message":..}}, else the status and body. */
    private static String errorMessage(int status, String text) {
        try {
            JsonElement root = JsonParser.parseString(text);
            if (root.isJsonObject() && root.getAsJsonObject().has("error")) {
                JsonObject error = root.getAsJsonObject().getAsJsonObject("error");
                String code = error.has("code") ? error.get("code").getAsString() : String.valueOf(status);
                String message = error.has("message") ? error.get("message").getAsString() : "";
                return code + ": " + message;
            }
        } catch (RuntimeException ignored) {
            // not JSON: fall through to the plain form
        }
        return "HTTP " + status + ": " + text;
    }

    /**
     * Custom emojis come as a list of {name, url} or, from newer servers, as an object of
     * name: url; both give the list.
     */
    private static class EmojiListDeserializer implements JsonDeserializer<List<Emoji>> {

        @Override
        public List<Emoji> deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
            List<Emoji> emojis = new ArrayList<>();
            if (json.isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray()) {
                    emojis.add(context.deserialize(element, Emoji.class));
                }
            } else if (json.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    JsonObject emoji = new JsonObject();
                    emoji.addProperty("name", entry.getKey());
                    emoji.add("url", entry.getValue());
                    emojis.add(context.deserialize(emoji, Emoji.class));
                }
            }
            return emojis;
        }
    }
}
