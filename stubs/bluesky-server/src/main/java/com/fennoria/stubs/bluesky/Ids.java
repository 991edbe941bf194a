// Stand-in for the AT Protocol's identifiers as bsky.social mints them: record keys (TIDs), content ids (CIDs) and did:plc names.
package com.fennoria.stubs.bluesky;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Ids {
    private static final String TID_CHARS = "234567abcdefghijklmnopqrstuvwxyz";
    private static final String BASE32 = "abcdefghijklmnopqrstuvwxyz234567";
    private static long lastMicros;

    private Ids() {
    }

    /** A timestamp id: 13 sortable base32 characters from the microseconds since the epoch, never repeating. */
    static synchronized String tid() {
        long micros = System.currentTimeMillis() * 1000;
        if (micros <= lastMicros) micros = lastMicros + 1;
        lastMicros = micros;
        long v = (micros << 10) & Long.MAX_VALUE;
        char[] out = new char[13];
        for (int i = 12; i >= 0; i--) {
            out[i] = TID_CHARS.charAt((int) (v & 31));
            v >>>= 5;
        }
        return new String(out);
    }

    /** A CIDv1 (sha2-256) of the bytes: codec 0x71 (dag-cbor) for records, 0x55 (raw) for blobs. */
    static String cid(byte[] data, boolean raw) {
        byte[] digest = sha256(data);
        byte[] bytes = new byte[4 + digest.length];
        bytes[0] = 0x01;
        bytes[1] = (byte) (raw ? 0x55 : 0x71);
        bytes[2] = 0x12;
        bytes[3] = 0x20;
        System.arraycopy(digest, 0, bytes, 4, digest.length);
        return "b" + base32(bytes);
    }

    static String cid(String json) {
        return cid(json.getBytes(StandardCharsets.UTF_8), false);
    }

    /** did:plc names are the first 24 base32 characters of a hash of the account's genesis data. */
    static String plcDid(String handle) {
        return "did:plc:" + base32(sha256(("genesis:" + handle).getBytes(StandardCharsets.UTF_8))).substring(0, 24);
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base32(byte[] data) {
        StringBuilder sb = new StringBuilder();
        int buffer = 0;
        int bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(BASE32.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) sb.append(BASE32.charAt((buffer << (5 - bits)) & 31));
        return sb.toString();
    }
}
