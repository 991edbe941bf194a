// Setting for the Twitter stand-in server: a twitter4j HttpClient that sends every request to the local server instead of the Twitter hosts.
package twitter4j;

/**
 * Selected with the system property {@code twitter4j.http.httpClient=twitter4j.LocalServerHttpClient}
 * (read once, when twitter4j's HttpClientFactory is first used). Each request keeps its method,
 * path, query, body, headers and authorization; only scheme, host and port are replaced by the
 * value of {@code twitter4j.http.localServer} (e.g. http://127.0.0.1:8081), read per request. The
 * OAuth 1.0a signature is made over the rewritten URL. Without that property requests go out
 * unchanged. It extends AlternativeHttpClientImpl, the client twitter4j picks by itself when
 * twitter4j-http2-support is present, so the app's casts to it keep working.
 */
public class LocalServerHttpClient extends AlternativeHttpClientImpl {

    public static final String LOCAL_SERVER_PROPERTY = "twitter4j.http.localServer";

    public LocalServerHttpClient(HttpClientConfiguration conf) {
        super(conf);
    }

    @Override
    HttpResponse handleRequest(HttpRequest req) throws TwitterException {
        String server = System.getProperty(LOCAL_SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return super.handleRequest(req);
        }
        HttpRequest local = new HttpRequest(req.getMethod(), rewrite(req.getURL(), server), req.getParameters(),
                req.getAuthorization(), req.getRequestHeaders());
        return super.handleRequest(local);
    }

    /** "https://x.com/i/api/graphql/a/B?x=1" with server "http://127.0.0.1:8081" gives "http://127.0.0.1:8081/i/api/graphql/a/B?x=1". */
    static String rewrite(String url, String server) {
        int schemeEnd = url.indexOf("://");
        int pathStart = schemeEnd < 0 ? -1 : url.indexOf('/', schemeEnd + 3);
        String rest = pathStart < 0 ? "/" : url.substring(pathStart);
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + rest;
    }
}
