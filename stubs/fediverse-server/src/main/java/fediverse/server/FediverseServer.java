// Stand-in for Mastodon and Misskey servers: one local HTTP server answering both APIs.
package fediverse.server;

import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import fediverse.server.Http.ApiError;
import fediverse.server.Http.Handler;
import fediverse.server.Http.Request;
import fediverse.server.Http.Response;
import fediverse.server.Http.Router;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * A local server standing in for the Mastodon and Misskey servers the app talks to. It answers the
 * Mastodon REST API (/api/v1, /api/v2, /oauth) and the Misskey API (POST /api/&lt;endpoint&gt;)
 * from one set of in-memory data, so that what is posted shows up in timelines and notifications.
 * It also serves the images its answers point at (avatars, headers, custom emojis, uploads) and
 * /.well-known/nodeinfo with /nodeinfo/2.0.
 *
 * <p>Pointing the app at it: the stand-in libraries read the system properties
 * {@code mastodon4j.baseUrl} and {@code misskey4j.baseUrl}; set to this server's base URL
 * (http://127.0.0.1:PORT) they send the calls for every instance name the user types here.
 * {@link #start(int)} sets both and {@link #stop()} clears them. Run standalone with
 * {@code mvn -q -f stubs/fediverse-server/pom.xml exec:java -Dexec.args=8081} and start the app's
 * JVM with {@code -Dmastodon4j.baseUrl=http://127.0.0.1:8081 -Dmisskey4j.baseUrl=http://127.0.0.1:8081}.
 *
 * <p>Signing in: the OAuth page (Mastodon) and the auth session page (Misskey) let the user pick
 * one of the local accounts alice, bob and carol. Tests may skip the sign-in and use the tokens
 * "token-alice", "token-bob" or "token-carol" as a Mastodon bearer token or as a Misskey "i".
 * Each start begins with fresh seed data.
 */
public final class FediverseServer {

    public static final String MASTODON_BASE_URL_PROPERTY = "mastodon4j.baseUrl";
    public static final String MISSKEY_BASE_URL_PROPERTY = "misskey4j.baseUrl";

    private static FediverseServer running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store;
    private final MastodonApi mastodon;
    private final Router router = new Router();
    private final Map<String, byte[]> images = new LinkedHashMap<>();

    private FediverseServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        store = new Store(baseUrl);
        mastodon = new MastodonApi(store);
        mastodon.register(router);
        new MisskeyApi(store).register(router);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "fediverse-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the server on the port (0: any free port) with fresh data, points the stand-in
     * libraries at it, and returns its base URL. A server already running is stopped first.
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        running = new FediverseServer(port);
        System.setProperty(MASTODON_BASE_URL_PROPERTY, running.store.baseUrl);
        System.setProperty(MISSKEY_BASE_URL_PROPERTY, running.store.baseUrl);
        return running.store.baseUrl;
    }

    /** Stops the running server, if any, and clears the two base URL properties. */
    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running.executor.shutdownNow();
            if (running.store.baseUrl.equals(System.getProperty(MASTODON_BASE_URL_PROPERTY))) {
                System.clearProperty(MASTODON_BASE_URL_PROPERTY);
            }
            if (running.store.baseUrl.equals(System.getProperty(MISSKEY_BASE_URL_PROPERTY))) {
                System.clearProperty(MISSKEY_BASE_URL_PROPERTY);
            }
            running = null;
        }
    }

    /** Runs the server on the port given as the first argument (8081 when none) until killed. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        FediverseServer server = new FediverseServer(port);
        System.out.println("Fediverse stand-in server at " + server.store.baseUrl);
        System.out.println("Start the app with -D" + MASTODON_BASE_URL_PROPERTY + "=" + server.store.baseUrl
                + " -D" + MISSKEY_BASE_URL_PROPERTY + "=" + server.store.baseUrl);
        System.out.println("Accounts: alice, bob, carol (tokens token-alice, token-bob, token-carol)");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body);
            response = answer(request);
        } catch (JsonParseException e) {
            response = Response.json(400, Collections.singletonMap("error", "Malformed JSON: " + e.getMessage()));
        } catch (RuntimeException e) {
            response = Response.json(500, Collections.singletonMap("error", String.valueOf(e)));
        }
        response.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        if (response.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        if (response.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response.body);
            }
        }
        exchange.close();
    }

    private Response answer(Request request) {
        String path = request.path;
        boolean mastodonPath = path.startsWith("/api/v1/") || path.startsWith("/api/v2/") || path.startsWith("/oauth/");
        synchronized (store) {
            Response response;
            Handler handler = router.find(request);
            try {
                if (handler != null) {
                    response = handler.handle(request);
                } else {
                    response = file(request);
                }
            } catch (ApiError e) {
                response = Response.json(e.status, e.body);
            }
            if (mastodonPath) {
                mastodon.addRateLimit(request, response);
            }
            return response;
        }
    }

    /** Images and uploads the answers link to, nodeinfo, and 404 for anything else. */
    private Response file(Request request) {
        String path = request.path;
        if (request.method.equals("GET")) {
            if (path.matches("/(avatars|headers)/\\d+\\.png")) {
                return png(path, path.startsWith("/avatars") ? 0x3b82f6 : 0x94a3b8);
            }
            if (path.matches("/emoji/[A-Za-z0-9_]+\\.png")) {
                String name = path.substring(7, path.length() - 4);
                if (store.emoji(name) != null) {
                    return png(path, 0xf59e0b);
                }
            }
            if (path.matches("/media/\\d+")) {
                Store.Media media = store.media.get(Long.parseLong(path.substring(7)));
                if (media != null) {
                    return new Response(200, media.contentType, media.data);
                }
            }
            if (path.equals("/.well-known/nodeinfo")) {
                Map<String, Object> link = new LinkedHashMap<>();
                link.put("rel", "http://nodeinfo.diaspora.software/ns/schema/2.0");
                link.put("href", store.baseUrl + "/nodeinfo/2.0");
                return Response.json(Collections.singletonMap("links", Collections.singletonList(link)));
            }
            if (path.equals("/nodeinfo/2.0")) {
                return Response.json(nodeInfo());
            }
        }
        if (path.startsWith("/api/v1/") || path.startsWith("/api/v2/")) {
            return Response.json(404, Collections.singletonMap("error", "Record not found"));
        }
        if (path.startsWith("/api/")) {
            throw MisskeyApi.error(404, "NO_SUCH_ENDPOINT", "No such endpoint.");
        }
        return new Response(404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> nodeInfo() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", "2.0");
        Map<String, Object> software = new LinkedHashMap<>();
        software.put("name", "mastodon");
        software.put("version", "4.2.0");
        m.put("software", software);
        m.put("protocols", Collections.singletonList("activitypub"));
        Map<String, Object> services = new LinkedHashMap<>();
        services.put("inbound", new ArrayList<>());
        services.put("outbound", new ArrayList<>());
        m.put("services", services);
        m.put("openRegistrations", false);
        long localUsers = store.users.values().stream().filter(Store.User::isLocal).count();
        Map<String, Object> users = new LinkedHashMap<>();
        users.put("total", localUsers);
        users.put("activeMonth", localUsers);
        users.put("activeHalfyear", localUsers);
        Map<String, Object> usage = new LinkedHashMap<>();
        usage.put("users", users);
        usage.put("localPosts", store.posts.values().stream().filter(p -> store.user(p.userId).isLocal()).count());
        m.put("usage", usage);
        m.put("metadata", Collections.singletonMap("nodeName", "Fediverse stand-in"));
        return m;
    }

    /** A 48x48 PNG of one colour, the colour varied by the path so that images tell apart. */
    private Response png(String path, int baseColor) {
        byte[] data = images.computeIfAbsent(path, p -> solidPng(48, 48, baseColor ^ (p.hashCode() & 0x3f3f3f)));
        return new Response(200, "image/png", data);
    }

    private static byte[] solidPng(int width, int height, int rgb) {
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0, k = 0; y < height; y++) {
            raw[k++] = 0; // filter: none
            for (int x = 0; x < width; x++) {
                raw[k++] = (byte) (rgb >> 16);
                raw[k++] = (byte) (rgb >> 8);
                raw[k++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height)
                .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        chunk(png, "IHDR", header.array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
