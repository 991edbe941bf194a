// Stand-in for the Twitter servers (api.twitter.com v1.1 and v2, upload.twitter.com, the x.com/twitter.com web GraphQL and internal API, OAuth 1.0a and OAuth 2 endpoints): a local HTTP server keeping its data in memory.
package com.fennoria.stubs.twitter;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.fennoria.stubs.twitter.Render.obj;

/**
 * Serves the calls the app makes, from its own data: what is posted shows up in timelines and
 * search, likes, retweets, follows, blocks, lists and bookmarks change state, paging works.
 *
 * <h2>Start</h2>
 * Standalone: {@code mvn -q -f stubs/twitter-server/pom.xml exec:java -Dexec.args=8081} (or
 * {@code java -cp <classes>:<gson.jar> com.fennoria.stubs.twitter.TwitterServer 8081}).
 * In a test: {@code TwitterServer server = new TwitterServer(); String base = server.start(0);} ...
 * {@code server.stop();} (port 0 takes a free port; base is e.g. http://127.0.0.1:41234).
 *
 * <h2>Pointing the app at it</h2>
 * Two JVM system properties, set before twitter4j's HttpClientFactory class is first used:
 * <pre>
 *   -Dtwitter4j.http.httpClient=twitter4j.LocalServerHttpClient
 *   -Dtwitter4j.http.localServer=http://127.0.0.1:PORT
 * </pre>
 * LocalServerHttpClient (in this module) sends every request of every twitter4j instance (v1.1 REST,
 * media upload, OAuth 1.0a and 2 token calls, v2, the GraphQL and internal web API, whose URLs are
 * fixed in code) to that server, keeping path and query. The OAuth 1.0a authorize page that the app
 * opens in a browser is not a twitter4j request; for it also set
 * {@code -Dtwitter4j.oauth.authorizationURL=http://127.0.0.1:PORT/oauth/authorize} and
 * {@code -Dtwitter4j.oauth.authenticationURL=http://127.0.0.1:PORT/oauth/authenticate}. (The OAuth 2
 * authorize URL is fixed in jp.takke.twitter4j-v2, and the web sign-in page twitter.com/i/flow/login
 * is loaded by a WebView; their paths /i/oauth2/authorize and /i/flow/login are served here too, for
 * a test to call.)
 *
 * <h2>Data at start</h2>
 * Users alice (1001), bob (1002), carol (1003); alice and bob follow each other, alice follows
 * carol. Each has an OAuth 1.0a access token "&lt;id&gt;-&lt;screen name&gt;" with secret
 * "&lt;screen name&gt;-secret" (e.g. 1001-alice / alice-secret) and an OAuth 2 bearer token
 * "&lt;screen name&gt;-bearer" (refresh token "&lt;screen name&gt;-refresh") and a web session, cookie
 * auth_token="&lt;screen name&gt;-auth-token" (with ct0 and twid=u%3D&lt;id&gt; as the site sets them;
 * /i/flow/login starts new ones). Trends places: Worldwide, Japan, Tokyo, Osaka,
 * United States, New York. No tweets.
 *
 * <h2>Paths</h2>
 * /1.1/... (v1.1 and /1.1/media/upload.json), /i/api/1.1/... (the same, as the web's internal API),
 * /2/... (v2), /2/oauth2/token, /oauth/request_token, /oauth/authorize, /oauth/authenticate,
 * /oauth/access_token, /i/oauth2/authorize, /i/flow/login, /i/api/graphql/{id}/{operation}, and GETs of
 * /media/..., /profile_images/..., /profile_banners/... for uploaded media.
 */
public final class TwitterServer {

    private static final int RATE_LIMIT = 900;
    private static final long RATE_WINDOW_MILLIS = 15 * 60 * 1000L;

    private final Store store = new Store();
    private final V1Api v1 = new V1Api(store);
    private final V2Api v2 = new V2Api(store);
    private final GraphqlApi graphql = new GraphqlApi(store, v1);
    private final OAuthApi oauth = new OAuthApi(store);
    private final MediaApi media = new MediaApi(store);
    /** "identity endpoint" -> {window start, calls} */
    private final Map<String, long[]> rateWindows = new HashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        String base = new TwitterServer().start(port);
        System.out.println("Twitter stand-in server at " + base);
    }

    /** Starts on 127.0.0.1 at the port (0 = a free one) and returns the base URL. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return baseUrl();
    }

    public synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            Req req = new Req(exchange);
            Object answer;
            Map<String, String> headers = new HashMap<>();
            synchronized (store) {
                try {
                    req.me = oauth.authenticate(req);
                    answer = route(req, headers);
                } catch (ApiException e) {
                    req.status = e.status;
                    answer = error(req.path, e);
                } catch (NumberFormatException | IllegalStateException | com.google.gson.JsonParseException e) {
                    // a malformed id, number or JSON body from the client
                    req.status = 400;
                    answer = error(req.path, new ApiException(400, 44, "Invalid parameter: " + e.getMessage()));
                }
            }
            send(exchange, req.status, answer, headers);
        } catch (RuntimeException e) {
            send(exchange, 500, obj("errors", java.util.List.of(obj("code", 131, "message", "Internal error: " + e))), new HashMap<>());
        } finally {
            exchange.close();
        }
    }

    private Object route(Req req, Map<String, String> headers) {
        String path = req.path;
        if (path.startsWith("/media/") || path.startsWith("/profile_images/") || path.startsWith("/profile_banners/")) {
            Object[] file = media.serve(path);
            if (file == null) {
                throw ApiException.notFound();
            }
            return file;
        }
        if (path.startsWith("/oauth/") || path.equals("/i/oauth2/authorize") || path.equals("/i/flow/login")) {
            return oauth.handle(req, path);
        }
        if (path.equals("/2/oauth2/token")) {
            return oauth.token(req);
        }
        String endpoint;
        if (path.equals("/1.1/media/upload.json")) {
            endpoint = path;
        } else if (path.startsWith("/1.1/") || path.startsWith("/i/api/1.1/")) {
            endpoint = "/1.1/" + path.substring(path.indexOf("/1.1/") + 5);
        } else if (path.startsWith("/2/") || path.startsWith("/i/api/graphql/")) {
            endpoint = path;
        } else {
            throw ApiException.notFound();
        }
        if (req.method.equals("GET")) {
            rateLimit(req, endpoint, headers);
        }
        if (req.header("Authorization") != null && req.header("Authorization").startsWith("OAuth ")) {
            headers.put("x-access-level", "read-write-directmessages");
        }
        if (endpoint.equals("/1.1/media/upload.json")) {
            return media.upload(req);
        }
        if (endpoint.startsWith("/1.1/")) {
            return v1.handle(req, endpoint.substring(5));
        }
        if (endpoint.startsWith("/2/")) {
            return v2.handle(req, endpoint.substring(3));
        }
        return graphql.handle(req, endpoint.substring(endpoint.lastIndexOf('/') + 1));
    }

    /** Counts GETs per caller and endpoint (ids in the path count as one endpoint) in 15-minute windows. */
    private void rateLimit(Req req, String endpoint, Map<String, String> headers) {
        String key = (req.me == null ? "anonymous" : String.valueOf(req.me.id)) + " " + endpoint.replaceAll("\\d+", ":id");
        long now = System.currentTimeMillis();
        long[] window = rateWindows.get(key);
        if (window == null || now - window[0] >= RATE_WINDOW_MILLIS) {
            window = new long[]{now, 0};
            rateWindows.put(key, window);
        }
        window[1]++;
        headers.put("x-rate-limit-limit", String.valueOf(RATE_LIMIT));
        headers.put("x-rate-limit-remaining", String.valueOf(Math.max(0, RATE_LIMIT - window[1])));
        headers.put("x-rate-limit-reset", String.valueOf((window[0] + RATE_WINDOW_MILLIS) / 1000));
        if (window[1] > RATE_LIMIT) {
            throw new ApiException(429, 88, "Rate limit exceeded");
        }
    }

    private static Object error(String path, ApiException e) {
        if (path.equals("/2/oauth2/token")) {
            int colon = e.getMessage().indexOf(':');
            return obj("error", colon < 0 ? e.getMessage() : e.getMessage().substring(0, colon),
                    "error_description", colon < 0 ? e.getMessage() : e.getMessage().substring(colon + 1).trim());
        }
        if (path.startsWith("/2/")) {
            return obj("title", e.status == 401 ? "Unauthorized" : e.status == 403 ? "Forbidden" : e.status == 404 ? "Not Found Error" : "Invalid Request",
                    "detail", e.getMessage(), "type", "about:blank", "status", e.status);
        }
        if (path.startsWith("/oauth/") || path.equals("/i/oauth2/authorize") || path.equals("/i/flow/login")) {
            return new OAuthApi.Raw(e.status, "text/plain; charset=utf-8", e.getMessage(), null);
        }
        return obj("errors", java.util.List.of(obj("code", e.code, "message", e.getMessage())));
    }

    private static void send(HttpExchange exchange, int status, Object answer, Map<String, String> headers) throws IOException {
        for (Map.Entry<String, String> h : headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        byte[] body;
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        if (answer instanceof JsonElement) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } else if (answer instanceof OAuthApi.Raw) {
            OAuthApi.Raw raw = (OAuthApi.Raw) answer;
            status = raw.status;
            exchange.getResponseHeaders().set("Content-Type", raw.contentType);
            if (raw.location != null) {
                exchange.getResponseHeaders().set("Location", raw.location);
            }
            for (String cookie : raw.cookies) {
                exchange.getResponseHeaders().add("Set-Cookie", cookie);
            }
            body = raw.body.getBytes(StandardCharsets.UTF_8);
        } else {
            Object[] file = (Object[]) answer;
            exchange.getResponseHeaders().set("Content-Type", (String) file[1]);
            body = (byte[]) file[0];
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
