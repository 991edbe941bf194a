// Stand-in for bsky.social's session and service-auth JWTs: signed (HS256) with a key made at start, checked on each call.
package com.fennoria.stubs.bluesky;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Tokens {
    static final String ACCESS = "com.atproto.access";
    static final String REFRESH = "com.atproto.refresh";

    private final byte[] key = new byte[32];

    Tokens() {
        new SecureRandom().nextBytes(key);
    }

    /**
     * Base64 with the standard alphabet and no padding: kbsky's BearerTokenAuthProvider decodes the
     * middle part with Kotlin's Base64.Default, which refuses the URL-safe letters.
     */
    String sign(JsonObject payload) {
        Base64.Encoder enc = Base64.getEncoder().withoutPadding();
        String head = enc.encodeToString("{\"typ\":\"at+jwt\",\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8));
        String body = enc.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + enc.encodeToString(mac(head + "." + body));
    }

    /** The payload of a token this server signed, or null when the token is malformed or the signature is wrong. */
    JsonObject verify(String token) {
        String[] parts = token.split("\\.");
        if (parts.length != 3) return null;
        try {
            byte[] sig = Base64.getDecoder().decode(parts[2]);
            if (!java.security.MessageDigest.isEqual(sig, mac(parts[0] + "." + parts[1]))) return null;
            String json = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private byte[] mac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
