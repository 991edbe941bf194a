// Stand-in for the misskey4j library, written from the app's calls.
package misskey4j;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MisskeyFactory {

    private MisskeyFactory() {
    }

    /** A client without account (app registration, sign-in, public data). */
    public static Misskey getInstance(String host) {
        return new Misskey(host, null);
    }

    /**
     * A client signed in through an app session: Misskey takes "i" = SHA-256 (hex) of the
     * access token followed by the app secret.
     */
    public static Misskey getInstance(String host, String clientSecret, String accessToken) {
        return new Misskey(host, sha256Hex(accessToken + clientSecret));
    }

    /** A client whose access token is sent as "i" as it is. */
    public static Misskey getInstanceWithOwnedAccessToken(String host, String accessToken) {
        return new Misskey(host, accessToken);
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
