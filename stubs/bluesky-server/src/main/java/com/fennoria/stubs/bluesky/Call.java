// Stand-in for an XRPC request as bsky.social's services receive it: query parameters, JSON or raw body, and the bearer token.
package com.fennoria.stubs.bluesky;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Call {

    /** An XRPC error answer: {"error": name, "message": text} (or a body of its own) with an HTTP status. */
    static final class Failure extends RuntimeException {
        final int status;
        final JsonObject body;

        Failure(int status, String error, String message) {
            super(message);
            this.status = status;
            this.body = new JsonObject();
            body.addProperty("error", error);
            body.addProperty("message", message);
        }

        Failure(int status, JsonObject body) {
            super(Views.str(body, "message"));
            this.status = status;
            this.body = body;
        }
    }

    static Failure invalid(String message) {
        return new Failure(400, "InvalidRequest", message);
    }

    final HttpExchange exchange;
    final byte[] raw;
    private final Map<String, List<String>> query = new LinkedHashMap<>();
    private final Tokens tokens;
    private JsonObject body;

    Call(HttpExchange exchange, Tokens tokens) throws IOException {
        this.exchange = exchange;
        this.tokens = tokens;
        this.raw = exchange.getRequestBody().readAllBytes();
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) {
            for (String pair : q.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                query.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }
    }

    String param(String name) {
        List<String> v = query.get(name);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    String required(String name) {
        String v = param(name);
        if (v == null || v.isEmpty()) throw invalid("Error: Params must have the property \"" + name + "\"");
        return v;
    }

    List<String> params(String name) {
        return query.getOrDefault(name, List.of());
    }

    int limit(int def, int max) {
        String v = param("limit");
        if (v == null) return def;
        try {
            // Out-of-range limits are clamped into 1..max here. The Bluesky services instead
            // reject a limit above the maximum or below the minimum with an InvalidRequest error.
            return Math.max(1, Math.min(max, Integer.parseInt(v)));
        } catch (NumberFormatException e) {
            throw invalid("Error: limit must be an integer");
        }
    }

    JsonObject body() {
        if (body == null) {
            try {
                JsonElement e = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
                body = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                throw invalid("Request body is not JSON");
            }
        }
        return body;
    }

    String bodyString(String name) {
        JsonElement e = body().get(name);
        if (e == null || e.isJsonNull()) throw invalid("Input must have the property \"" + name + "\"");
        return e.getAsString();
    }

    /** The payload of the bearer token, checked for signature, expiry and scope; null when none was sent and none is needed. */
    JsonObject token(String scope, boolean required) {
        String h = exchange.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Bearer ")) {
            if (required) throw new Failure(401, "AuthenticationRequired", "Authentication Required");
            return null;
        }
        JsonObject payload = tokens.verify(h.substring(7).trim());
        if (payload == null) throw new Failure(400, "InvalidToken", "Token could not be verified");
        if (payload.has("exp") && payload.get("exp").getAsLong() <= System.currentTimeMillis() / 1000) {
            throw new Failure(400, "ExpiredToken", "Token has expired");
        }
        if (scope != null && !scope.equals(Views.str(payload, "scope"))) {
            throw new Failure(400, "InvalidToken", "Bad token scope");
        }
        return payload;
    }

    /** The did of the signed-in account (access token required). */
    String me() {
        return token(Tokens.ACCESS, true).get("sub").getAsString();
    }

    /** The did of the signed-in account, or null when the call came without a token. */
    String viewer() {
        JsonObject t = token(Tokens.ACCESS, false);
        return t == null ? null : t.get("sub").getAsString();
    }
}
