// Stand-in for a Mastodon/Misskey server: the HTTP plumbing (requests, answers, routes).
package fediverse.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A request read whole (query, form, JSON or multipart body), an answer, and a router that picks a
 * handler by method and path pattern ("/api/v1/statuses/:id").
 */
final class Http {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Http() {
    }

    /** An error answer: the status and the body the API sends for it. */
    static final class ApiError extends RuntimeException {
        final int status;
        final Object body;

        ApiError(int status, Object body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] data;

        Part(String name, String filename, String contentType, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    static final class Request {
        final String method;
        final String path;
        final Headers headers;
        final Map<String, List<String>> query;
        final Map<String, List<String>> form = new LinkedHashMap<>();
        final Map<String, Part> files = new LinkedHashMap<>();
        JsonObject json = new JsonObject();
        Map<String, String> pathParams = Collections.emptyMap();

        Request(String method, String rawPath, String rawQuery, Headers headers, byte[] body) {
            this.method = method;
            this.path = rawPath;
            this.headers = headers;
            this.query = parseUrlEncoded(rawQuery);
            String type = headers.getFirst("Content-Type");
            type = type == null ? "" : type;
            if (body.length > 0) {
                if (type.startsWith("application/json")) {
                    JsonElement root = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                    if (root.isJsonObject()) {
                        json = root.getAsJsonObject();
                    }
                } else if (type.startsWith("multipart/form-data")) {
                    for (Part part : parseMultipart(body, type)) {
                        if (part.filename != null) {
                            files.put(part.name, part);
                        } else {
                            form.computeIfAbsent(part.name, k -> new ArrayList<>()).add(part.text());
                        }
                    }
                } else {
                    form.putAll(parseUrlEncoded(new String(body, StandardCharsets.UTF_8)));
                }
            }
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        /** A value from the path, the query, the form or the JSON body, in that order. */
        String param(String name) {
            if (pathParams.containsKey(name)) {
                return pathParams.get(name);
            }
            List<String> values = params(name);
            if (!values.isEmpty()) {
                return values.get(0);
            }
            JsonElement value = json.get(name);
            if (value != null && !value.isJsonNull() && value.isJsonPrimitive()) {
                return value.getAsString();
            }
            return null;
        }

        List<String> params(String name) {
            List<String> values = new ArrayList<>(query.getOrDefault(name, Collections.emptyList()));
            values.addAll(form.getOrDefault(name, Collections.emptyList()));
            JsonElement value = json.get(name);
            if (value != null && value.isJsonArray()) {
                value.getAsJsonArray().forEach(e -> values.add(e.getAsString()));
            }
            return values;
        }

        boolean bool(String name, boolean fallback) {
            String value = param(name);
            // Only "true" or "1" count as true here, and any other non-empty value, such as "on"
            // or "t", gives false. Mastodon's Rails parameters instead read most values as true
            // and only false-like ones such as "0", "false" or "off" as false.
            return value == null || value.isEmpty() ? fallback : value.equals("true") || value.equals("1");
        }

        Integer integer(String name) {
            String value = param(name);
            if (value == null || value.isEmpty()) {
                return null;
            }
            try {
                // A value that is not a whole number gives null here, as if the parameter were
                // absent. Misskey instead rejects such a parameter with a 400 invalid-parameter
                // error.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(Object value) {
            return json(200, value);
        }

        static Response json(int status, Object value) {
            return new Response(status, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Response html(String html) {
            return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }

        static Response noContent() {
            return new Response(204, null, new byte[0]);
        }

        static Response redirect(String location) {
            Response response = new Response(302, null, new byte[0]);
            response.headers.put("Location", location);
            return response;
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    interface Handler {
        Response handle(Request request);
    }

    /** Routes by method and path; ":name" segments are handed to the handler as path parameters. */
    static final class Router {
        private static final class Route {
            final String method;
            final String[] segments;
            final Handler handler;

            Route(String method, String pattern, Handler handler) {
                this.method = method;
                this.segments = pattern.substring(1).split("/");
                this.handler = handler;
            }
        }

        private final List<Route> routes = new ArrayList<>();

        void add(String method, String pattern, Handler handler) {
            routes.add(new Route(method, pattern, handler));
        }

        /** The handler for the request with its path parameters set, or null when no route fits. */
        Handler find(Request request) {
            String[] segments = request.path.substring(1).split("/", -1);
            for (Route route : routes) {
                if (!route.method.equals(request.method) || route.segments.length != segments.length) {
                    continue;
                }
                Map<String, String> params = new LinkedHashMap<>();
                boolean match = true;
                for (int k = 0; k < segments.length && match; k++) {
                    String segment = percentDecode(segments[k]);
                    if (route.segments[k].startsWith(":")) {
                        params.put(route.segments[k].substring(1), segment);
                    } else {
                        match = route.segments[k].equals(segment);
                    }
                }
                if (match) {
                    request.pathParams = params;
                    return route.handler;
                }
            }
            return null;
        }
    }

    static Map<String, List<String>> parseUrlEncoded(String text) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = formDecode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : formDecode(pair.substring(eq + 1));
            map.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return map;
    }

    private static String formDecode(String text) {
        return percentDecode(text.replace('+', ' '));
    }

    /** %XX sequences as UTF-8 bytes; '+' stays as it is (path segments). */
    static String percentDecode(String text) {
        if (text.indexOf('%') < 0) {
            return text;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        for (int k = 0; k < bytes.length; k++) {
            if (bytes[k] == '%' && k + 2 < bytes.length) {
                int hi = Character.digit(bytes[k + 1], 16);
                int lo = Character.digit(bytes[k + 2], 16);
                if (hi >= 0 && lo >= 0) {
                    out.write(hi * 16 + lo);
                    k += 2;
                    continue;
                }
            }
            out.write(bytes[k]);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body, split at the boundary of the content type. */
    static List<Part> parseMultipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundaryText = contentType.substring(b + 9).split(";")[0].trim();
        if (boundaryText.startsWith("\"") && boundaryText.endsWith("\"")) {
            boundaryText = boundaryText.substring(1, boundaryText.length() - 1);
        }
        byte[] delimiter = ("--" + boundaryText).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headerText = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = null;
            String filename = null;
            String type = null;
            for (String line : headerText.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = dispositionValue(line, "name");
                    filename = dispositionValue(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (name != null) {
                parts.add(new Part(name, filename, type, data));
            }
            pos = next;
        }
        return parts;
    }

    private static String dispositionValue(String line, String key) {
        for (String piece : line.split(";")) {
            String p = piece.trim();
            if (p.startsWith(key + "=")) {
                String value = p.substring(key.length() + 1);
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int k = from; k <= data.length - pattern.length; k++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[k + j] != pattern[j]) {
                    continue outer;
                }
            }
            return k;
        }
        return -1;
    }
}
