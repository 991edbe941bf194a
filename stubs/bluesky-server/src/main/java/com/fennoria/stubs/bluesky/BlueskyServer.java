// Stand-in for the Bluesky servers the app reaches through kbsky: bsky.social (PDS + AppView + chat), video.bsky.app and plc.directory.
package com.fennoria.stubs.bluesky;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A local Bluesky over HTTPS, with in-memory data: accounts {@link #ALICE} and {@link #BOB}
 * (password {@link #PASSWORD}) who follow each other and have a few posts, a feed generator and
 * the Bluesky moderation labeler.
 *
 * <h2>The setting that points the app here</h2>
 * The app always builds {@code https://<instance>/} (Bsky4JUtil.getInstance), and the login uses
 * {@code https://bsky.social} itself; kbsky also calls {@code https://video.bsky.app/} and
 * {@code https://plc.directory/}. So {@code start(443)} serves HTTPS on {@link #ADDRESS}:443 (a
 * loopback address of its own, leaving 127.0.0.1:443 to other stand-ins) and the app's JVM is told
 * by two JVM system properties, with no change to the app, that those names are that address and
 * that this server's certificate is trusted:
 * <pre>
 *   -Djdk.net.hosts.file=&lt;file&gt;          e.g. target/stub-hosts (need not exist)
 *   -Djavax.net.ssl.trustStore=&lt;file&gt;    e.g. target/stub-truststore.p12 (need not exist)
 *   -Djavax.net.ssl.trustStorePassword=changeit
 * </pre>
 * start() writes "127.0.0.2 bsky.social video.bsky.app plc.directory" into the hosts file (a new
 * file starts as a copy of /etc/hosts) and adds its self-signed certificate, made with the JDK's
 * keytool once per JVM, to the trust store. The account's instance name is then "bsky.social".
 * When a property is unset, start() sets it to a file of its own: always enough for the trust
 * store, but the JDK reads the hosts property only once, at the first name lookup in the JVM, so
 * tests should pass -Djdk.net.hosts.file in surefire's argLine (start() fails with a message when
 * bsky.social does not resolve here). Port 443 needs root (or CAP_NET_BIND_SERVICE).
 * <p>
 * Any other port (0 = a free one) binds 127.0.0.1 and the base URL is https://127.0.0.1:PORT/:
 * the app reaches it with the instance name "127.0.0.1:PORT" (getInstance only prepends
 * https://), but then the login's fixed bsky.social call and video uploads do not reach it.
 * <p>
 * Standalone: {@code mvn -q -f stubs/bluesky-server/pom.xml exec:java -Dexec.args=443
 * -Djavax.net.ssl.trustStore=<file> -Djavax.net.ssl.trustStorePassword=changeit
 * -Djdk.net.hosts.file=<file>}, and the app's JVM gets the same three properties.
 */
public final class BlueskyServer {
    public static final String ALICE = "alice.bsky.social";
    public static final String BOB = "bob.bsky.social";
    public static final String PASSWORD = "password";
    /** The loopback address served on port 443; the hosts file maps {@link #HOSTS} to it. */
    public static final String ADDRESS = "127.0.0.2";
    /** The names kbsky and the app reach at fixed https:// addresses. */
    public static final List<String> HOSTS = List.of("bsky.social", "video.bsky.app", "plc.directory");

    private static final String STORE_PASSWORD = "changeit";
    private static final String ALIAS = "bluesky-stand-in";

    interface Handler {
        Object handle(Call c) throws Exception;
    }

    private static BlueskyServer running;
    private static KeyStore serverKeys;

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Store store;
    private final Tokens tokens = new Tokens();
    private final ServerApi serverApi;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final String baseUrl;

    private BlueskyServer(int port) throws IOException {
        boolean standard = port == 443;
        server = HttpsServer.create(new InetSocketAddress(standard ? ADDRESS : "127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        baseUrl = standard ? "https://bsky.social/" : "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        store = new Store(baseUrl.substring(0, baseUrl.length() - 1));
        store.seed();
        Views views = new Views(store);
        serverApi = new ServerApi(store, tokens);
        serverApi.register(handlers);
        new AppViewApi(store, views).register(handlers);
        new ChatApi(store, views).register(handlers);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bluesky-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server (port 443: the real host names; 0: a free port on 127.0.0.1) and returns its base URL. */
    public static synchronized String start(int port) throws IOException {
        if (running != null) throw new IllegalStateException("already running at " + running.baseUrl);
        if (port == 443 && System.getProperty("jdk.net.hosts.file") == null) {
            // Takes effect only while nothing in this JVM has resolved a name yet; checked below.
            System.setProperty("jdk.net.hosts.file", new File(System.getProperty("java.io.tmpdir"), "bluesky-stand-in-hosts").getPath());
        }
        running = new BlueskyServer(port);
        if (port == 443) {
            mapHosts();
            if (!resolvesHere(HOSTS.get(0))) {
                stop();
                throw new IllegalStateException("bsky.social does not resolve to " + ADDRESS
                        + ": start the JVM with -Djdk.net.hosts.file=<file>");
            }
        }
        trustCertificate();
        return running.baseUrl;
    }

    private static boolean resolvesHere(String host) {
        try {
            return ADDRESS.equals(InetAddress.getByName(host).getHostAddress());
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.server.stop(0);
        running.executor.shutdownNow();
        running = null;
    }

    /** Lifetime of the access tokens handed out from now on (default two hours); kbsky's ExpiredToken path needs a short one. */
    public static synchronized void setAccessTokenLifetime(int seconds) {
        running.serverApi.accessLifetimeSeconds = seconds;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        String url = start(port);
        System.out.println("Bluesky stand-in at " + url + " (accounts " + ALICE + ", " + BOB + "; password " + PASSWORD + ")");
        System.out.println("trust store: " + System.getProperty("javax.net.ssl.trustStore")
                + ", hosts file: " + System.getProperty("jdk.net.hosts.file"));
        Thread.currentThread().join();
    }

    // ---- requests ---------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Object result;
            if (path.startsWith("/xrpc/")) {
                Handler h = handlers.get(path.substring(6));
                if (h == null) throw new Call.Failure(501, "MethodNotImplemented", "Method Not Implemented");
                Call call = new Call(ex, tokens);
                synchronized (store) {
                    result = h.handle(call);
                }
            } else if (path.startsWith("/did:plc:")) {
                // plc.directory: GET /<did> answers the DID document.
                synchronized (store) {
                    Store.Account a = store.accounts.get(path.substring(1));
                    if (a == null) throw new Call.Failure(404, "NotFound", "DID not registered: " + path.substring(1));
                    result = serverApi.didDoc(a);
                }
            } else {
                throw new Call.Failure(404, "NotFound", "Not Found");
            }
            if (result instanceof Store.Blob) {
                Store.Blob b = (Store.Blob) result;
                send(ex, 200, b.mimeType, b.bytes);
            } else {
                send(ex, 200, "application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Call.Failure f) {
            send(ex, f.status, "application/json; charset=utf-8", f.body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            JsonObject o = new JsonObject();
            o.addProperty("error", "InternalServerError");
            o.addProperty("message", String.valueOf(e));
            send(ex, 500, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- TLS and the setting ----------------------------------------------------------------

    /** A key and self-signed certificate for the served names, made once per JVM with the JDK's keytool. */
    private static synchronized SSLContext sslContext() throws IOException {
        try {
            if (serverKeys == null) {
                Path dir = Files.createTempDirectory("bluesky-stand-in");
                Path file = dir.resolve("server.p12");
                StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1,ip:" + ADDRESS);
                for (String h : HOSTS) san.append(",dns:").append(h);
                String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "EC",
                        "-groupname", "secp256r1", "-validity", "3650", "-dname", "CN=bsky.social",
                        "-ext", san.toString(), "-keystore", file.toString(), "-storetype", "PKCS12",
                        "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                        .redirectErrorStream(true).start();
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = Files.newInputStream(file)) {
                    ks.load(in, STORE_PASSWORD.toCharArray());
                }
                Files.delete(file);
                Files.delete(dir);
                serverKeys = ks;
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(serverKeys, STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(kmf.getKeyManagers(), null, null);
            initJdkTls(ctx);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Robolectric puts Conscrypt first among the security providers, and the JDK's TLS classes
     * then fail to initialise (they ask the first EC provider for curves Conscrypt refuses). They
     * initialise once per JVM, so this lets them do it here with the JDK's own providers.
     */
    private static void initJdkTls(SSLContext ctx) {
        Provider[] providers = Security.getProviders();
        int position = 0;
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().equals("Conscrypt")) position = i + 1;
        }
        if (position > 0) Security.removeProvider("Conscrypt");
        try {
            ctx.createSSLEngine();
        } finally {
            if (position > 0) Security.insertProviderAt(providers[position - 1], position);
        }
    }

    /**
     * Adds the certificate to the trust store named by javax.net.ssl.trustStore (made if missing);
     * with none named, names one of its own. The JDK reloads a trust store whose file changed, so
     * clients made afterwards trust this server.
     */
    private static void trustCertificate() throws IOException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        if (path == null) {
            path = new File(System.getProperty("java.io.tmpdir"), "bluesky-stand-in-truststore.p12").getPath();
            System.setProperty("javax.net.ssl.trustStore", path);
            System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
            Files.deleteIfExists(Path.of(path));
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD).toCharArray();
        String type = System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType());
        try {
            Certificate cert = serverKeys.getCertificate(ALIAS);
            KeyStore trust = KeyStore.getInstance(type);
            File file = new File(path);
            if (file.length() > 0) {
                try (InputStream in = new FileInputStream(file)) {
                    trust.load(in, password);
                }
            } else {
                trust.load(null, null);
            }
            if (cert.equals(trust.getCertificate(ALIAS))) return;
            trust.setCertificateEntry(ALIAS, cert);
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            File tmp = new File(path + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                trust.store(out, password);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes "127.0.0.2 bsky.social video.bsky.app plc.directory" into the file named by
     * jdk.net.hosts.file, replacing earlier lines for those names and keeping the others.
     */
    private static void mapHosts() throws IOException {
        String path = System.getProperty("jdk.net.hosts.file");
        if (path == null) return;
        Path file = Path.of(path);
        List<String> lines = new ArrayList<>();
        boolean localhost = false;
        // A new file starts from the system's /etc/hosts, so the names listed there still resolve.
        Path from = Files.exists(file) ? file : Path.of("/etc/hosts");
        if (Files.isReadable(from)) {
            for (String line : Files.readAllLines(from, StandardCharsets.UTF_8)) {
                List<String> names = Arrays.asList(line.replaceFirst("#.*", "").trim().split("\\s+"));
                if (names.size() > 1 && HOSTS.stream().anyMatch(names.subList(1, names.size())::contains)) continue;
                if (names.size() > 1 && names.subList(1, names.size()).contains("localhost")) localhost = true;
                lines.add(line);
            }
        }
        if (!localhost) lines.add("127.0.0.1 localhost");
        lines.add(ADDRESS + " " + String.join(" ", HOSTS));
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Files.write(file, lines, StandardCharsets.UTF_8);
    }
}
