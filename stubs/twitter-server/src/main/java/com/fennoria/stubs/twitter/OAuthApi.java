// Part of the Twitter stand-in server: OAuth 1.0a (request_token, authorize page, access_token), OAuth 2 with PKCE (authorize page, token and refresh) and working out who a request is from.
package com.fennoria.stubs.twitter;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import static com.fennoria.stubs.twitter.Render.obj;

/**
 * The consumer key and the request signatures are not checked (the app's keys are its own); a
 * request is from the user whose access token it carries. The authorize and sign-in pages list the
 * users to sign in as; their forms POST back to the same path.
 */
final class OAuthApi {

    /** An answer that is not JSON: a body with its type, or a redirect. */
    static final class Raw {
        final int status;
        final String contentType;
        final String body;
        final String location;
        final java.util.List<String> cookies = new java.util.ArrayList<>();

        Raw(int status, String contentType, String body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }
    }

    private final Store store;

    OAuthApi(Store store) {
        this.store = store;
    }

    // ---- who is calling

    /**
     * The user of the request: an OAuth 1.0a header with an access token, an OAuth 2 bearer token
     * that has not expired, or the auth_token cookie of a web sign-in.
     */
    Store.User authenticate(Req req) {
        String authorization = req.header("Authorization");
        if (authorization != null && authorization.startsWith("OAuth ")) {
            Store.AccessToken token = store.accessTokens.get(oauthParams(authorization).get("oauth_token"));
            return token == null ? null : store.user(token.userId);
        }
        if (authorization != null && authorization.startsWith("Bearer ")) {
            Store.BearerToken token = store.bearerTokens.get(Req.decode(authorization.substring("Bearer ".length()).trim()));
            if (token != null && token.expiresAt > System.currentTimeMillis()) {
                return store.user(token.userId);
            }
        }
        String cookie = req.header("Cookie");
        if (cookie != null) {
            // Only auth_token is looked up. The ct0 cookie set at sign-in is never compared with
            // an x-csrf-token header, which Twitter's web API requires for requests signed in by
            // cookie.
            Long userId = store.webSessions.get(cookies(cookie).get("auth_token"));
            return userId == null ? null : store.user(userId);
        }
        return null;
    }

    static Map<String, String> cookies(String header) {
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String pair : header.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return cookies;
    }

    /** The oauth_* values of an "OAuth k="v", ..." header, percent-decoded. */
    static Map<String, String> oauthParams(String header) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String item : header.substring("OAuth ".length()).split(",")) {
            int eq = item.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = item.substring(eq + 1).trim();
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                value = value.substring(1, value.length() - 1);
            }
            result.put(item.substring(0, eq).trim(), Req.decode(value));
        }
        return result;
    }

    // ---- OAuth 1.0a

    Raw handle(Req req, String path) {
        switch (path) {
            case "/oauth/request_token": {
                Map<String, String> oauth = oauthHeader(req);
                String callback = oauth.getOrDefault("oauth_callback", req.param("oauth_callback", "oob"));
                Store.RequestToken token = new Store.RequestToken(store.randomToken(16), store.randomToken(16), callback);
                store.requestTokens.put(token.token, token);
                return form("oauth_token=" + token.token + "&oauth_token_secret=" + token.secret + "&oauth_callback_confirmed=true");
            }
            case "/oauth/authorize":
            case "/oauth/authenticate": {
                Store.RequestToken token = store.requestTokens.get(req.param("oauth_token"));
                if (token == null) {
                    return html(401, "<p>This page is no longer valid. The request token is unknown or was used.</p>");
                }
                if (!req.method.equals("POST")) {
                    return html(200, signInForm(path, "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token.token + "\">"));
                }
                if (req.param("cancel") != null) {
                    store.requestTokens.remove(token.token);
                    return "oob".equals(token.callback) ? html(200, "<p>Sign-in cancelled.</p>")
                            : redirect(token.callback + (token.callback.contains("?") ? "&" : "?") + "denied=" + token.token);
                }
                // No password is asked: choosing one of the listed screen names signs in as that
                // user, unlike Twitter, which checks the account's credentials first. The same
                // holds for the web sign-in and the OAuth 2 page.
                Store.User user = store.userByScreenName(req.param("screen_name"));
                if (user == null) {
                    return html(200, "<p>No such user.</p>" + signInForm(path, "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token.token + "\">"));
                }
                token.userId = user.id;
                token.verifier = "oob".equals(token.callback) ? String.format("%07d", (long) (Math.random() * 10_000_000)) : store.randomToken(16);
                if ("oob".equals(token.callback)) {
                    return html(200, "<p>Enter this PIN in the app:</p><code id=\"oauth_pin\">" + token.verifier + "</code>");
                }
                return redirect(token.callback + (token.callback.contains("?") ? "&" : "?")
                        + "oauth_token=" + token.token + "&oauth_verifier=" + token.verifier);
            }
            case "/oauth/access_token": {
                Map<String, String> oauth = oauthHeader(req);
                Store.RequestToken token = store.requestTokens.get(oauth.get("oauth_token"));
                String verifier = oauth.getOrDefault("oauth_verifier", req.param("oauth_verifier"));
                if (token == null || token.verifier == null || !token.verifier.equals(verifier)) {
                    throw new ApiException(401, 0, "Invalid request token.");
                }
                store.requestTokens.remove(token.token);
                Store.User user = store.user(token.userId);
                Store.AccessToken access = new Store.AccessToken(user.id + "-" + store.randomToken(20), store.randomToken(20), user.id);
                store.accessTokens.put(access.token, access);
                return form("oauth_token=" + access.token + "&oauth_token_secret=" + access.secret
                        + "&user_id=" + user.id + "&screen_name=" + user.screenName);
            }
            case "/i/oauth2/authorize":
                return authorize2(req);
            case "/i/flow/login":
                return webLogin(req);
            default:
                throw ApiException.notFound();
        }
    }

    private static Map<String, String> oauthHeader(Req req) {
        String authorization = req.header("Authorization");
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            throw new ApiException(401, 32, "Could not authenticate you.");
        }
        return oauthParams(authorization);
    }

    // ---- web sign-in

    /**
     * The web site's sign-in: on POST it starts a session and sets the cookies auth_token, ct0 and
     * twid (u=&lt;user id&gt;, URL-encoded), then goes to redirect_after_login.
     */
    private Raw webLogin(Req req) {
        String after = req.param("redirect_after_login", "/");
        if (!req.method.equals("POST")) {
            return html(200, signInForm("/i/flow/login", "<input type=\"hidden\" name=\"redirect_after_login\" value=\"" + escape(after) + "\">"));
        }
        Store.User user = store.userByScreenName(req.param("screen_name"));
        if (user == null || req.param("cancel") != null) {
            return html(200, "<p>Not signed in.</p>");
        }
        String authToken = store.randomToken(20);
        store.webSessions.put(authToken, user.id);
        Raw raw = redirect(after);
        raw.cookies.add("auth_token=" + authToken + "; Path=/; HttpOnly");
        raw.cookies.add("ct0=" + store.randomToken(16) + "; Path=/");
        raw.cookies.add("twid=u%3D" + user.id + "; Path=/");
        return raw;
    }

    // ---- OAuth 2 with PKCE

    private Raw authorize2(Req req) {
        String redirectUri = req.param("redirect_uri");
        String clientId = req.param("client_id");
        if (redirectUri == null || clientId == null || !"code".equals(req.param("response_type")) || req.param("code_challenge") == null) {
            return html(400, "<p>Something went wrong: response_type=code, client_id, redirect_uri and code_challenge are required.</p>");
        }
        String state = req.param("state", "");
        if (!req.method.equals("POST")) {
            StringBuilder hidden = new StringBuilder();
            for (String key : new String[]{"response_type", "client_id", "redirect_uri", "scope", "state", "code_challenge", "code_challenge_method"}) {
                if (req.param(key) != null) {
                    hidden.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"").append(escape(req.param(key))).append("\">");
                }
            }
            return html(200, signInForm("/i/oauth2/authorize", hidden.toString()));
        }
        String separator = redirectUri.contains("?") ? "&" : "?";
        if (req.param("cancel") != null) {
            return redirect(redirectUri + separator + "error=access_denied&state=" + encode(state));
        }
        Store.User user = store.userByScreenName(req.param("screen_name"));
        if (user == null) {
            return html(200, "<p>No such user.</p>");
        }
        String code = store.randomToken(20);
        // The code stays in the store until it is exchanged and has no expiry here, unlike
        // Twitter, where an OAuth 2 authorization code is valid for only 30 seconds.
        store.authCodes.put(code, new Store.AuthCode(user.id, clientId, redirectUri, req.param("code_challenge"),
                req.param("code_challenge_method", "plain"), req.param("scope", "")));
        return redirect(redirectUri + separator + "state=" + encode(state) + "&code=" + code);
    }

    /** POST /2/oauth2/token: authorization_code (checked against the PKCE challenge) or refresh_token. */
    JsonObject token(Req req) {
        String grantType = req.param("grant_type", "");
        Store.BearerToken issued;
        if (grantType.equals("authorization_code")) {
            Store.AuthCode code = store.authCodes.remove(req.param("code", ""));
            if (code == null) {
                throw new ApiException(400, 0, "invalid_request: Value passed for the authorization code was invalid.");
            }
            String verifier = req.param("code_verifier", "");
            String expected = code.challengeMethod.equalsIgnoreCase("S256") ? s256(verifier) : verifier;
            if (!expected.equals(code.challenge) || !code.redirectUri.equals(req.param("redirect_uri"))
                    || !code.clientId.equals(req.param("client_id", code.clientId))) {
                throw new ApiException(400, 0, "invalid_request: Value passed for the code verifier or redirect uri was invalid.");
            }
            issued = issue(code.userId, code.clientId, code.scope);
        } else if (grantType.equals("refresh_token")) {
            Store.BearerToken old = store.refreshTokens.remove(req.param("refresh_token", ""));
            if (old == null) {
                throw new ApiException(400, 0, "invalid_request: Value passed for the token was invalid.");
            }
            store.bearerTokens.remove(old.accessToken);
            issued = issue(old.userId, old.clientId, old.scope);
        } else {
            throw new ApiException(400, 0, "unsupported_grant_type");
        }
        // A refresh token is returned for every grant, whatever the scope. Twitter issues one only
        // when the offline.access scope was requested.
        return obj("token_type", "bearer", "expires_in", Store.OAUTH2_TOKEN_LIFETIME_MILLIS / 1000,
                "access_token", issued.accessToken, "scope", issued.scope, "refresh_token", issued.refreshToken);
    }

    private Store.BearerToken issue(long userId, String clientId, String scope) {
        Store.BearerToken token = new Store.BearerToken(store.randomToken(24), store.randomToken(24), userId, clientId, scope,
                System.currentTimeMillis() + Store.OAUTH2_TOKEN_LIFETIME_MILLIS);
        store.bearerTokens.put(token.accessToken, token);
        store.refreshTokens.put(token.refreshToken, token);
        return token;
    }

    private static String s256(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- pages

    private String signInForm(String action, String hidden) {
        String title = action.equals("/i/flow/login") ? "Sign in" : "Authorize app";
        StringBuilder sb = new StringBuilder("<h1>" + title + "</h1><form method=\"post\" action=\"" + action + "\">").append(hidden);
        boolean first = true;
        for (Store.User u : store.users.values()) {
            sb.append("<label><input type=\"radio\" name=\"screen_name\" value=\"").append(u.screenName).append('"')
                    .append(first ? " checked" : "").append(">@").append(escape(u.screenName)).append(" (").append(escape(u.name)).append(")</label><br>");
            first = false;
        }
        return sb.append("<input type=\"submit\" name=\"allow\" value=\"" + title + "\"> <input type=\"submit\" name=\"cancel\" value=\"Cancel\"></form>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static Raw form(String body) {
        return new Raw(200, "application/x-www-form-urlencoded", body, null);
    }

    private static Raw html(int status, String body) {
        return new Raw(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + body + "</body></html>", null);
    }

    private static Raw redirect(String location) {
        return new Raw(302, "text/html; charset=utf-8", "", location);
    }
}
